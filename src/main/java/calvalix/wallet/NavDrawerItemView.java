/*
 * A checkable list row that inflates nav_drawer_item into itself and fills a title, an icon and a
 * balance text. Checking it sets a selector background, and unchecking removes it.
 */
package calvalix.wallet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import calvalix.wallet.logic.models.directions.Direction;

public class NavDrawerItemView extends LinearLayout implements Checkable {
    private final TextView title;
    private final ImageView icon;
    private final TextView balance;
    /**
     * inflate with attachToRoot true returns the root, so this is the row itself and backgrounds
     * set on it change the whole row.
     */
    private final View view;
    private boolean isChecked = false;

    public NavDrawerItemView(Context context) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.nav_drawer_item, this, true);
        title = (TextView) findViewById(R.id.title);
        icon = (ImageView) findViewById(R.id.icon);
        balance = (TextView) findViewById(R.id.balance);
    }

    public NavDrawerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        view = LayoutInflater.from(context).inflate(R.layout.nav_drawer_item, this, true);
        title = (TextView) findViewById(R.id.title);
        icon = (ImageView) findViewById(R.id.icon);
        balance = (TextView) findViewById(R.id.balance);
    }

    public NavDrawerItemView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0; the one-argument constructor repeats the same inflation.
        this(context, attrs, 0);
    }

    public void setData(Direction direction) {
        // A Direction supplies the name and logo; the null balance clears any balance text left
        // from earlier data.
        setData(direction.getName(), direction.getLogoId(), null);
    }

    public void setData(String titleStr, int iconRes, String balanceStr) {
        title.setText(titleStr);
        icon.setImageResource(iconRes);
        balance.setText(balanceStr);
    }

    @Override
    public void setChecked(boolean checked) {
        this.isChecked = checked;

        if (isChecked) {
            view.setBackgroundResource(R.drawable.nav_drawer_item_selector_bg);
        } else {
            // Resource id 0 removes the background rather than loading a drawable.
            view.setBackgroundResource(0);
        }
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked);
    }
}
