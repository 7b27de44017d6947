/*
 * Shows one wallet transaction, passed in as JSON in the launching intent, as a detail screen: a
 * collapsing title with the signed amount, confirmation status, time, hash, senders and receivers,
 * fee, sent amount and exchange details. onCreate fills every view once from the parsed WalletTx,
 * then asks UpdateHelper for fresh details. While the screen is resumed, three listeners
 * registered with DownloadingListenersManager react to new chain height, new rates and changed
 * transaction info. Each listener posts to the UI thread, reloads the transaction from
 * TransactionsStorage on a background AsyncTask and redraws only the affected views. Tapping the
 * title switches the amount between BTC and the saved fiat currency, and a delete button is
 * offered until the transaction counts as settled.
 */
package calvalix.wallet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.api.UpdateHelper;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.TransactionRecord;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.ui.ShadowCollapsingToolbarLayout;
import calvalix.wallet.util.Localizer;
import calvalix.wallet.util.RunnableWithParams;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TransactionInfoActivity extends HideableActivity {
    private SharedPrefHelper sharedPrefHelper;

    private WalletTx transaction;
    private String hash;
    private BigDecimal txBTCAmount;
    /**
     * currentCurrency is the unit shown in the title and toggles between BTC and fiatCurrency;
     * fiatCurrency is read from preferences once, when the activity is constructed.
     */
    private MyCurrency currentCurrency, fiatCurrency;
    private boolean isFirstClick;
    private ShadowCollapsingToolbarLayout collapsingLayout;
    private FloatingActionButton deleteTxButton;

    private TextView statusTextView;
    private LinearLayout inputsAndOutputsLayout;

    private Runnable heightChangeListener;
    private Runnable ratesChangeListener;
    private RunnableWithParams<WalletTx> txInfoChangeListener;

    public TransactionInfoActivity() {
        sharedPrefHelper = SharedPrefHelper.getInstance();
        currentCurrency = MyCurrency.BTC;
        fiatCurrency = sharedPrefHelper.getCurrentFiatCurrency();
        isFirstClick = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_info);

        // An exception while parsing ends onCreate before any field or view is set, so every step
        // below relies on transaction having been parsed.
        try {
            Gson gson = new Gson();
            String transactionString = getIntent().getStringExtra("calvalix.wallet.transaction");
            transaction = gson.fromJson(transactionString, WalletTx.class);
        } catch (Exception e) {
            return;
        }
        hash = transaction.getHash();
        // The BTC amount is computed once here, and refreshAmount reuses it on every currency
        // toggle and rate change; later reloads of the transaction do not update it.
        txBTCAmount = Info.convertSatoshiAmount(transaction.getAmount());

        // Order matters: txBTCAmount must exist before initActionbar calls refreshAmount, and
        // initDownloadCallbacks must build the listeners before onResume subscribes them.
        initActionbar();
        initTxHash();
        initReceiverSender();
        initFee();
        initSendingAmount();
        redrawExchangeStatus();
        initBackButton();
        initDeletingButton();
        initDownloadCallbacks();

        // No callback is passed here; redraws on this screen come from the listeners subscribed in
        // onResume.
        UpdateHelper.getInstance().updateTransactionDetailsAsync(transaction, null);
    }

    private void initActionbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        statusTextView = (TextView) findViewById(R.id.tx_status);

        // The collapsing layout and statusTextView must be looked up before refreshAmount and
        // drawConfirmations, which write the title and the status text.
        initCollapsingLayout();
        refreshAmount();
        drawConfirmations(transaction);
        setDateToCurrentLocale();
    }

    private void initCollapsingLayout() {
        collapsingLayout = (ShadowCollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingLayout.setOnOffsetChangeListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                ViewCompat.setElevation(appBarLayout, appBarLayout.getTargetElevation());
            }
        });

        // Each tap flips between BTC and the fiat currency, then redraws the title, the status and
        // the date.
        collapsingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentCurrency == MyCurrency.BTC) {
                    currentCurrency = fiatCurrency;
                } else {
                    currentCurrency = MyCurrency.BTC;
                }

                refreshAmount();
                drawConfirmations(transaction);
                setDateToCurrentLocale();
            }
        });
    }

    private void setDateToCurrentLocale() {
        // English locales put the month name before the day, other locales put the day first; both
        // patterns start with the 24-hour time.
        if (Locale.getDefault().getLanguage().startsWith("en")) {
            ((TextView) findViewById(R.id.tx_time))
                    .setText(new SimpleDateFormat("HH:mm  MMMM dd, yyyy").format(transaction.getTime()));
        } else {
            ((TextView) findViewById(R.id.tx_time))
                    .setText(new SimpleDateFormat("HH:mm  dd MMMM, yyyy").format(transaction.getTime()));
        }
    }

    private void initTxHash() {
        View hashCard = findViewById(R.id.tx_hash_card);
        TextView hashTextView = (TextView) findViewById(R.id.tx_hash);
        // A null or empty hash hides both the card and its text view; the same test hides the
        // browser menu action.
        if (transaction.getHash() != null && transaction.getHash().length() > 0) {
            hashCard.setVisibility(View.VISIBLE);
            hashTextView.setVisibility(View.VISIBLE);
            hashTextView.setText(transaction.getHash());
        } else {
            hashCard.setVisibility(View.GONE);
            hashTextView.setVisibility(View.GONE);
        }
    }

    private void initReceiverSender() {
        // Senders are drawn before receivers because views are appended to the same layout in call
        // order, and only the sender block gets a divider after it.
        drawSendersOrReceivers(3, null);
        drawSendersOrReceivers(4, null);
    }

    // drawCode 3 draws the senders, drawCode 4 the receivers
    private void drawSendersOrReceivers(int drawCode, List inputsOrOutputs) {
        List<String> sendersOrReceiversList;
        if (drawCode == 3)
            sendersOrReceiversList = transaction.getSenders();
        else
            sendersOrReceiversList = transaction.getReceivers();

        inputsAndOutputsLayout = (LinearLayout) findViewById(R.id.inputs_and_outputs);

        // All rows of one block share this one params object, so the top margin later set in
        // adjustParamsAndShowTextView (5 + 12 = 17) applies to every row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        drawFromOrToTitle(inputsAndOutputsLayout, drawCode);

        int marginTop = 5;
        params.setMargins(0, marginTop, 0, 0);

        drawAddresses(sendersOrReceiversList, marginTop, params, drawCode, inputsOrOutputs);
        drawDividerIfNecessary(drawCode, inputsAndOutputsLayout);
    }

    private void drawFromOrToTitle(LinearLayout inputsAndOutputsLayout, int drawCode) {
        TextView fromText = new TextView(this);
        fromText.setText(drawCode == 3 ? getString(R.string.from) : getString(R.string.to));
        fromText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        fromText.setTextColor(this.getResources().getColor(R.color.primary_dark_material_dark));
        fromText.setTextSize(14);
        inputsAndOutputsLayout.addView(fromText);
    }

    private void drawAddresses(List<String> sendersOrReceiversList,
                               int marginTop, LinearLayout.LayoutParams params,
                               int drawCode, List<? extends TransactionRecord> inputsOrOutputs) {
        // The row count comes from the downloaded records when given, otherwise from the address
        // strings; in downloaded mode both lists are indexed by i, so the sender string list must
        // be at least as long as the records.
        int size;
        if (inputsOrOutputs == null)
            size = sendersOrReceiversList.size();
        else
            size = inputsOrOutputs.size();
        for (int i = 0; i < size; i++) {
            TextView senderOrReceiverAddressTextView = new TextView(this);
            senderOrReceiverAddressTextView.setLayoutParams(params);
            senderOrReceiverAddressTextView.setTextSize(13);

            // An empty downloaded list falls back to the plain address strings, but size is then
            // zero, so no rows are drawn.
            if (inputsOrOutputs != null && inputsOrOutputs.size() >= 1)
                drawDownloadedTxInfo(drawCode, sendersOrReceiversList, inputsOrOutputs, i, senderOrReceiverAddressTextView);
            else
                drawInitialTxInfo(drawCode, sendersOrReceiversList, senderOrReceiverAddressTextView, i);
            adjustParamsAndShowTextView(senderOrReceiverAddressTextView, marginTop, params, i, drawCode);
        }
    }

    private void drawInitialTxInfo(int drawCode,
                                   List<String> sendersOrReceiversList,
                                   TextView senderOrReceiverAddressTextView, int i) {
        // For receivers, a stored card number replaces the address on every row.
        if (drawCode == 3)
            senderOrReceiverAddressTextView.setText(sendersOrReceiversList.get(i));
        else if (drawCode == 4) {
            senderOrReceiverAddressTextView.setText(
                    getReceiverCardNumber() == null ?
                            sendersOrReceiversList.get(i) : getReceiverCardNumber());
        }
    }

    private void drawDownloadedTxInfo(int drawCode,
                                      List<String> sendersOrReceiversList,
                                      List<? extends TransactionRecord> inputsOrOutputs,
                                      int i,
                                      TextView senderOrReceiverAddressTextView) {
        if (drawCode == 3){
            String senderToSet;
            // A sender equal to Info.CARD is shown as it is; any other sender shows the record's
            // address and, on the next line, its amount, formatted from satoshis, with a BTC
            // suffix.
            if (sendersOrReceiversList.get(i).equals(Info.CARD))
                senderToSet = sendersOrReceiversList.get(i);
            else
                senderToSet = inputsOrOutputs.get(i).getAddress() + "\n"
                        + Info.convertSatoshiAmountIntoFormattedString(inputsOrOutputs.get(i).getAmount())
                        + " " + MyCurrency.BTC.name();
            senderOrReceiverAddressTextView.setText(senderToSet);
        } else if (drawCode == 4) {
            String cardOrReceiversWithAmounts;
            // When a receiver card number exists, it replaces every receiver row and no amounts
            // are shown.
            if (getReceiverCardNumber() != null)
                cardOrReceiversWithAmounts = getReceiverCardNumber();
            else
                cardOrReceiversWithAmounts = inputsOrOutputs.get(i).getAddress() + "\n"
                        + Info.convertSatoshiAmountIntoFormattedString(inputsOrOutputs.get(i).getAmount())
                        + " " + MyCurrency.BTC.name();

            senderOrReceiverAddressTextView.setText(cardOrReceiversWithAmounts);
        }
    }

    private void adjustParamsAndShowTextView(TextView senderOrReceiverAddressTextView, int marginTop, LinearLayout.LayoutParams params, int i, int drawCode) {
        senderOrReceiverAddressTextView.setGravity(Gravity.LEFT | Gravity.TOP);
        params.setMargins(0, marginTop + 12, 0, 0);
        senderOrReceiverAddressTextView.setLineSpacing(1.2f, 1.2f);
        //if it is a sold transaction then card number never should be written in the place of 2nd address
        if (drawCode == 4 && transaction.isSold()) {
            if (i == 0) {
                senderOrReceiverAddressTextView.setText(getReceiverCardNumber());
                inputsAndOutputsLayout.addView(senderOrReceiverAddressTextView);
            }
        } else
            inputsAndOutputsLayout.addView(senderOrReceiverAddressTextView);
    }

    private void drawDividerIfNecessary(int drawCode, LinearLayout inputsAndOutputsLayout) {
        if (drawCode == 3) {
            View divider = new View(this);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
            dividerParams.setMargins(0, 40, 0, 40);
            divider.setLayoutParams(dividerParams);
            divider.setBackgroundColor(getResources().getColor(R.color.divider));
            inputsAndOutputsLayout.addView(divider);
        }
    }

    /**
     * Loads the card number from preferences by hash on first use and caches it on the
     * transaction; when preferences hold none, the field stays null and the lookup repeats on each
     * call.
     */
    private String getReceiverCardNumber() {
        if (transaction.getCardNumberReceiver() == null) {
            String receiverCardNumberForTransaction = sharedPrefHelper.getReceiverCardNumberForTransactionByHash(transaction.getHash());
            transaction.setCardNumberReceiver(receiverCardNumberForTransaction);
        }

        return transaction.getCardNumberReceiver();
    }

    private void initFee() {
        long fee = transaction.getFee();
        View feeCard = findViewById(R.id.fee_card);
        if (feeCard == null)
            return;

        // The fee card appears only for sent transactions with a non-negative fee; received
        // transactions and negative fees hide it.
        if (transaction.isSent() && fee >= 0) {
            feeCard.setVisibility(View.VISIBLE);

            TextView feeTextView = (TextView) findViewById(R.id.fee);
            if (feeTextView != null) {
                String feeString = Info.convertSatoshiAmountIntoFormattedString(fee);
                feeTextView.setText(feeString + " " + MyCurrency.BTC.name());
            }
        } else
            feeCard.setVisibility(View.GONE);
    }

    private void initSendingAmount() {
        View sendingAmountCard = findViewById(R.id.sending_amount_card);
        long fee = transaction.getFee();
        if (sendingAmountCard == null)
            return;

        if (transaction.isSent() && fee >= 0) {
            sendingAmountCard.setVisibility(View.VISIBLE);

            TextView sendingAmountTextView = (TextView) findViewById(R.id.sending_amount);
            if (sendingAmountTextView != null) {
                // The amount shown is the total minus the fee, in satoshis before conversion: for
                // example 150000 − 10000 = 140000.
                BigDecimal amount = Info.convertSatoshiAmount(transaction.getAmount() - fee);
                String sendingAmountString = Info.formatCurrencyAmount(amount, MyCurrency.BTC);
                sendingAmountTextView.setText(sendingAmountString + " " + MyCurrency.BTC.name());
            }
        } else
            sendingAmountCard.setVisibility(View.GONE);
    }


    public void initBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initDeletingButton() {
        deleteTxButton = (FloatingActionButton) findViewById(R.id.fab_delete_transaction);

        // Only an unsettled transaction gets a visible button here; otherwise the button keeps the
        // visibility the layout gives it. hideDeleteButtonIfNecessary hides it later once the
        // transaction becomes settled.
        if (!isTransactionSolid(transaction)) {
            deleteTxButton.setVisibility(View.VISIBLE);
        }

        final TransactionInfoActivity activity = this;
        deleteTxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildDeletingDialog(transaction, activity).show();
            }
        });
    }

    /**
     * A transaction counts as settled when it is not virtual, or when it is virtual and its
     * exchange status is FINISHED or PAYED.
     */
    private boolean isTransactionSolid(WalletTx transaction) {
        return !transaction.isVirtual() ||
                transaction.getExchangeStatus() == WalletTx.FINISHED ||
                transaction.getExchangeStatus() == WalletTx.PAYED;
    }

    private AlertDialog buildDeletingDialog(final WalletTx exchange, final Activity curActivity) {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(curActivity);
        aBuilder.setMessage(getString(R.string.delete_this_tx_question));
        // Confirming deletes the transaction, tells the listeners manager that the transaction
        // list changed, and closes this screen.
        aBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TransactionsStorage.getInstance().deleteTransaction(exchange);
                        DownloadingListenersManager.getInstance().initTransactionsChangeEvent();
                        curActivity.finish();
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return aBuilder.create();
    }


    private void initDownloadCallbacks() {
        // The Handler binds to the thread running onCreate, the main thread, so the posted redraws
        // touch views on the UI thread whatever thread the manager uses to call these listeners.
        final Handler handler = new Handler();
        heightChangeListener = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        redrawConfirmationsFromLocalAsync();
                    }
                });
            }
        };

        ratesChangeListener = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        refreshAmount();
                    }
                });
            }
        };

        txInfoChangeListener = new RunnableWithParams<WalletTx>() {
            @Override
            public void run(WalletTx... params) {
                // Reacts only when the changed transaction equals the one shown, as decided by
                // WalletTx.equals.
                if (params[0].equals(transaction)) {
                    handler.post(new Runnable() {
                        public void run() {
                            redrawTransactionsInfoFromLocalAsync();
                        }
                    });
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_transaction_details, menu);
        // Hides the browser action when there is no hash to build the link from.
        if (transaction.getHash() == null || transaction.getHash().length() <= 0) {
            menu.findItem(R.id.action_open_tx_in_browser).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_open_tx_in_browser:
                // The hash is inserted into the launch_transaction_in_browser string resource, and
                // the result is opened with ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.launch_transaction_in_browser, transaction.getHash()))));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void drawConfirmations(WalletTx transaction) {
        int transactionHeight = transaction.getHeight();

        // A height of zero or less means the transaction has no block yet: a set exchange status
        // takes priority over the pending, proceed or rejected text.
        if (transactionHeight <= 0) {
            if (transaction.getExchangeStatus() != WalletTx.NOT_SET) {
                statusTextView.setText(Localizer.convertExchangeStatusToString(this, transaction.getExchangeStatus()));
            } else {
                drawNoConfirmations(transaction);
            }
        } else drawPositiveConfirmations(transactionHeight);
    }

    private void drawNoConfirmations(WalletTx transaction) {
        String textToSet;
        // Rejected wins over virtual, and a non-virtual unmined transaction shows zero of the
        // required confirmations.
        if (transaction.isRejected())
            textToSet = getString(R.string.rejected_status);
        else {
            if (transaction.isVirtual())
                textToSet = getString(R.string.proceed_status);
            else
                textToSet = String.format("%s (0/%d)", getString(R.string.pending_status), WalletTx.CONFIRMATIONS_TO_BE_CONFIRMED);
        }

        statusTextView.setText(textToSet);
    }

    private void drawPositiveConfirmations(int transactionHeight) {
        // Counts the transaction's own block as one: latest block 105 and height 100 give 6. If
        // the stored latest block is below the height, max clamps the result to 1.
        int confirmations = Math.max(SharedPrefHelper.getInstance().getLatestBlock(), transactionHeight) - transactionHeight + 1;
        // Below the threshold the text shows progress as n/required; from the threshold on it
        // shows only the count.
        if (confirmations < WalletTx.CONFIRMATIONS_TO_BE_CONFIRMED)
            statusTextView.setText(String.format("%s (%d/%d)", getString(R.string.confirming_status), confirmations, WalletTx.CONFIRMATIONS_TO_BE_CONFIRMED));
        else {
            String textToSet =  String.format("%s (%d)", getString(R.string.confirmed_status), confirmations);
            statusTextView.setText(textToSet);
        }
    }

    /**
     * hide() animates the button away, and GONE also removes it from the layout.
     */
    private void hideDeleteButtonIfNecessary(WalletTx transaction) {
        if (isTransactionSolid(transaction)) {
            deleteTxButton.hide();
            deleteTxButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the transaction field with the stored copy, found by hash when there is one and by
     * id otherwise; callers run this off the main thread and read the field in onPostExecute.
     */
    private void reloadTransactionsInfoFromLocal() {
        if (transaction.getHash() != null)
            transaction = TransactionsStorage.getInstance().getTransactionByHash(transaction.getHash());
        else
            transaction = TransactionsStorage.getInstance().getTransactionById(transaction.getId());
    }

    private void redrawConfirmations(WalletTx transaction) {
        drawConfirmations(transaction);
        hideDeleteButtonIfNecessary(transaction);
    }

    /**
     * Reloads in the background, then redraws the status and may hide the delete button on the UI
     * thread, since a new block can make a transaction settled.
     */
    private void redrawConfirmationsFromLocalAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                reloadTransactionsInfoFromLocal();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                redrawConfirmations(transaction);
            }
        }.execute();
    }

    private void refreshAmount() {
        BigDecimal amount;
        // Fiat is always converted from the fixed BTC amount with current rates, so a rate change
        // redraws a fresh value; the sign depends only on whether the transaction was sent.
        if (currentCurrency == MyCurrency.BTC)
            amount = txBTCAmount;
        else
            amount = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, txBTCAmount);

        String amountString = Info.formatCurrencyAmount(amount, currentCurrency);
        collapsingLayout.setTitle((transaction.isSent() ? "- " + amountString : "+ " + amountString)
                + " " + currentCurrency.name());
    }

    private void redrawExchangeStatus() {
        View exchangeDetailsCard = findViewById(R.id.exchange_details_card);
        TextView txStatusTextView = (TextView) findViewById(R.id.exchange_status);
        TextView exchangeIDTextView = (TextView) findViewById(R.id.exchange_id);
        String operationID = transaction.getOperationID();

        if (exchangeDetailsCard == null)
            return;

        // The exchange card is shown only for exchange transactions that have a non-empty
        // operation id; the status and id views are filled only if the layout contains them.
        if (operationID != null && !operationID.isEmpty() && transaction.isExchange()) {
            exchangeDetailsCard.setVisibility(View.VISIBLE);


            if (txStatusTextView != null) {
                txStatusTextView.setText(Localizer.convertExchangeStatusToString(this, transaction.getExchangeStatus()));
            }

            if (exchangeIDTextView != null) {
                exchangeIDTextView.setText(operationID);
            }

        } else {
            exchangeDetailsCard.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads in the background after a transaction-info event, then redraws only the exchange
     * card.
     */
    private void redrawTransactionsInfoFromLocalAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                reloadTransactionsInfoFromLocal();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                redrawExchangeStatus();
            }
        }.execute();
    }

    /**
     * The same listener instances must be passed to subscribe and unsubscribe so the manager can
     * match and remove them.
     */
    private void subscribeForDownloadingEvents() {
        DownloadingListenersManager manager = DownloadingListenersManager.getInstance();
        manager.subscribeToChainLength(heightChangeListener);
        manager.subscribeToRatesChange(ratesChangeListener);
        manager.subscribeToTransactionInfoChangeListener(txInfoChangeListener);
    }

    private void unsubscribeDownloadingListeners() {
        DownloadingListenersManager manager = DownloadingListenersManager.getInstance();
        manager.unsubscribeChainLengthChangeListener(heightChangeListener);
        manager.unsubscribeRatesChangeListener(ratesChangeListener);
        manager.unsubscribeTransactionInfoChangeListener(txInfoChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribing in onResume and unsubscribing in onPause keeps the listeners active only
        // while the screen is in the foreground.
        subscribeForDownloadingEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unsubscribeDownloadingListeners();
    }
}
