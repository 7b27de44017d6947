/*
 * Shows the wallet settings as a list of rows and carries out what each row asks for. onResume
 * rebuilds the list from SharedPrefHelper state every time. The adapter calls back through
 * SettingsCallback: action rows pass their position to startSettingsAction, and switch rows call
 * one of the three toggle methods, each of which inverts a stored flag. The row order built in
 * initSettingsItems ties a position to its action, so any new row must keep positions 0 to 6 in
 * step with the adapter. Dialogs read and write the shared preferences directly, and the currency
 * dialog rebuilds the list after a choice so the new value shows at once.
 */
package calvalix.wallet.settings_activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import calvalix.wallet.HideableActivity;
import calvalix.wallet.R;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.SettingsItem;
import calvalix.wallet.ui.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen. The item order built in initSettingsItems must match the position numbers used
 * in startSettingsAction and in SettingsItemsAdapter: 0 to 3 open actions, and 4 to 6 are
 * switches.
 */
public class SettingsActivity extends HideableActivity implements SettingsCallback {

    /**
     * Cached in onCreate and used by the mnemonic title and the three toggles; the other methods
     * call SharedPrefHelper.getInstance() again.
     */
    private SharedPrefHelper sharedPrefHelper;
    private RecyclerView recyclerView;
    /**
     * The divider currently added to the list, kept so that the next rebuild or onPause can remove
     * this same instance.
     */
    private SimpleDividerItemDecoration simpleDividerItemDecoration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefHelper = SharedPrefHelper.getInstance();
        setContentView(R.layout.activity_settings);

        // Asks for the password on creation only when one has been set; with no password the
        // screen opens directly.
        if (!SharedPrefHelper.getInstance().isNoPassword())
            requestPassword();

        initBackButton();
    }

    private void initBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, before the list is rebuilt, so the rebuild picks up settings
        // changed on screens opened from here, such as the password caption.
        WalletHelperFactory.getWalletHelper().reloadWalletFromFileIfNull(this);
        initRecyclerView();
    }

    /**
     * The caption depends on whether a password exists: the add caption when none is set, the
     * change caption otherwise, with the same description in both cases. It is built again on
     * every list rebuild, so it switches once a password is first set.
     */
    protected SettingsItem buildPasswordSettingsItem() {
        String passwordSettingsItemCaption;
        if (SharedPrefHelper.getInstance().isNoPassword())
            passwordSettingsItemCaption = getString(R.string.add_password);
        else
            passwordSettingsItemCaption = getString(R.string.change_password);

        return new SettingsItem(passwordSettingsItemCaption, getString(R.string.change_your_wallet_password));
    }

    /**
     * The row's description is the enum name of the current fiat currency, the same text the
     * chooser dialog lists.
     */
    protected SettingsItem buildCurrencyChoosingSettingsItem() {
        MyCurrency currentFiatCurrency = SharedPrefHelper.getInstance().getCurrentFiatCurrency();
        return new SettingsItem(getString(R.string.fiat_currency), currentFiatCurrency.name());
    }

    /**
     * Builds the dialog in three steps (title, body, buttons); setCancelable lets back or an
     * outside touch close it.
     */
    protected void showMnemonicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        initMnemonicDialogTitle(builder);
        initMnemonicDialogLayout(builder);
        initMnemonicDialogButtons(builder);

        builder.setCancelable(true);

        AlertDialog mnemonicDialog = builder.create();
        mnemonicDialog.show();
    }

    private void initMnemonicDialogTitle(AlertDialog.Builder builder) {
        Boolean isCurrentBIP44Value = sharedPrefHelper.isCurrentBIP44();

        boolean isCurrentBIP44;
        // A null stored value counts as BIP44, so only an explicit false selects the old_heliman
        // title: null or true gives the BIP44 string in brackets, and false gives the other one.
        if (isCurrentBIP44Value == null || isCurrentBIP44Value)
            isCurrentBIP44 = true;
        else
            isCurrentBIP44 = false;

        String dialogTitle = getString(R.string.your_mnemonic) + " (" +
                (isCurrentBIP44 ? getString(R.string.BIP44) : getString(R.string.old_heliman)) + ")";

        builder.setTitle(dialogTitle);
    }

    private void initMnemonicDialogLayout(AlertDialog.Builder builder) {
        String mnemonicText = WalletHelperFactory.getWalletHelper().getMnemonic();

        // Inflated without a parent because the dialog attaches the view itself; the text view
        // found in it receives the mnemonic.
        View layout = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_with_clipboard, null);
        TextView mnemonicTextView = (TextView) layout.findViewById(R.id.copy_to_clipboard_service);
        mnemonicTextView.setText(mnemonicText);
        builder.setView(layout);
    }

    private void initMnemonicDialogButtons(AlertDialog.Builder builder) {
        // Once the copied flag is set, the button only closes the dialog; before that, pressing it
        // records the mnemonic as copied. The listener here stores only the flag.
        if (SharedPrefHelper.getInstance().isMnemonicCopied())
            builder.setPositiveButton(R.string.ok, null);
        else
            builder.setPositiveButton(R.string.copy_to_clipboard, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPrefHelper.getInstance().setMnemonicCopied(true);
                }
            });
    }

    protected void showRestoreWalletDialog() {
        Intent restoreWalletIntent = new Intent(getApplicationContext(), RestoreWalletActivity.class);
        startActivity(restoreWalletIntent);
    }

    protected void showChangeOrSetPasswordActivity() {
        Intent changePassIntent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
        // Request code 2 is passed, but the caption update comes from onResume rebuilding the list
        // when this screen returns.
        startActivityForResult(changePassIntent, 2);
    }

    protected void showFiatCurrencyChoosingDialog() {
        final List<MyCurrency> fiatCurrencies = SharedPrefHelper.getInstance().getAllFiatCurrencies();
        MyCurrency fiatCurrency = SharedPrefHelper.getInstance().getCurrentFiatCurrency();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fiat_currency);

        // The checked row is the index of the current currency; if it is not in the list, indexOf
        // returns -1 and no row starts checked. Labels and list share indexes, so which maps back
        // to the same currency.
        builder.setSingleChoiceItems(getCurrenciesNames(fiatCurrencies), fiatCurrencies.indexOf(fiatCurrency),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        MyCurrency chosenCurrency = fiatCurrencies.get(which);
                        SharedPrefHelper.getInstance().setCurrentFiatCurrency(chosenCurrency);
                        dialog.dismiss();
                        // Rebuilds the list so row 3 shows the newly chosen currency without
                        // leaving the screen.
                        initRecyclerView();
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(true);

        AlertDialog currencyDialog = builder.create();
        currencyDialog.show();
    }

    /**
     * Builds the dialog labels in list order from each currency's enum name; an empty list gives
     * an empty array.
     */
    protected static String[] getCurrenciesNames(List<MyCurrency> currencies) {
        String[] result = new String[currencies.size()];

        for(int i = 0; i < currencies.size(); i++)
            result[i] = currencies.get(i).name();

        return result;
    }

    private ArrayList<SettingsItem> initSettingsItems() {
        ArrayList<SettingsItem> itemList = new ArrayList<>();

        itemList.add(new SettingsItem(getString(R.string.settings_mnemonic), getString(R.string.bitcoin_network)));
        itemList.add(new SettingsItem(getString(R.string.restore_my_wallet), getString(R.string.restore_by_mnemonic)));
        itemList.add(buildPasswordSettingsItem());
        itemList.add(buildCurrencyChoosingSettingsItem());

        // From here on the rows are switches at positions 4 and 5. The adapter picks row type and
        // toggle by these positions, not by content.
        itemList.add(new SettingsItem(getString(R.string.confirm_before_transaction_sending), getString(R.string.if_turned_on_confirm_dialog)));
        itemList.add(new SettingsItem(getString(R.string.enable_exchange), getString(R.string.settings_allow_buy_btc_ex)));

        // Position 6 exists only when a password is set, so the list has seven rows then and six
        // otherwise.
        if (!SharedPrefHelper.getInstance().isNoPassword()) //if password was set
            itemList.add(new SettingsItem(getString(R.string.lock_immediately), getString(R.string.settings_secure_future_short)));

        return itemList;
    }

    private void initRecyclerView() {
        // Sets a fresh layout manager and adapter on every call, so each resume or currency change
        // reloads all rows from the current settings.
        recyclerView = (RecyclerView)findViewById(R.id.settingsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The divider of the previous build is dropped, so one divider is drawn however often
        // the list is rebuilt.
        if (simpleDividerItemDecoration != null)
            recyclerView.removeItemDecoration(simpleDividerItemDecoration);
        simpleDividerItemDecoration = new SimpleDividerItemDecoration(this);
        recyclerView.addItemDecoration(simpleDividerItemDecoration);
        recyclerView.setAdapter(new SettingsItemsAdapter(initSettingsItems(), this, this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the divider half a second after pausing, on the thread that ran onPause;
        // onResume adds a new one when the screen returns.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.removeItemDecoration(simpleDividerItemDecoration);
            }
        }, 500);
    }

    @Override
    public void startSettingsAction(int position) {
        // The positions match the item order in initSettingsItems. Switch rows 4 to 6 go through
        // the toggle methods instead, and any other value is ignored.
        switch(position) {
            case 0:
                showMnemonicDialog();
                break;

            case 1:
                showRestoreWalletDialog();
                break;

            case 2:
                showChangeOrSetPasswordActivity();
                break;

            case 3:
                showFiatCurrencyChoosingDialog();
                break;

            default: break;
        }
    }

    @Override
    public void toggleShowSendConfirmationDialogOrNot() {
        // Each toggle reads the stored flag and writes its inverse; the adapter, not this method,
        // flips the switch's visible state.
        sharedPrefHelper.setShowConfirmationDialog(!sharedPrefHelper.getShowConfirmationDialogOrNot());
    }

    @Override
    public void toggleEnableExchangeOrNot() {
        sharedPrefHelper.setIsExchangeEnabled(!sharedPrefHelper.isExchangeEnabled());
    }

    @Override
    public void toggleBlockAppImmediatelyOrNot() {
        sharedPrefHelper.setBlockAppImmediately(!sharedPrefHelper.getBlockAppImmediately());
    }
}
