/*
 * Shows the wallet's addresses in a RecyclerView under a collapsing header that displays the whole
 * wallet balance in BTC or in fiatCurrency; tapping the header toggles it. Every reload runs
 * ListPreparingAndShowingTask on the thread pool. The task fetches the addresses and statistics
 * from the wallet helper, reverses and filters them by the current AddressItemFilter and builds
 * the footer totals. Then, on the main thread, it either builds the adapter on first display or
 * updates it. A single downloadingListener Runnable is subscribed to balance, transaction and rate
 * changes in onCreate and onResume and unsubscribed in onPause; it posts a header and list redraw
 * to the main thread. The adapter calls back through ChangeAddressesCurrencyCallback to switch the
 * header currency, update the footer or open AddressDetailsActivity with the chosen item as JSON.
 */
package calvalix.wallet.addresses_activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import calvalix.wallet.HideableActivity;
import calvalix.wallet.R;
import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.models.AddressStatistics;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.ui.SimpleDividerItemDecoration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <h1>Addresses activity</h1>
 * This activity shows addresses
 */

public class AddressesActivity extends HideableActivity implements ChangeAddressesCurrencyCallback {

    /**
     * Attaching this in displayAddressItems is what marks the list as set up, because
     * showAddressItems tests for a layout manager to choose between first display and refresh.
     */
    private LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    private LinearLayout noAddressesLayout;
    private RecyclerView addressItemsRecycleView;
    /**
     * Full address list from the last successful load, in reverse of the helper's order; it stays
     * null until a load succeeds, and a failed load returns it unchanged.
     */
    private List<AddressInfoItem> allUserAddressItems;
    /**
     * Filtered list handed to the adapter by the last successful load; goToAddressDetails indexes
     * into this list, so positions match the rows shown.
     */
    private List<AddressInfoItem> currentUserAddressItems;
    private SimpleDividerItemDecoration dividerItemDecoration;
    /**
     * Filter applied by the next load; the menu and the remove-filters button set it before
     * loading, and background redraws reuse whatever is set.
     */
    private AddressItemFilter addressItemFilter;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Read once in onCreate; currentCurrency is only ever assigned BTC or this value.
     */
    private MyCurrency fiatCurrency;
    private MyCurrency currentCurrency;
    /**
     * Replaced on each successful load by the balance view of the footer that fillFooterWithData
     * inflates.
     */
    private TextView footerBalanceTextView;
    private BigDecimal btcBalance;
    /**
     * One instance serves all three subscriptions, so unsubscribing removes the same object that
     * was added.
     */
    private Runnable downloadingListener;
    public static TextView currentCurrencyTextView;
    private final Object redrawListLock = new Object();
    private final Object listLoadLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses);

        // Must be read before initCurrentCurrency, which falls back to it when BTC is not the
        // preferred currency.
        fiatCurrency = SharedPrefHelper.getInstance().getCurrentFiatCurrency();
        initCurrentCurrency();
        initSupportActionBar();
        // The collapsing layout has to be found before refreshBalance, which writes the balance
        // into its title.
        initCollapsingLayout();
        refreshBalance();
        initBackButton();
        noAddressesLayout = (LinearLayout) findViewById(R.id.no_addresses_images);
        addressItemsRecycleView = (RecyclerView) findViewById(R.id.address_items);
        currentCurrencyTextView = (TextView) findViewById(R.id.currentCurrencyTextView);
        // Starts the first load; its onPostExecute runs on the main thread only after onCreate
        // returns, so dividerItemDecoration, set below, is ready when displayAddressItems adds it.
        showAllItems();
        setAddressesCurrencyTextView();
        dividerItemDecoration = new SimpleDividerItemDecoration(this);
        initRemoveFiltersButton();
        initDownloadingListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on return to the screen, because changes downloaded while paused posted no
        // redraw once the listener was unsubscribed.
        redrawDataFromLocalAsync();
        subscribeDownloadListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener stops redraws from being posted while the screen is in the
        // background.
        unsubscribeDownloadListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.address_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each filter item sets its filter and reloads with a progress dialog; any other item,
        // such as Up, goes straight to the superclass.
        switch(item.getItemId()) {
            case R.id.show_all_items:
                showAllItems();
                break;
            case R.id.show_used_only_items:
                showUsedOnlyItems();
                break;
            case R.id.show_with_btc_items:
                showWithBTCItems();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //**********************************************************************************************
    // INITIALISATION
    //**********************************************************************************************

    private void initSupportActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // remove app bar shadow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && toolbar != null) {
            toolbar.setElevation(0);
        }

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Remove app bar shadow
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
    }

    private void initCollapsingLayout() {

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AddressesAdapter adapter  = ((AddressesAdapter) addressItemsRecycleView.getAdapter());
                // Before the first list is shown there is no adapter and no row to switch, so the
                // tap is ignored and the header keeps the rows' currency.
                if (adapter == null) return;
                switchBalanceCurrency();
                adapter.switchCurrencyForAllAddresses(false);
            }
        });
    }

    /**
     * BTC switches to fiatCurrency and anything else switches to BTC, so repeated taps alternate
     * BTC, fiatCurrency, BTC.
     */
    private void switchBalanceCurrency() {

        if (currentCurrency == MyCurrency.BTC) {
            currentCurrency = fiatCurrency;
        } else {
            currentCurrency = MyCurrency.BTC;
        }
        refreshBalance();
    }

    private void refreshBalance() {

        // The balance is read again on every call, so each redraw triggered by a download shows
        // the new amount.
        btcBalance = Info.getInstance().getWalletBalance(this);

        if (currentCurrency == MyCurrency.BTC) {
            collapsingToolbarLayout.setTitle(
                    Info.formatCurrencyAmount(btcBalance, MyCurrency.BTC) + " " +
                            currentCurrency.name());
        } else {
            // currentCurrency equals fiatCurrency in this branch, since initCurrentCurrency and
            // switchBalanceCurrency only ever assign BTC or fiatCurrency; the BTC balance is
            // converted and formatted with the fiat rules.
            BigDecimal fiatBalance = CurrencyConverter.convertMainBankMoney(
                    MyCurrency.BTC, currentCurrency, btcBalance);
            String fiatBalanceString = Info.formatCurrencyAmount(fiatBalance, fiatCurrency);
            collapsingToolbarLayout.setTitle(fiatBalanceString + " " + currentCurrency);
        }
    }

    private void initBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initRemoveFiltersButton() {
        Button removeFiltersButton = (Button) findViewById(R.id.button_remove_filters);

        // The button may be absent from the layout; when present, tapping it drops the filter and
        // reloads the full list with a dialog.
        if (removeFiltersButton != null) {
            removeFiltersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllItems();
                }
            });
        }
    }

    private void initDownloadingListener() {
        // Made in onCreate on the main thread, so posts land on the main looper. The redraw
        // touches views and starts an AsyncTask, and both belong on the main thread, whichever
        // thread runs the listener.
        final Handler handler = new Handler();
        downloadingListener = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        redrawDataFromLocalAsync();
                    }
                });
            }
        };

        subscribeDownloadListener();
    }

    private void initCurrentCurrency() {

        boolean isPreferableCurrencyForAddressesBTC = SharedPrefHelper.getInstance().isPreferableCurrencyForAddressesBTC();
        // When BTC is not preferred the header starts in fiatCurrency, as toggling back from BTC
        // does.
        currentCurrency = isPreferableCurrencyForAddressesBTC ? MyCurrency.BTC : fiatCurrency;
    }

    //**********************************************************************************************
    // DOWNLOAD LISTENER MANAGEMENT
    //**********************************************************************************************

    private void subscribeDownloadListener() {
        // The same Runnable serves balance, transaction and rate changes, so each kind of change
        // triggers one full redraw of header and list.
        DownloadingListenersManager.getInstance().subscribeToBalanceChanges(downloadingListener);
        DownloadingListenersManager.getInstance().subscribeToTransactionsChanges(downloadingListener);
        DownloadingListenersManager.getInstance().subscribeToRatesChange(downloadingListener);
    }

    private void unsubscribeDownloadListener() {
        DownloadingListenersManager.getInstance().unsubscribeBalanceChangeListener(downloadingListener);
        DownloadingListenersManager.getInstance().unsubscribeTransactionsChangeListener(downloadingListener);
        DownloadingListenersManager.getInstance().unsubscribeRatesChangeListener(downloadingListener);
    }

    //**********************************************************************************************
    // Work with recycler view
    //**********************************************************************************************

    private void showUsedOnlyItems() {
        addressItemFilter = AddressItemFilter.USED_ONLY_LIST_FILTER;
        reinitAddressesListViewWithDialogAsync();
    }

    private void showWithBTCItems() {
        addressItemFilter = AddressItemFilter.WITH_BTC_LIST_FILTER;
        reinitAddressesListViewWithDialogAsync();
    }

    private void showAllItems() {
        addressItemFilter = AddressItemFilter.NO_FILTER;
        reinitAddressesListViewWithDialogAsync();
    }

    private void redrawDataFromLocalAsync() {
        // The header refresh and the start of a load happen as one step under redrawListLock; the
        // list itself is drawn later, by the task.
        synchronized (redrawListLock) {
            refreshBalance();
            reinitAddressesListViewAsync();
        }
    }

    private void reinitAddressesListViewAsync() {
        // Runs on the shared pool rather than the serial default executor, so this load can
        // overlap with other AsyncTasks; loads of this screen take listLoadLock in turn.
        new ListPreparingAndShowingTask(this, addressItemFilter, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void reinitAddressesListViewWithDialogAsync() {
        // The true flag makes the task show a non-cancellable progress dialog; menu filter changes
        // and the remove-filters button take this path, while background redraws use the
        // dialog-less one.
        new ListPreparingAndShowingTask(this, addressItemFilter, true)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setAddressesCurrencyTextView() {

        String currentCurrencyString;
        // Reads the preference on every call rather than currentCurrency, so this label keeps
        // showing the preferred currency after the header has been toggled.
        if (SharedPrefHelper.getInstance().isPreferableCurrencyForAddressesBTC()) {
            currentCurrencyString = MyCurrency.BTC.name();
        } else {
            currentCurrencyString = SharedPrefHelper.getInstance().getCurrentFiatCurrency().name();
        }
        currentCurrencyTextView.setText(currentCurrencyString);
    }

    @Override
    public void updateAddressesFooter(List<AddressInfoItem> addressInfoItems, String fiatAmount) {

        // A null list means the caller passes a ready amount string, shown as given except that
        // "0.00" becomes "0"; otherwise the item balances are summed, e.g. 0.5 and 0.25 give
        // "0.75".
        if (addressInfoItems == null) {
            footerBalanceTextView.setText(fiatAmount.equals("0.00") ? "0" : fiatAmount);
        } else {
            BigDecimal totalBalance = BigDecimal.ZERO;
            for (AddressInfoItem item : addressInfoItems) {
                totalBalance = totalBalance.add(item.getBalance());
            }
            footerBalanceTextView.setText(totalBalance.toString());
        }
    }

    @Override
    public void goToAddressDetails(int chosenAddressIndex) {

        // Negative indexes are ignored; any other index picks from currentUserAddressItems, and
        // the item is sent to AddressDetailsActivity as Gson JSON under "address_details".
        if(chosenAddressIndex >= 0) {
            Intent intent = new Intent(this, AddressDetailsActivity.class);
            Gson gson = new Gson();
            intent.putExtra("address_details",
                    gson.toJson(currentUserAddressItems.get(chosenAddressIndex)));
            startActivity(intent);
        }
    }

    @Override
    public void changeCurrencyOfTotalBalance() {
        switchBalanceCurrency();
    }

    /**
     * Show address items;
     *
     * @param itemList          - list of addresses;
     * @param txNumber          - number of transactions;
     * @param totalBalance      - total balance of User.
     */
    private void showAddressItems(final List<AddressInfoItem> itemList,
                                  final int txNumber, final BigDecimal totalBalance) {
        // An empty result shows the placeholder and hides the list without touching the adapter,
        // which keeps its previous rows until a later non-empty load.
        if (itemList.size() > 0) {
            noAddressesLayout.setVisibility(View.GONE);
            addressItemsRecycleView.setVisibility(View.VISIBLE);

            // No layout manager means the list was never set up; later loads only update the
            // adapter, so the divider decoration is added once and does not stack.
            if (addressItemsRecycleView.getLayoutManager() == null) {
                displayAddressItems(itemList, txNumber, totalBalance);
            } else {
                refreshAddressItems(itemList, txNumber, totalBalance);
            }
        } else {
            noAddressesLayout.setVisibility(View.VISIBLE);
            addressItemsRecycleView.setVisibility(View.GONE);
        }
    }

    /**
     * Displays address items;
     *
     * @param itemList            - list of addresses;
     * @param txNumber            - number of transactions;
     * @param totalBalance        - total balance of User.
     */
    private void displayAddressItems(List<AddressInfoItem> itemList,
                                     final int txNumber, final BigDecimal totalBalance) {
        addressItemsRecycleView.setLayoutManager(layoutManager);
        addressItemsRecycleView.addItemDecoration(dividerItemDecoration);
        AddressesAdapter addressesAdapter = new AddressesAdapter(
                itemList,
                txNumber,
                totalBalance,
                fiatCurrency,
                this,
                this);

        // Stable ids are set before setAdapter because RecyclerView refuses the change once the
        // adapter has observers.
        addressesAdapter.setHasStableIds(true);
        addressItemsRecycleView.setAdapter(addressesAdapter);
        addressItemsRecycleView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Refresh address items by new address' list;
     *
     * @param itemList            - list of addresses;
     * @param txNumber            - number of transactions;
     * @param totalBalance        - total balance of User.
     */
    private void refreshAddressItems(List<AddressInfoItem> itemList, int txNumber, BigDecimal totalBalance) {
        AddressesAdapter addressesAdapter = (AddressesAdapter) addressItemsRecycleView.getAdapter();
        addressesAdapter.setTxNumber(txNumber);
        addressesAdapter.setTotalUTXOBalance(totalBalance);
        addressesAdapter.setItemList(itemList);
    }

    /**
     * Fills the footer with generalizing data of the list;
     * @param userAddressItems  - all available address items;
     * @param addressItemFilter - type of current filter;
     * @param addressStatistics - statistics' class to work with statistic information.
     */
    private void addGeneralizingListItem(List<AddressInfoItem> userAddressItems,
                                         AddressItemFilter addressItemFilter,
                                         AddressStatistics addressStatistics) {
        // The address count follows the filter, while the balance is the statistics' total UTXO,
        // the same amount for every filter.
        int totalAddresses = userAddressItems.size();
        int totalTxQuantity = obtainTxNumber(addressStatistics, addressItemFilter);
        BigDecimal totalUTXO = addressStatistics.getTotalUTXO();

        fillFooterWithData(totalAddresses,
                totalTxQuantity,
                Info.formatCurrencyAmount(totalUTXO, MyCurrency.BTC));
    }

    // Return the number of transactions for the given filter
    private static int obtainTxNumber(AddressStatistics addressStatistics,
                                      AddressItemFilter addressItemFilter) {

        int totalTransactionsNumber;
        // Used-only and no filter both report the statistics' total transaction count; the
        // with-BTC filter reports only transactions on addresses that hold BTC; any other value
        // gives 0.
        switch(addressItemFilter) {
            case USED_ONLY_LIST_FILTER:
                totalTransactionsNumber = addressStatistics.getTotalTransactionsNumber();
                break;
            case WITH_BTC_LIST_FILTER:
                totalTransactionsNumber = addressStatistics.getTransactionsNumberOnAddressesWithBTC();
                break;
            case NO_FILTER:
                totalTransactionsNumber = addressStatistics.getTotalTransactionsNumber();
                break;
            default:
                totalTransactionsNumber = 0;
                break;
        }

        return totalTransactionsNumber;
    }

    private View fillFooterWithData(int totalAddresses, int totalTxQuantity, String totalBalance) {

        // Inflated with no parent; of its views, only the balance TextView is kept, in
        // footerBalanceTextView, so that updateAddressesFooter can change the amount later.
        View v = getLayoutInflater().inflate(R.layout.item_address_footer, null);
        ((TextView) v.findViewById(R.id.footer_qty_adr_amount)).setText(Integer.toString(totalAddresses));
        ((TextView) v.findViewById(R.id.footer_txs_amount)).setText(Integer.toString(totalTxQuantity));
        footerBalanceTextView = (TextView) v.findViewById(R.id.footer_balance_amount);
        footerBalanceTextView.setText(totalBalance);
        v.setBackgroundColor(Info.getInstance().getContext().getResources().getColor(R.color.colorPrimary));

        return v;
    }

    private static List<AddressInfoItem> filterUsedOnlyItems(List<AddressInfoItem> itemList) {

        List<AddressInfoItem> userAddressItemsUsedFilter = new ArrayList<>();
        for (AddressInfoItem curItem : itemList) {
            // Keeps addresses with at least one transaction in their original order; e.g. counts
            // 0, 3, 1 keep the second and third.
            if(curItem.getTxQuantity() > 0) {
                userAddressItemsUsedFilter.add(curItem);
            }
        }
        return userAddressItemsUsedFilter;
    }

    private static List<AddressInfoItem> filterWithBTCItems(List<AddressInfoItem> itemList)
    {
        List<AddressInfoItem> userAddressItemsWithBTCFilter = new ArrayList<>();
        for (AddressInfoItem curItem : itemList) {
            // compareTo ignores scale, so a balance of 0.00000000 is dropped just like 0, while
            // 0.00000001 is kept.
            if(curItem.getBalance().compareTo(BigDecimal.ZERO) > 0) {
                userAddressItemsWithBTCFilter.add(curItem);
            }
        }
        return userAddressItemsWithBTCFilter;
    }

    /**
     * Each instance carries its own filter and statistics, so a load keeps the filter it started
     * with even if the menu changes the activity's filter while it runs.
     */
    private class ListPreparingAndShowingTask extends AsyncTask<Void, Void, List<AddressInfoItem>> {

        private ProgressDialog dialog;
        private Activity activity;
        private AddressItemFilter listFilter;
        private boolean showDialog;
        /**
         * Stays null when the fetch throws, and onPostExecute then leaves the list as it is.
         */
        private AddressStatistics addressStatistics;

        public ListPreparingAndShowingTask(Activity activity, AddressItemFilter listFilter,
                                           boolean showDialog) {
            this.activity = activity;
            this.listFilter = listFilter;
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            if (showDialog) {
                dialog = new ProgressDialog(activity);
                dialog.setMessage(getString(R.string.dialog_addresses_reloading));
                // The dialog cannot be cancelled and the screen is kept on until onPostExecute
                // clears the flag, so the load finishes in view.
                dialog.setCancelable(false);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dialog.show();
            }
        }

        /**
         * Set only by a caught IndexOutOfBoundsException; each new task starts at null, so one
         * failure does not carry over to later loads.
         */
        private Exception exception = null;

        @Override
        protected List<AddressInfoItem> doInBackground(final Void... args) throws IndexOutOfBoundsException {
            // One load at a time: every load writes the shared list fields and the footer.
            synchronized (listLoadLock) {
                try {
                    Pair<List<AddressInfoItem>, AddressStatistics> pair =
                            WalletHelperFactory.getWalletHelper().getUserAddressItems();

                    // Copying before the reverse leaves the helper's list in its own order; only
                    // the copy is reversed and kept.
                    allUserAddressItems = new ArrayList<>(pair.first);
                    Collections.reverse(allUserAddressItems);
                    addressStatistics = pair.second;
                } catch(IndexOutOfBoundsException ex) {
                    // no dialog is created when the task runs without one
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    exception = ex;
                }

                // On success, the filtered list is returned. On failure, allUserAddressItems is
                // returned unfiltered; it holds the previous successful load, or null if none has
                // run.
                return !(exception instanceof IndexOutOfBoundsException)
                        ? filterAddressItems(allUserAddressItems, listFilter, addressStatistics)
                        : allUserAddressItems;
            }
        }

        @Override
        protected void onPostExecute(final List<AddressInfoItem> itemList) {
            super.onPostExecute(itemList);

            // Undoes exactly what onPreExecute did for this task: dismisses its dialog and drops
            // the keep-screen-on flag.
            if (showDialog) {
                dialog.dismiss();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // A null list only arises when no address list was ever loaded, so the wallet is
            // reloaded instead of drawing anything. A later failed load has no statistics and
            // leaves the shown list as it is.
            if(itemList == null) {
                WalletHelperFactory.getWalletHelper().startReloadWalletFromFile(activity);
            } else if (addressStatistics != null) {
                showAddressItems(itemList, obtainTxNumber(addressStatistics, listFilter), addressStatistics.getTotalUTXO());
            }
        }

        private List<AddressInfoItem> filterAddressItems(List<AddressInfoItem> allUserItems,
                                                         AddressItemFilter addressItemFilter,
                                                         AddressStatistics addressStatistics) {
            // Each branch sets currentUserAddressItems and rebuilds the footer for the same
            // filter; the default branch keeps the full list itself rather than a filtered copy.
            switch(addressItemFilter) {
                case USED_ONLY_LIST_FILTER:
                    currentUserAddressItems = filterUsedOnlyItems(allUserItems);
                    addGeneralizingListItem(currentUserAddressItems, addressItemFilter, addressStatistics);
                    break;
                case WITH_BTC_LIST_FILTER:
                    currentUserAddressItems = filterWithBTCItems(allUserItems);
                    addGeneralizingListItem(currentUserAddressItems, addressItemFilter, addressStatistics);
                    break;
                default:
                    currentUserAddressItems = allUserItems;
                    addGeneralizingListItem(currentUserAddressItems, addressItemFilter, addressStatistics);
                    break;
            }
            // Also kept in currentUserAddressItems because goToAddressDetails indexes that
            // filtered list, not the full one.
            return currentUserAddressItems;
        }
    }
}
