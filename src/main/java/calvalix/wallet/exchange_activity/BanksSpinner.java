package calvalix.wallet.exchange_activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A spinner of banks whose listener also hears a bank picked again while it is already selected.
 * That report is posted, so it comes after the caller has finished, like any selection change.
 */
public class BanksSpinner extends Spinner {
    private AdapterView.OnItemSelectedListener evenIfUnchangedListener;

    public BanksSpinner(Context context) {
        super(context);
    }

    public BanksSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        evenIfUnchangedListener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position);
        if (unchanged) reportUnchanged(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (unchanged) reportUnchanged(position);
    }

    private void reportUnchanged(final int position) {
        if (evenIfUnchangedListener == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                evenIfUnchangedListener.onItemSelected(BanksSpinner.this, getSelectedView(), position,
                        getItemIdAtPosition(position));
            }
        });
    }
}
