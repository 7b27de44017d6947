/*
 * Base screen for writing and sending a bitcoin payment. Subclasses supply the layout, send
 * button, balance area and amount conversion. The shared code handles amount entry in bitcoin or
 * the chosen fiat currency, fee tier choice, signing through bitcoinj and pushing the result.
 * onCreate wires the views in a fixed order and creates balance, rate and fee callbacks; these
 * post their redraws to the UI thread and are removed in onPause. A subclass signs with
 * signCasualTransaction or signEmptyWalletTransaction, then calls
 * showTransactionConfirmationDialogOrSendAtOnce, which shows a confirmation dialog or starts
 * PushTransactionAsync at once.
 */
package calvalix.wallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rey.material.widget.EditText;

import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyHttpResponse;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.WalletAPI;
import calvalix.wallet.logic.blockchainProviders.BlockchainProviderBank;
import calvalix.wallet.logic.models.FeeSize;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.InsufficientMoneyException;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.UTXO;
import org.bitcoinj.script.Script;
import org.bitcoinj.wallet.SendRequest;
import org.bitcoinj.wallet.Wallet;

public abstract class MoneySendingActivity extends HideableActivity {
    /**
     * Request code passed to startActivityForResult when the transaction details screen is opened
     * from the confirmation dialog.
     */
    public final int PUSH_TX_REQUEST = 2;
    protected Button amountCurrencyButton;
    protected TextView balanceTextView;
    protected LinearLayout extendedHittingArea;
    protected Spinner feeSpinner;
    protected EditText amountEditText;
    protected Activity context;
    protected MyCurrency curMainCurrency;
    protected MyCurrency curAlternativeCurrency;
    protected MyCurrency fiatCurrency;
    /**
     * Updated on every text change; text that BigDecimal cannot parse, such as an empty field or a
     * lone dot, sets it to zero instead of throwing.
     */
    protected BigDecimal curAmount = BigDecimal.ZERO;// amount in main currency
    protected Info info = Info.getInstance();
    protected WalletHelper walletHelper = WalletHelperFactory.getWalletHelper();
    protected SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getInstance();
    protected FeeSize chosenFeeSize;
    protected NetworkParameters params;
    protected Runnable balanceChangeCallback;
    protected Runnable ratesChangeCallback;
    protected Runnable feeChangeCallback;
    /**
     * The dialog's Yes and Details buttons read this field rather than the method parameter of the
     * same name, so a subclass must assign it before the user can confirm.
     */
    protected Transaction signedTransaction;
    /**
     * Built by showTransactionConfirmationDialogOrSendAtOnce and then read by
     * logNoOutsInTransactionBug, so it must be assigned before that check runs.
     */
    protected WalletTx transactionWaitingToBePushed;
    /**
     * Collapses inserted text that begins with two zeros into one zero. The test looks at the
     * whole source rather than the character at i, so it fires for any non-empty insertion
     * starting with "00"; for example, pasting "005" inserts "0". Returning null keeps every other
     * insertion as typed.
     */
    private InputFilter amountInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (source.toString().startsWith("00")) {
                    return "0";
                }
            }
            return null;
        }
    };
    /**
     * Fee tiers in spinner order: position 0 is HIGH, 1 is MEDIUM, 2 is LOW. This matches the
     * label order built in initFeeSpinnerElements, so both lists must change together.
     */
    private List<FeeSize> availableFeeSizes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResource());
        context = this;
        params = walletHelper.getParams();
        fiatCurrency = sharedPrefHelper.getCurrentFiatCurrency();
        balanceTextView = (TextView) findViewById(R.id.tx_balance);

        // Order matters: initAmountFields sets curMainCurrency, which the digit filter reads. The
        // callbacks stay null until initDownloadChangeListeners creates them, so it must come
        // before subscribeDownloadingListeners.
        initBackButton();
        initAmountFields();
        initSendButton();
        initFeeSpinner();
        initBalanceLayout();
        initDownloadChangeListeners();
        subscribeDownloadingListeners();
    }

    /**
     * Layout for the subclass; it must contain every view id looked up here, such as the amount
     * field, currency button, balance text and fee spinner.
     */
    protected abstract int getContentViewResource();

    protected void initBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected abstract void initSendButton();

    protected abstract void initBalanceLayout();

    protected void initAmountFields() {
        initAmountEditText();
        initSwapCurrencyButton();
        initEmptyWalletButton();
    }

    protected abstract void initEmptyWalletButton();

    protected void initAmountEditText() {
        amountEditText = (EditText) findViewById(R.id.amount_edit_text);
        amountEditText.setHelper(String.format("0.0 %s", SharedPrefHelper
                .getInstance().isPreferableCurrencyForAmountBTC() ? fiatCurrency
                .name() : MyCurrency.BTC.name()));
        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                try {
                    // Typing "1." or clearing the field gives an unparsable string, so curAmount
                    // falls back to zero before the subclass refreshes its helper text and error.
                    curAmount = new BigDecimal(charSequence.toString());
                } catch (Exception exc) {
                    curAmount = BigDecimal.ZERO;
                }

                refreshAmountHelperAndError();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after the edit is applied. Fiat amounts are first cut to two decimals, then
                // a leading "00" loses one zero; for example, "007" becomes "07".
                trimFiatAmountIfNecessary();

                if (editable.toString().startsWith("00")) {
                    editable.delete(0, 1);
                }
            }
        });

        initAmountDecimalDigitsFilter();

        amountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action hides the keyboard; returning false lets the widget also
                // run its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Info.hideKeyboard(context);
                }

                return false;
            }
        });

        amountEditText.setFilters(new InputFilter[]{amountInputFilter});
    }

    protected void initFeeSpinner() {
        feeSpinner = (Spinner) findViewById(R.id.fee_spinner);
        availableFeeSizes = new ArrayList<>();
        availableFeeSizes.add(FeeSize.HIGH);
        availableFeeSizes.add(FeeSize.MEDIUM);
        availableFeeSizes.add(FeeSize.LOW);
        chosenFeeSize = FeeSize.MEDIUM; // by default the medium fee is chosen
        // The same redrawFee later serves fee-rate updates; here it builds the first adapter and
        // selects the MEDIUM default.
        redrawFee();
    }

    private List<String> initFeeSpinnerElements() {
        List<String> feeSpinnerElements = new ArrayList<>();
        // Each label shows the current satoshi-per-byte rate of its tier, so the labels stay as
        // built until redrawFee rebuilds them after a fee update.
        feeSpinnerElements.add(String.format("%s (%d %s)", getString(R.string.fee_size_fast), SharedPrefHelper.getInstance().getActualHighFee(), getString(R.string.satoshi_per_byte)));
        feeSpinnerElements.add(String.format("%s (%d %s)", getString(R.string.fee_size_normal), SharedPrefHelper.getInstance().getActualMediumFee(), getString(R.string.satoshi_per_byte)));
        feeSpinnerElements.add(String.format("%s (%d %s)", getString(R.string.fee_size_modest), SharedPrefHelper.getInstance().getActualLowFee(), getString(R.string.satoshi_per_byte)));
        return feeSpinnerElements;
    }

    private void redrawFee() {
        // Called from initFeeSpinner and, through feeChangeCallback, whenever fee rates change;
        // each call replaces the adapter and listeners and then reselects chosenFeeSize.
        List<String> feeSpinnerElements = initFeeSpinnerElements();
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, feeSpinnerElements);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        feeSpinner.setAdapter(adapter);

        feeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The keyboard closes when the finger lifts; returning false still lets the
                // spinner open its dropdown.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Info.hideKeyboard(context);
                }
                return false;
            }
        });
        feeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The warning is hidden first and shown again only for LOW, so it is visible for
                // exactly the low tier.
                hideLowPriorityWarning();

                try {
                    // A position outside the three known tiers falls back to MEDIUM.
                    chosenFeeSize = availableFeeSizes.get(position);
                } catch (IndexOutOfBoundsException ex) {
                    // fall back to the default fee
                    chosenFeeSize = FeeSize.MEDIUM;
                }
                if (chosenFeeSize == FeeSize.LOW) {
                    showLowPriorityWarning();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                chosenFeeSize = FeeSize.HIGH;
            }
        });

        // Restore the chosen fee after the adapter has been replaced.
        feeSpinner.setSelection(availableFeeSizes.indexOf(chosenFeeSize));
    }

    private void showLowPriorityWarning() {
        View lowPriorityWarning = findViewById(R.id.low_priority_warning);
        if (lowPriorityWarning != null) { // warning is not implemented everywhere
            lowPriorityWarning.setVisibility(View.VISIBLE);
        }
    }

    private void hideLowPriorityWarning() {
        View lowPriorityWarning = findViewById(R.id.low_priority_warning);
        if (lowPriorityWarning != null) { // warning is not implemented everywhere
            lowPriorityWarning.setVisibility(View.GONE);
        }
    }

    private void initSwapCurrencyButton() {
        // The stored preference decides which currency the user types in; the other one becomes
        // the alternative that the subclass converts to.
        if (sharedPrefHelper.isPreferableCurrencyForAmountBTC()) {
            curMainCurrency = MyCurrency.BTC;
            curAlternativeCurrency = fiatCurrency;
        } else {
            curMainCurrency = fiatCurrency;
            curAlternativeCurrency = MyCurrency.BTC;
        }

        amountCurrencyButton = (Button) findViewById(R.id.amount_currency_button);
        refreshCurCurrencyRepresentation();
        extendedHittingArea = (LinearLayout) findViewById(R.id.extended_hitting_area);
        amountCurrencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swapCurrencies();
            }
        });
        // The wider area around the button swaps currencies too, giving a larger touch target.
        extendedHittingArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swapCurrencies();
            }
        });
    }

    /**
     * Swaps the main and alternative currency, saves whether BTC is now main, reinstalls the digit
     * filter and refreshes the helper. The typed number is not converted: "0.12345678" stays as
     * text and is cut to "0.12" when fiat becomes main.
     */
    protected void swapCurrencies() {
        MyCurrency temp = curMainCurrency;
        curMainCurrency = curAlternativeCurrency;
        curAlternativeCurrency = temp;
        SharedPrefHelper.getInstance().setPreferableCurrencyForAmountIsBTC(
                curMainCurrency == MyCurrency.BTC);
        refreshCurCurrencyRepresentation();
        refreshAmountHelperAndError();
        trimFiatAmountIfNecessary();
    }

    protected void refreshCurCurrencyRepresentation() {
        // The button shows the currency the typed amount is in, and the decimal limit changes with
        // it.
        amountCurrencyButton.setText(curMainCurrency.name());
        initAmountDecimalDigitsFilter();
    }

    private void trimFiatAmountIfNecessary() {
        // Example: for "12.345" the dot is at index 2 and the length is 6, so 6 - 2 - 1 = 3 digits
        // follow it. With fiat as main, RoundingMode.DOWN cuts it to "12.34" and the cursor moves
        // to the end. setText fires the watcher again, but that pass sees two digits and stops.
        if (amountEditText.getText().toString().contains(".")) {
            int digitsBeforeComa = amountEditText.getText().toString().indexOf('.');
            int digitsAfterComa = amountEditText.getText().length() - digitsBeforeComa - 1;

            // fiat amounts are limited to 2 decimal digits
            if (digitsAfterComa > 2 && curMainCurrency != MyCurrency.BTC) {
                BigDecimal curAmount = new BigDecimal(amountEditText.getText().toString());
                String trimmedFiatAmount = curAmount.setScale(2, RoundingMode.DOWN).toString();
                amountEditText.setText(trimmedFiatAmount);
                amountEditText.setSelection(amountEditText.getText().length());
            }
        }
    }

    /**
     * Subclasses update the amount helper text and error from curAmount and the current
     * currencies; this runs on every text change and swap.
     */
    protected abstract void refreshAmountHelperAndError();

    // Gives restrictions on decimal digits count and sets it to the current amount text view.
    protected void initAmountDecimalDigitsFilter() {
        // BTC allows 8 integer and 8 fractional digits, matching satoshi precision; fiat allows 12
        // integer and 2 fractional digits.
        if (curMainCurrency == MyCurrency.BTC) {
            amountEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(8, 8)});
        } else {
            amountEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(12, 2)});
        }
    }

    protected abstract BigDecimal countCurrentAlternativeAmount();

    /**
     * The number comes from the subclass's countCurrentAlternativeAmount and is formatted for the
     * alternative currency.
     */
    protected String buildCurrentAlternativeAmountString() {
        BigDecimal alternativeAmount = countCurrentAlternativeAmount();
        return Info.formatCurrencyAmount(alternativeAmount, curAlternativeCurrency);
    }

    protected void initDownloadChangeListeners() {
        // A Handler made with no arguments binds to the looper of the thread running onCreate, the
        // UI thread. Each callback below can therefore be fired from any thread and still touches
        // views only on the UI thread.
        final Handler handler = new Handler();

        balanceChangeCallback = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        redrawBalance();
                    }
                });
            }
        };
        ratesChangeCallback = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        redrawRates();
                    }
                });
            }
        };
        feeChangeCallback = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        redrawFee();
                    }
                });
            }
        };
    }

    protected abstract void redrawBalance();

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered when the screen comes to the front and removed in onPause, so
        // no redraw is posted while the screen is in the background.
        subscribeDownloadingListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unsubscribeDownloadingListeners();
    }

    private void subscribeDownloadingListeners() {
        DownloadingListenersManager manager = DownloadingListenersManager.getInstance();
        manager.subscribeToBalanceChanges(balanceChangeCallback);
        manager.subscribeToRatesChange(ratesChangeCallback);
        manager.subscribeToFeeChange(feeChangeCallback);
    }

    private void unsubscribeDownloadingListeners() {
        DownloadingListenersManager manager = DownloadingListenersManager.getInstance();
        manager.unsubscribeBalanceChangeListener(balanceChangeCallback);
        manager.unsubscribeRatesChangeListener(ratesChangeCallback);
        manager.unsubscribeFeeChange(feeChangeCallback);
    }

    /**
     * Fills the field with the full wallet balance in BTC.
     */
    protected void onEmptyWallet() {

        // Swapping first makes the field read the value as BTC, and the eight-decimal filter then
        // accepts it.
        if (curMainCurrency != MyCurrency.BTC) {
            swapCurrencies();
        }

        amountEditText.setText(Info.formatCurrencyAmount(info.getWalletBalance(this), MyCurrency.BTC));
        // Puts the cursor after the inserted balance.
        amountEditText.setSelection(amountEditText.length());
    }

    /**
     * A rate change alters the fiat part of the balance line and the converted amount, so both are
     * redrawn.
     */
    protected void redrawRates() {
        redrawBalance();
        refreshAmountHelperAndError();
    }

    /**
     * Builds one line: the balance label, the BTC amount and its name, then the fiat amount and
     * its name in parentheses.
     */
    protected void drawBalance(BigDecimal btcBalance, BigDecimal fiatBalance) {
        String balanceString = String.format("%s: %s %s (%s %s)", getString(R.string.balance),
                Info.formatCurrencyAmount(btcBalance, MyCurrency.BTC), MyCurrency.BTC.name(),
                Info.formatCurrencyAmount(fiatBalance, fiatCurrency), fiatCurrency.name());
        balanceTextView.setText(balanceString);
    }

    protected void showNoInternetConnectionError() {
        Toast.makeText(MoneySendingActivity.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false only when the built WalletTx has no readable receivers; then the problem is
     * reported and nothing is shown or pushed. Otherwise it returns true after showing a dialog or
     * starting the push.
     */
    protected boolean showTransactionConfirmationDialogOrSendAtOnce(Transaction signedTransaction, long lossAmount, String destinationAddress, String operationIDString, boolean bankIsMain, String destCardNumberWithoutSpaces, boolean isTransactionToOurWallet) {
        if (isTransactionToOurWallet) {
            // For a transfer to one of our own addresses only the fee leaves the wallet, so the
            // expected loss becomes the fee.
            lossAmount = signedTransaction.getFee().longValue();
        }

        // The negated loss goes in as the amount argument, and the result is kept in the field
        // that the bug check and the dialogs read.
        transactionWaitingToBePushed = new WalletTx(new Date(), signedTransaction, destinationAddress, 0, operationIDString, -lossAmount, isTransactionToOurWallet);
        MyLogging.getInstance().logD(this, "showTransactionConfirmationDialogOrSendAtOnce()operationId==>" + operationIDString);
        String formattedCardNumber = null;
        // Only card transfers carry an operation ID; for those the receiver becomes the card
        // number with spaces added.
        if (operationIDString != null) {
            formattedCardNumber = Info.addSpacesToCardNumber(destCardNumberWithoutSpaces);
            transactionWaitingToBePushed.setReceiver(formattedCardNumber);
        }

        if (logNoOutsInTransactionBug()) {
            // Do nothing: the bug has been reported to the server
        } else {
            // amount sent
            long signedTxAmount = transactionWaitingToBePushed.getAmount();

            // When the amount the WalletTx reports differs from the expected loss, a dialog with
            // an explicit amount line always appears, even if the user turned confirmations off.
            if (signedTxAmount != lossAmount) {
                showConfirmationDialogWithAmountWarning(transactionWaitingToBePushed, bankIsMain, formattedCardNumber);
            } else {
                boolean showConfirmationDialogOrNot = SharedPrefHelper.getInstance().getShowConfirmationDialogOrNot();

                // The preference is switched by the checkbox in the confirmation dialog; when it
                // is off, the push starts at once on the thread pool.
                if (showConfirmationDialogOrNot) {
                    showConfirmationDialog(transactionWaitingToBePushed, bankIsMain, transactionWaitingToBePushed.getCardNumberReceiver());
                } else {
                    PushTransactionAsync pushTransactionAsync = new MoneySendingActivity.PushTransactionAsync(signedTransaction, transactionWaitingToBePushed, context, formattedCardNumber);
                    pushTransactionAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            return true;
        }

        return false;
    }

    private void showConfirmationDialog(WalletTx transaction, boolean bankIsMain, String destCardNumber) {
        View dialogView = preparePlainConfirmationDialogView();
        showConfirmationDialog(transaction, dialogView, bankIsMain, destCardNumber);
    }

    /**
     * Adds a BTC amount line with its fiat value to the standard dialog view; the fiat value
     * always uses main-bank rates.
     */
    private void showConfirmationDialogWithAmountWarning(WalletTx transaction, boolean bankIsMain, String formattedCardNumber) {
        View dialogView = preparePlainConfirmationDialogView();
        TextView amountWarningTextView = (TextView) dialogView.findViewById(R.id.text_view_amount_warning);
        BigDecimal signedTxAmount = Info.convertSatoshiAmount(transaction.getAmount());
        String amountWarningString = prepareAmountWarningString(signedTxAmount, fiatCurrency);
        amountWarningTextView.setText(amountWarningString);
        amountWarningTextView.setVisibility(View.VISIBLE);
        showConfirmationDialog(transaction, dialogView, bankIsMain, formattedCardNumber);
    }

    private View preparePlainConfirmationDialogView() {
        View dialogView = View.inflate(this, R.layout.layout_tx_confirmation_dialog, null);
        TextView txTimeProcessingWarningTextView = (TextView) dialogView.findViewById(R.id.text_view_tx_time_warning_nbu);
        // A subclass returns null when no processing-time warning applies, and the view then stays
        // hidden.
        String txTimeWarningForRUBBanks = getTxTimeProcessingWarning();

        if (txTimeWarningForRUBBanks != null) {
            txTimeProcessingWarningTextView.setText(txTimeWarningForRUBBanks);
            txTimeProcessingWarningTextView.setVisibility(View.VISIBLE);
        }

        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox_show_confirmation_dialog);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The box means "do not show", so checking it turns confirmations off for later
                // sends and unchecking turns them back on.
                if (isChecked == false) {
                    SharedPrefHelper.getInstance().setShowConfirmationDialog(true);
                } else {
                    SharedPrefHelper.getInstance().setShowConfirmationDialog(false);
                }
            }
        });
        checkBox.setText(getString(R.string.do_not_show_popup));
        return dialogView;
    }

    private String prepareAmountWarningString(BigDecimal signedTxAmount, MyCurrency fiatCurrency) {
        String signedTxAmountString = Info.formatCurrencyAmount(signedTxAmount, MyCurrency.BTC);
        BigDecimal fiatAmountAnalog = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, signedTxAmount);
        String amountFiatAnalogString = Info.formatCurrencyAmount(fiatAmountAnalog, fiatCurrency);
        return getString(R.string.amount) + " " + signedTxAmountString + " " + MyCurrency.BTC.name() + " (" + amountFiatAnalogString + " " + fiatCurrency.name() + ")";
    }

    private void showConfirmationDialog(WalletTx transaction, View dialogView, boolean bankIsMain, String destCardNumber) {
        AlertDialog.Builder alertDialogBuilder = prepareConfirmationDialogBuilder(transaction, bankIsMain, destCardNumber);

        alertDialogBuilder.setView(dialogView);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private AlertDialog.Builder prepareConfirmationDialogBuilder(final WalletTx transaction, final boolean bankIsMain, final String destCardNumber) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.confirm_transaction));
        // The fee is formatted as a BTC string and parsed back into a BigDecimal. It is then
        // converted with main-bank or other-bank rates, depending on bankIsMain.
        String feeString = Info.convertSatoshiAmountIntoFormattedString(transaction.getFee());
        BigDecimal feeBigDecimal = new BigDecimal(feeString);
        BigDecimal feeFiatAnalog;

        if (bankIsMain) {
            feeFiatAnalog = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, feeBigDecimal);
        } else {
            feeFiatAnalog = CurrencyConverter.convertOtherBankMoney(MyCurrency.BTC, fiatCurrency, feeBigDecimal);
        }

        String feeFiatAnalogString = Info.formatCurrencyAmount(feeFiatAnalog, fiatCurrency);
        String feeText = feeString + " " + MyCurrency.BTC.toString() + " (" + feeFiatAnalogString + " " + fiatCurrency.name() + ")";
        alertDialogBuilder.setMessage(getString(R.string.tx_fee) + ": " + feeText);

        alertDialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Pushes the signedTransaction field together with the WalletTx built for this
                // dialog.
                PushTransactionAsync pushTransactionAsync = new MoneySendingActivity.PushTransactionAsync(signedTransaction, transaction, context, destCardNumber);
                pushTransactionAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setNeutralButton(getString(R.string.details), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens TransactionDetailsActivity for a result under PUSH_TX_REQUEST instead of
                // pushing from here.
                showDetailsActivity(transaction, signedTransaction, bankIsMain);
            }
        });
        return alertDialogBuilder;
    }

    // if returns true, the bug is reported to the server and the transaction is neither confirmed nor pushed.
    private boolean logNoOutsInTransactionBug() {
        boolean noOutsInTransactionBug = false;
        List<String> receivers = transactionWaitingToBePushed.getReceivers();
        // An empty receiver list means no output could be read. A report is sent asynchronously,
        // and returning true tells the caller to stop.
        if (receivers.size() == 0) {
            WalletAPI.getInstance().logBugToServerAsync("MoneySendingActivity.showTransactionConfirmationDialogOrSendAtOnce().No readable outs in transaction.");

            noOutsInTransactionBug = true;
        }

        return noOutsInTransactionBug;
    }

    protected void showSigningErrorToast(Exception exception) {
        // A NullPointerException during signing starts reloading the wallet from file instead of
        // showing a message. Every other failure gets a toast, with a generic text for unlisted
        // types.
        if (exception instanceof InsufficientMoneyException) {
            Toast.makeText(this, getString(R.string.not_enough_money_msg), Toast.LENGTH_LONG).show();
        } else if (exception instanceof NullPointerException) {
            WalletHelperFactory.getWalletHelper().startReloadWalletFromFile(this);
        } else if (exception instanceof AddressFormatException) {
            Toast.makeText(this, getString(R.string.tx_error_invalid_bitcoin_address), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.tx_creation_error_msg), Toast.LENGTH_SHORT).show();
        }
    }

    protected Transaction signCasualTransaction(String destinationAddressName, Coin sendAmount, FeeSize feeSize) throws InsufficientMoneyException, AddressFormatException {
        int feePerByte = sharedPrefHelper.getActualSatoshiFeePerByte(feeSize); // satoshi per 1 byte of transaction
        // Parses the base58 address for the configured network; malformed input throws
        // AddressFormatException to the caller.
        Address destinationAddress = Address.fromBase58(params, destinationAddressName);
        Address changeAddress = walletHelper.getCurrentReceiveAddress();

        // If the user pays the wallet's own current receive address, change goes to a separate
        // change address so that payment and change do not land on one address.
        if (changeAddress.toString().equals(destinationAddressName)) {
            changeAddress = walletHelper.getAddressForChange();
        }

        // Pays exactly sendAmount; the fee and any change come from the selected inputs.
        SendRequest sendRequest = SendRequest.to(destinationAddress, sendAmount);
        sendRequest.changeAddress = changeAddress;
        return signTransaction(sendRequest, feePerByte);
    }

    protected Transaction signEmptyWalletTransaction(String destinationAddressName, FeeSize feeSize) throws InsufficientMoneyException, AddressFormatException {
        int feePerByte = sharedPrefHelper.getActualSatoshiFeePerByte(feeSize); // satoshi per 1 byte of transaction
        Address destinationAddress = Address.fromBase58(params, destinationAddressName);
        // SendRequest.emptyWallet sends the whole spendable balance, minus the fee, to the
        // destination.
        SendRequest sendRequest = SendRequest.emptyWallet(destinationAddress);
        sendRequest.changeAddress = WalletHelperFactory.getWalletHelper().getCurrentReceiveAddress();
        return signTransaction(sendRequest, feePerByte);
    }

    private Transaction signTransaction(SendRequest sendRequest, int feePerByte) throws InsufficientMoneyException {
        // Example: 20 satoshi per byte gives 20000 per kB. Any rate below 1 per byte, including 0,
        // is raised to the floor of 1000 per kB.
        long feePerKBSatoshi = feePerByte * 1000;

        if (feePerKBSatoshi < 1000L) {
            feePerKBSatoshi = 1000L;
        }

        sendRequest.feePerKb = Coin.valueOf(feePerKBSatoshi);
        // Turning off bitcoinj's minimum-fee enforcement lets the fee follow feePerKb alone, so a
        // low tier is not raised.
        sendRequest.ensureMinRequiredFee = false;

        walletHelper.completeTransaction(sendRequest);
        // The signed transaction is read from the request after walletHelper.completeTransaction
        // has run on it.
        return sendRequest.tx;
    }

    protected void showDetailsActivity(WalletTx transaction, Transaction signedTransaction, boolean bankIsMain) {
        Intent intent = new Intent(context, TransactionDetailsActivity.class);
        // The WalletTx travels as JSON, together with the signed size in bytes and the rate of the
        // tier chosen at this moment.
        String transactionString = new Gson().toJson(transaction);
        intent.putExtra("calvalix.wallet.transaction", transactionString); // we put transaction
        int messageSize = signedTransaction.getMessageSize();
        intent.putExtra("tx_size", messageSize); // we put tx size
        intent.putExtra("fee_per_byte", String.valueOf(sharedPrefHelper.getActualSatoshiFeePerByte(chosenFeeSize))); // we put chosen fee size
        intent.putExtra("bank_is_main", bankIsMain);
        startActivityForResult(intent, PUSH_TX_REQUEST);
    }

    protected abstract String getTxTimeProcessingWarning();

    /**
     * Pushes one signed transaction in the background. Only after the provider accepts it are
     * local records updated and the activity closed; an AsyncTask instance can be executed only
     * once.
     */
    public class PushTransactionAsync extends AsyncTask<Void, Void, Integer> {
        private Activity contextActivity;
        private Transaction tx;
        private WalletTx transaction;
        private String destinationCardNumber;
        private ProgressDialog dialog;
        private BigDecimal sendingAmount;

        public PushTransactionAsync(Transaction tx, WalletTx transaction, Activity contextActivity, String destCardNumber) {
            this.tx = tx;
            this.transaction = transaction;
            this.contextActivity = contextActivity;
            this.destinationCardNumber = destCardNumber;
        }

        @Override
        protected void onPreExecute() {
            // The screen stays on and a progress dialog that cannot be cancelled is shown until
            // dismissDialog undoes both.
            contextActivity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog = new ProgressDialog(contextActivity);
            dialog.setMessage(contextActivity.getString(R.string.transaction_sending_progress_dialog));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Void... parameters) {
            // Absolute BTC value of the WalletTx amount, kept for the statistics report sent after
            // success.
            sendingAmount = Info.convertSatoshiAmount(transaction.getAmount()).abs();
            Integer resultCode;

            // Result codes: 0 means success, 1001 a dust request, 1002 a bad address, 1003 no
            // response or a status other than 200, and 1004 a 200 response whose text contains
            // "Very Small".
            try {
                // Here we have integer result codes
                MyHttpResponse pushResponse = BlockchainProviderBank.getCurrentProvider().pushTransactionToBlockchainProvider(tx);

                if (pushResponse != null && pushResponse.getErrorCode() == 200) {
                    String responseText = pushResponse.getResponse();

                    if (responseText != null && responseText.contains("Very Small")) {
                        resultCode = 1004;
                    } else {
                        // Local records change only once the provider has accepted the
                        // transaction.
                        processSubmittedTx();
                        resultCode = 0;
                    }
                } else {
                    resultCode = 1003;
                }
            } catch (Wallet.DustySendRequested e) {
                e.printStackTrace();
                resultCode = 1001;
            } catch (AddressFormatException e) {
                e.printStackTrace();
                resultCode = 1002;
            }

            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            // On success the activity returns RESULT_OK with its own launching intent and
            // finishes; the statistics report is sent afterwards and does not touch the UI.
            if (errorCode == 0) {
                Toast.makeText(contextActivity, R.string.transactionSent, Toast.LENGTH_LONG).show();
                dismissDialog();
                Intent intent = contextActivity.getIntent();
                contextActivity.setResult(RESULT_OK, intent);
                contextActivity.finish();

                sendTransactionToStatisticsAsync();
            } else {
                dismissDialog();
                showError(errorCode);
            }
        }

        /**
         * Runs on the background thread. It marks output addresses as used, stores the WalletTx,
         * saves its operation ID and card number keyed by hash, then replaces spent UTXOs with our
         * new outputs so the cached set matches the pushed transaction.
         */
        private void processSubmittedTx() {
            // mark output address as used
            WalletHelperFactory.getWalletHelper().markAllOutputAddressesAsUsed(tx);
            // store the transaction
            TransactionsStorage.getInstance().addTransaction(transaction);
            saveSoldTxOperationID();
            saveReceiverCardNumber();
            removeUsedUTXOs(tx);
            addChangeUTXOs(tx);
        }

        private void saveSoldTxOperationID() {
            // A missing or empty operation ID is not stored.
            if (transaction.getOperationID() != null && !transaction.getOperationID().isEmpty()) {
                SharedPrefHelper.getInstance().setOperationIDForSoldTransaction(transaction.getHash(), transaction.getOperationID());
            }
        }

        private void saveReceiverCardNumber() {
            // The card number is set on the WalletTx first, so the stored value is the formatted
            // one read back from it.
            if (destinationCardNumber != null) {
                transaction.setCardNumberReceiver(destinationCardNumber);
                SharedPrefHelper.getInstance().saveReceiverCardNumberForTransaction(transaction.getHash(), transaction.getCardNumberReceiver());
            }
        }

        private void removeUsedUTXOs(Transaction tx) {
            SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getInstance();
            List<TransactionInput> inputs = tx.getInputs();

            for (TransactionInput curTxInput : inputs) {
                TransactionOutPoint transactionOutPoint = curTxInput.getOutpoint();
                Sha256Hash previousTxOutputHash = transactionOutPoint.getHash();
                long utxoIndex = transactionOutPoint.getIndex();
                // Only the spent outpoint's hash and index are filled in; value and script are
                // null and height is 0.
                UTXO usedUTXO = new UTXO(previousTxOutputHash, utxoIndex, null, 0, false, null);
                sharedPrefHelper.removeUTXO(usedUTXO);
            }
        }

        private void addChangeUTXOs(Transaction tx) {
            SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getInstance();
            List<TransactionOutput> outputs = tx.getOutputs();

            for (TransactionOutput txOutput : outputs) {
                // Only outputs paying back to this wallet, such as change, become new UTXOs, keyed
                // by this transaction's hash and the output index, with height 1.
                boolean isOutputToMySelf = walletHelper.isOutputToYourself(txOutput);

                if (isOutputToMySelf) {
                    Sha256Hash previousTxOutputHash = tx.getHash();
                    long utxoIndex = txOutput.getIndex();
                    Coin utxoValue = txOutput.getValue();
                    Script script = txOutput.getScriptPubKey();
                    UTXO changeUTXO = new UTXO(previousTxOutputHash, utxoIndex, utxoValue, 1, false, script);
                    sharedPrefHelper.addUTXO(changeUTXO);
                }
            }
        }

        private void sendTransactionToStatisticsAsync() {
            // A transfer with an operation ID is reported as BTC to fiat; any other is reported as
            // BTC to BTC.
            MyCurrency destCurrencyType = transaction.getOperationID() != null ? fiatCurrency : MyCurrency.BTC;
            MyCurrency initialCurrencyType = MyCurrency.BTC;
            WalletAPI.getInstance().sendToStatisticsServerAsync(sendingAmount, initialCurrencyType, destCurrencyType);
        }

        private void dismissDialog() {
            dialog.dismiss();
            // Clears the keep-screen-on flag set in onPreExecute.
            contextActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        private void showError(Integer errorCode) {
            String toastText;

            switch (errorCode) {
                case 1004:
                    toastText = contextActivity.getString(R.string.send_very_small_amount_warning);
                    break;

                case 1001:
                    toastText = contextActivity.getString(R.string.error_send_dust);
                    break;

                case 1002:
                    toastText = contextActivity.getString(R.string.error_invalid_address);
                    break;

                case 1003:
                    toastText = contextActivity.getString(R.string.error_transaction_push_blockchain_provider);
                    break;

                default:
                    toastText = contextActivity.getString(R.string.error_send_dust);
                    break;
            }

            Toast.makeText(contextActivity, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts an edit only if the text it would produce is a decimal with at most the given number
     * of digits before and after the point; a null count means 100.
     */
    class DecimalDigitsInputFilter implements InputFilter {
        private Pattern mPattern;
        private int mDigitsBeforeZero;
        private int mDigitsAfterZero;

        public DecimalDigitsInputFilter(Integer digitsBeforeZero, Integer digitsAfterZero) {
            this.mDigitsBeforeZero = digitsBeforeZero != null ? digitsBeforeZero : 100;
            this.mDigitsAfterZero = digitsAfterZero != null ? digitsAfterZero : 100;
            // The pattern also matches an empty string and a lone dot, so clearing the field or
            // starting with "." is allowed. With (12, 2), "12.34" matches and "12.345" does not.
            mPattern = Pattern.compile("-?[0-9]{0," + mDigitsBeforeZero
                    + "}+((\\.[0-9]{0," + mDigitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Rebuilds the full text the edit would produce by placing the replacement between the
            // untouched prefix and suffix of dest.
            String replacement = source.subSequence(start, end).toString();
            String newVal = dest.subSequence(0, dstart).toString() + replacement
                    + dest.subSequence(dend, dest.length()).toString();
            Matcher matcher = mPattern.matcher(newVal);
            if (matcher.matches()) {
                return null;
            }

            // A rejected deletion has an empty source, so the removed text is returned and stays;
            // a rejected insertion returns an empty string, so nothing is added.
            if (TextUtils.isEmpty(source)) {
                return dest.subSequence(dstart, dend);
            } else {
                return "";
            }
        }

    }
}
