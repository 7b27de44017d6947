/*
 * Binds settings rows to two row layouts and picks a plain row or a switch row by position alone.
 * Plain rows forward clicks, with their position, to SettingsCallback.startSettingsAction. Switch
 * rows take their checked state from SharedPrefHelper when bound and, when clicked, call the
 * toggle that matches their position. The list is supplied by the caller and is only read here.
 */
package calvalix.wallet.settings_activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import calvalix.wallet.R;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.models.SettingsItem;

import java.util.List;

public class SettingsItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<SettingsItem> settingsItems;
    /**
     * Hold the most recently bound holder of each kind; each bind overwrites them.
     */
    private SimpleItemHolder simpleItemHolder;
    private SwitchItemHolder switchItemHolder;
    private RecyclerView recyclerView;
    private Context context;
    private SettingsCallback settingsCallback;

    public SettingsItemsAdapter(List<SettingsItem> itemList, Context context, SettingsCallback settingsCallback) {
        this.settingsItems = itemList;
        this.context = context;
        this.settingsCallback = settingsCallback;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind(holder, position);
    }

    public void bind(RecyclerView.ViewHolder holder, final int position) {
        // Starts as null and is replaced from the list inside the setup method.
        SettingsItem settingsItem = null;

        if(holder instanceof SimpleItemHolder)
            setupSimpleHolder(holder, position, settingsItem);
        else
            setupSwitchHolder(holder, position, settingsItem);
    }

    @Override
    public int getItemCount() {
        return settingsItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final RecyclerView.ViewHolder holder;

        // getItemViewType returns view type 0 for non-switch positions; any other value gets the
        // switch layout.
        if(viewType == 0) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_item, parent, false);
            holder = new SimpleItemHolder(view);
        }
        else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_switch_item, parent, false);
            holder = new SwitchItemHolder(view);
        }

        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // A zero change duration makes change animations finish at once, so updated rows are
        // redrawn without a visible fade.
        this.recyclerView.getItemAnimator().setChangeDuration(0);
    }

    @Override
    public int getItemViewType(int position) {
        // In a seven-row list, positions 0 to 3 get type 0 and positions 4 to 6 get type 1.
        return isSwitchItemPosition(position) ? 1 : 0;
    }

    // positions 4, 5 and 6 hold the switch items
    private boolean isSwitchItemPosition(int position) {
        return position == 5 ||
                position == 6 ||
                position == 4;
    }

    private void setupSimpleHolder(RecyclerView.ViewHolder holder, final int position, SettingsItem settingsItem) {
        settingsItem = settingsItems.get(position);

        simpleItemHolder = (SimpleItemHolder)holder;
        simpleItemHolder.title.setText(settingsItem.getTitle());
        simpleItemHolder.description.setText(settingsItem.getDescription());

        // Captures the bound position, which startSettingsAction maps to an action, so the row
        // order of the list must match those cases.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                settingsCallback.startSettingsAction(position);
            }
        };

        simpleItemHolder.simpleItemLayout.setOnClickListener(onClickListener);
    }

    private void setupSwitchHolder(RecyclerView.ViewHolder holder, final int position, SettingsItem settingsItem) {
        settingsItem = settingsItems.get(position);

        switchItemHolder = (SwitchItemHolder)holder;
        switchItemHolder.title.setText(settingsItem.getTitle());
        switchItemHolder.description.setText(settingsItem.getDescription());
        // The checked state must be set here because a recycled holder keeps the previous row's
        // state. setChecked does not fire the click listeners, so binding never writes to the
        // preferences.
        checkSwitchIfNecessary(position, switchItemHolder);

        switchItemHolder.switchItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the row body flips the switch by hand and then toggles the stored
                // value, keeping the view and the preference in step.
                SwitchCompat switchCompat = (SwitchCompat)v.findViewById(R.id.on_off_switch);
                switchCompat.setChecked(!switchCompat.isChecked());
                toggleSwitchItemAppropriatePosition(position);
            }
        });

        // A click on the switch itself has already flipped its checked state, so only the stored
        // value is toggled.
        switchItemHolder.switchCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSwitchItemAppropriatePosition(position);
            }
        });
    }

    private void toggleSwitchItemAppropriatePosition(int position) {
        // Positions outside 4 to 6 do nothing.
        if(position == 4)
            settingsCallback.toggleShowSendConfirmationDialogOrNot();

        else if(position == 5)
            settingsCallback.toggleEnableExchangeOrNot();

        else if(position == 6)
            settingsCallback.toggleBlockAppImmediatelyOrNot();
    }

    private void checkSwitchIfNecessary(int position, SwitchItemHolder switchItemHolder) {
        // Reads each flag from SharedPrefHelper on every bind; other positions leave the switch as
        // it is.
        switch (position) {
            case 4:
                switchItemHolder.switchCompat.setChecked(SharedPrefHelper.getInstance().getShowConfirmationDialogOrNot());
                break;

            case 5:
                switchItemHolder.switchCompat.setChecked(SharedPrefHelper.getInstance().isExchangeEnabled());
                break;

            case 6:
                switchItemHolder.switchCompat.setChecked(SharedPrefHelper.getInstance().getBlockAppImmediately());
                break;

            default:break;
        }
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding only sets text and
     * listeners.
     */
    private class SimpleItemHolder extends RecyclerView.ViewHolder {
        private LinearLayout simpleItemLayout;
        private TextView title;
        private TextView description;

        public SimpleItemHolder(View itemView) {
            super(itemView);
            simpleItemLayout = (LinearLayout)itemView.findViewById(R.id.settings_item_simple_layout);
            title = (TextView) itemView.findViewById(R.id.settings_item_title);
            description = (TextView) itemView.findViewById(R.id.settings_item_description);
        }
    }

    public class SwitchItemHolder extends RecyclerView.ViewHolder {
        private LinearLayout switchItemLayout;
        private TextView title;
        private TextView description;
        private SwitchCompat switchCompat;

        public SwitchItemHolder(View itemView) {
            super(itemView);
            switchItemLayout = (LinearLayout)itemView.findViewById(R.id.settings_item_switch_layout);
            title = (TextView) itemView.findViewById(R.id.settings_item_title);
            description = (TextView) itemView.findViewById(R.id.settings_item_description);
            switchCompat = (SwitchCompat)itemView.findViewById(R.id.on_off_switch);
        }
    }
}
