/*
 * Lets the standard spinner layouts build and recycle each row, then writes the bank's name into
 * the row's TextView, for the closed spinner and its drop-down alike; both paths meet in showName.
 */
package calvalix.wallet.exchange_activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import calvalix.wallet.logic.models.Bank;

import java.util.List;

/**
 * Shows each bank of the list by its name; item i is banks.get(i).
 */
public class BankSpinnerAdapter extends ArrayAdapter<Bank> {
    public BankSpinnerAdapter(Context context, List<Bank> banks) {
        super(context, android.R.layout.simple_spinner_item, banks);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView fills the row with the item's toString; showName then replaces that text
        // with the name.
        return showName(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * Assumes the row view is itself a TextView, as the platform layouts set in the constructor
     * are; getItem(position) must not be null.
     */
    private View showName(int position, View view) {
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}
