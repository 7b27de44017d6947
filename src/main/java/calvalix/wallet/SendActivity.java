/*
 * Runs the screen for sending bitcoin: a destination address field, an amount field, a QR scanner
 * button and a send item in the action bar. Watchers on both fields re-validate input and switch
 * the send item on or off, while a scanned invoice or pasted "bitcoin:" text fills the fields
 * through fillInvoiceData. Pressing send builds and signs the transaction in
 * SignTransactionShowConfirmationDialogTask, then hands it to
 * showTransactionConfirmationDialogOrSendAtOnce. When an activity started with PUSH_TX_REQUEST
 * returns OK, the waiting transaction is pushed on a background executor. Much of the state, such
 * as amountEditText, curMainCurrency, curAmount and signedTransaction, is inherited and shared
 * with MoneySendingActivity.
 */
package calvalix.wallet;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.EditText;

import calvalix.wallet.logic.ConnectionChangeReceiver;
import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.models.FeeSize;
import calvalix.wallet.logic.models.Invoice;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.util.PermissionsManager;

import java.math.BigDecimal;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.utils.BriefLogFormatter;

public class SendActivity extends MoneySendingActivity {
    /**
     * Matched in onActivityResult to tell scanner results apart from PUSH_TX_REQUEST results.
     */
    private final int SCAN_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Passed to the permission check and matched again in onRequestPermissionsResult to resume the
     * scanner launch.
     */
    private final int CAMERA_PERMISSION_REQUEST_CODE = 101;

    private EditText destinationAddressEditText;
    private ImageButton emptyWalletBtn;
    /**
     * Null until onCreateOptionsMenu runs, so code that runs earlier must either check for null or
     * tolerate the NullPointerException.
     */
    private MenuItem sendMenuButton;
    /**
     * Non-cancelable dialog shown while the scanner activity starts; onActivityResult hides it
     * whatever the result.
     */
    private ProgressDialog openScannerProgress;

    /**
     * When no view has focus, a new View is used so the call still has a view to read a window
     * token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up bitcoinj's compact log format before the base class builds the screen.
        BriefLogFormatter.init();
        super.onCreate(savedInstanceState);
        redrawBalance();
        // amountEditText is not assigned in this class, so attaching its watcher here relies on it
        // being ready once super.onCreate returns.
        initAddressEditText();
        initAmountEditTextWatcher();
        initQRScannerButton();
        initOpenScannerProgress();
    }

    /**
     * The send item is enabled only when both the address and the amount pass areAllFieldsValid;
     * before the menu exists this does nothing.
     */
    private void tryToEnableSendMenuButton() {
        if (sendMenuButton != null) {
            if (areAllFieldsValid()) {
                sendMenuButton.setEnabled(true);
            } else {
                sendMenuButton.setEnabled(false);
            }
        }
    }


    @Override
    protected int getContentViewResource() {
        return R.layout.activity_send;
    }

    private void initOpenScannerProgress() {
        openScannerProgress = new ProgressDialog(this);
        openScannerProgress.setMessage(getString(R.string.open_scanner_progress_message));
        openScannerProgress.setCancelable(false);
    }

    /**
     * Left empty because sending starts from the action bar item set up in onCreateOptionsMenu.
     */
    @Override
    protected void initSendButton() {
        //redundant for SendActivity
    }

    /**
     * Reads the wallet balance in BTC and converts it to the fiat currency so both figures are
     * drawn together.
     */
    @Override
    protected void redrawBalance() {
        BigDecimal btcBalance = info.getWalletBalance(this);
        BigDecimal fiatBalance = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, btcBalance);

        drawBalance(btcBalance, fiatBalance);
    }

    @Override
    protected String getTxTimeProcessingWarning() {
        return null;
    }

    /**
     * The Runnable starts the scanner when the permission check lets it through; the request code
     * links any permission prompt back to onRequestPermissionsResult.
     */
    protected void initQRScannerButton() {
        ImageButton scanQRBtn = (ImageButton) findViewById(R.id.send_scan_qr_btn);
        scanQRBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionsManager.checkPermission(SendActivity.this, Manifest.permission.CAMERA, new Runnable() {
                    @Override
                    public void run() {
                        startScanQrActivity();
                    }
                }, CAMERA_PERMISSION_REQUEST_CODE);
            }
        });
    }

    /**
     * The keyboard is hidden and the blocking progress dialog shown before launching, and the
     * dialog stays up until onActivityResult.
     */
    private void startScanQrActivity() {
        hideKeyboard(SendActivity.this);
        openScannerProgress.show();
        startActivityForResult(new Intent(SendActivity.this, ScanQRActivity.class), SCAN_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Besides the text watcher, losing focus re-checks the address so an invalid one shows both a
     * helper hint and an error.
     */
    private void initAddressEditText() {
        destinationAddressEditText = (EditText) findViewById(R.id.send_destination_address_edit_text);
        destinationAddressEditText.addTextChangedListener(new AddressTextWatcher());
        destinationAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String addressString = destinationAddressEditText.getText().toString();
                    if (!WalletHelperFactory.getWalletHelper().isAddressValid(addressString)) {
                        destinationAddressEditText.setHelper(getString(R.string.input_correct_address));
                        destinationAddressEditText.setError(getString(R.string.enter_correct_destination_address));
                    }
                }
            }
        });
    }

    /**
     * Every amount edit re-evaluates the send item; the amount's own errors are set separately in
     * refreshAmountHelperAndError.
     */
    private void initAmountEditTextWatcher() {
        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tryToEnableSendMenuButton();
            }
        });
    }

    /**
     * Only the camera request is handled: the helper either starts the scanner or shows the given
     * explanation text.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                PermissionsManager.checkPermissionResultWithShowingExplanation(this, Manifest.permission.CAMERA,
                        CAMERA_PERMISSION_REQUEST_CODE, grantResults, new Runnable() {
                            @Override
                            public void run() {
                                startScanQrActivity();
                            }
                        }, getString(R.string.scanning_qr_needs_camera_permission));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hidden before the result code is checked, so a cancelled scan also removes the dialog.
        openScannerProgress.hide();

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SCAN_ACTIVITY_REQUEST_CODE) { //parsing QR code
                fillInvoiceData(data);
            } else if (requestCode == PUSH_TX_REQUEST) {//signing transaction
                if (transactionWaitingToBePushed != null) {
                    PushTransactionAsync pushTransactionAsync = new PushTransactionAsync(signedTransaction,
                            transactionWaitingToBePushed,
                            SendActivity.this, null);
                    pushTransactionAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * A scan result without an "invoice" extra clears both the address and the amount fields.
     */
    private void fillInvoiceData(Intent data) {
        if (data.getStringExtra("invoice") != null) {
            String invoiceString = data.getStringExtra("invoice");
            fillInvoiceData(invoiceString);
        } else {
            destinationAddressEditText.setText("");
            amountEditText.setText("");
        }
    }

    /**
     * The address is always written, but the amount only when the invoice amount is above zero;
     * the display is switched to BTC first because the invoice amount is in BTC, and whitespace is
     * stripped from the formatted text so it parses as a plain number.
     */
    private void fillInvoiceData(String invoiceString) {
        Invoice invoice = new Invoice(invoiceString);
        destinationAddressEditText.setText(invoice.getAddress());
        if (invoice.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            if (curMainCurrency != MyCurrency.BTC) {
                swapCurrencies();
            }
            String destAmountString = Info.formatCurrencyAmount(invoice.getAmount(),
                    MyCurrency.BTC).replaceAll("\\s+", "");
            amountEditText.setText(destAmountString);
        }
        // Label and message rows are hidden when the invoice lacks them, so text from a previous
        // invoice does not stay on screen.
        if (invoice.getLabel() != null) {
            findViewById(R.id.send_invoice_label_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.send_invoice_label)).setText(invoice.getLabel());
        } else {
            findViewById(R.id.send_invoice_label_layout).setVisibility(View.GONE);
        }

        if (invoice.getMessage() != null) {
            findViewById(R.id.send_invoice_message_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.send_invoice_message)).setText(invoice.getMessage());
        } else {
            findViewById(R.id.send_invoice_message_layout).setVisibility(View.GONE);
        }
    }

    /**
     * sendMenuButton is captured here and starts disabled, so the field watchers can enable it
     * only after input has been validated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send_button_action_bar, menu);
        sendMenuButton = menu.findItem(R.id.send_transaction_action_bar_button);
        sendMenuButton.setEnabled(false);
        menu.findItem(R.id.send_transaction_action_bar_button).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Info.hideKeyboard(SendActivity.this);
                SendActivity.this.send();
                return true;
            }
        });
        return true;
    }

    /**
     * Tapping the balance area triggers the same empty-wallet action as the dedicated button.
     */
    @Override
    protected void initBalanceLayout() {
        findViewById(R.id.balance_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmptyWallet();
            }
        });
    }

    /**
     * The button is shown only when the balance is above zero, and this is decided once, when the
     * layout is initialised.
     */
    @Override
    protected void initEmptyWalletButton() {
        emptyWalletBtn = (ImageButton) findViewById(R.id.empty_wallet_btn);
        if (Info.getInstance().getWalletBalance(this).compareTo(BigDecimal.ZERO) > 0) {
            emptyWalletBtn.setVisibility(View.VISIBLE);
            emptyWalletBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEmptyWallet();
                }
            });
        } else {
            emptyWalletBtn.setVisibility(View.GONE);
        }
    }

    /**
     * curAmount is in whichever currency is main, so a fiat amount is converted to BTC before it
     * is compared with the balance or sent.
     */
    private BigDecimal getCurrentAmountInBtc() {
        return curMainCurrency == MyCurrency.BTC ? curAmount : CurrencyConverter.convertMainBankMoney(curMainCurrency,
                MyCurrency.BTC, curAmount);
    }

    @Override
    protected BigDecimal countCurrentAlternativeAmount() {
        return CurrencyConverter.convertMainBankMoney(curMainCurrency,
                curAlternativeCurrency, curAmount);
    }

    /**
     * The helper line shows the amount in the other currency with that currency's name; validation
     * then runs per main currency, and a main currency that is neither BTC nor fiatCurrency gets
     * no validation.
     */
    @Override
    protected void refreshAmountHelperAndError() {
        String helperText = buildCurrentAlternativeAmountString() + " " + curAlternativeCurrency.name();
        amountEditText.setHelper(helperText);
        // Any NullPointerException raised while validating, for example by sendMenuButton before
        // the menu exists, is swallowed so the helper text still updates.
        try {
            String fieldText = amountEditText.getText().toString();
            if (curMainCurrency == MyCurrency.BTC) {
                showBTCAmountErrorIfNecessary(fieldText);
            } else if (curMainCurrency == fiatCurrency) {
                showFiatAmountErrorIfNecessary(fieldText);
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * An empty field or "0" clears the error and disables sending; text that is not a number after
     * whitespace is removed (such as "0.5.") does the same without showing an error.
     */
    private void showBTCAmountErrorIfNecessary(String fieldText) {
        if (fieldText.equals("") || fieldText.equals("0")) {
            amountEditText.clearError();
            sendMenuButton.setEnabled(false);
        } else {
            String fieldTextWithReplacement = fieldText.replaceAll("\\s+", "");
            BigDecimal sendingAmount;
            try {
                sendingAmount = new BigDecimal(fieldTextWithReplacement);
            } catch (NumberFormatException ignored) {
                amountEditText.clearError();
                sendMenuButton.setEnabled(false);
                return;
            }
            showBTCAmountErrorIfNecessary(sendingAmount);
        }
    }

    /**
     * The minimum is checked before the balance, so an amount that is both too small and
     * unaffordable shows only the minimum message.
     */
    private void showBTCAmountErrorIfNecessary(BigDecimal sendingAmount) {
        if (sendingAmount.compareTo(Info.MIN_BTC_SENDING_AMOUNT_BIG_DECIMAL) < 0) {
            amountEditText.setError("\n" + getString(R.string.min_btc_tranfer_amount) + " "
                    + Info.MIN_BTC_SENDING_AMOUNT_BIG_DECIMAL + " " + MyCurrency.BTC.name());
            sendMenuButton.setEnabled(false);
        } else if (!isComplicatedBalanceSufficient()) {
            amountEditText.setError(getString(R.string.not_enough_money_error));
            sendMenuButton.setEnabled(false);
        } else {
            amountEditText.clearError();
            sendMenuButton.setEnabled(true);
        }
    }

    /**
     * In fiat mode the minimum is checked on the BTC amount shown in the helper string, not on the
     * typed fiat text.
     */
    private void showFiatAmountErrorIfNecessary(String fieldText) {
        String alternativeAmountString = buildCurrentAlternativeAmountString();
        if (fieldText.equals("") || fieldText.equals("0")) {
            amountEditText.clearError();
            sendMenuButton.setEnabled(false);
        } else if (new BigDecimal(alternativeAmountString.replaceAll("\\s+", "")).compareTo(Info.MIN_BTC_SENDING_AMOUNT_BIG_DECIMAL) < 0) {
            amountEditText.setError("\n" + getString(R.string.min_btc_tranfer_amount) + " "
                    + Info.MIN_BTC_SENDING_AMOUNT_BIG_DECIMAL + " " + MyCurrency.BTC.name());
            sendMenuButton.setEnabled(false);
        } else if (!isComplicatedBalanceSufficient()) {
            amountEditText.setError(getString(R.string.not_enough_money_error));
            sendMenuButton.setEnabled(false);
        } else {
            amountEditText.clearError();
            sendMenuButton.setEnabled(true);
        }
    }

    /**
     * Equality counts as sufficient, so sending exactly the whole balance passes this check.
     */
    private boolean isComplicatedBalanceSufficient() {
        BigDecimal sendAmount = getCurrentAmountInBtc();
        BigDecimal complicatedBalance = info.getWalletBalance(this);
        return sendAmount.compareTo(complicatedBalance) <= 0;
    }

    /**
     * The network check comes first so no signing work starts while offline; whether the address
     * belongs to this wallet is passed on to the confirmation step.
     */
    public void send() {
        if (!ConnectionChangeReceiver.isOnline(this)) {
            showNoInternetConnectionError();
            return;
        }
        String destinationAddress = destinationAddressEditText.getText().toString();
        boolean isTransactionToOurWallet = WalletHelperFactory.getWalletHelper().isOurAddress(destinationAddress);

        BigDecimal sendAmount = getCurrentAmountInBtc();
        hideKeyboard(SendActivity.this);
        SignTransactionShowConfirmationDialogTask signTransactionShowConfirmationDialogTask =
                new SignTransactionShowConfirmationDialogTask(this, sendAmount,
                        destinationAddress, chosenFeeSize, isTransactionToOurWallet);
        signTransactionShowConfirmationDialogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Combines the address check with the amount field's state; the address watcher and the amount
     * watcher both call this through tryToEnableSendMenuButton.
     */
    private boolean areAllFieldsValid() {
        String addressString = destinationAddressEditText.getText().toString();
        return WalletHelperFactory.getWalletHelper().isAddressValid(addressString) &&
                isAmountEditTextValid(amountEditText);
    }

    /**
     * An amount counts as valid only with no error shown and text that is neither empty nor
     * exactly "0".
     */
    private static boolean isAmountEditTextValid(EditText amountEditText) {
        return amountEditText.getError() == null && !amountEditText.getText().toString().equals("0") &&
                !amountEditText.getText().toString().isEmpty();
    }


    /**
     * Signs the transaction off the UI thread behind a non-cancelable progress dialog, then shows
     * the confirmation or a signing error on the UI thread.
     */
    class SignTransactionShowConfirmationDialogTask extends AsyncTask<Void, Void, Transaction> {
        private Activity contextActivity;
        private BigDecimal sendAmount;
        private ProgressDialog dialog;
        private String destinationAddress;
        private FeeSize feeSize;
        /**
         * Holds the exception caught in doInBackground so onPostExecute can show it in the error
         * toast.
         */
        private Exception error;
        private boolean isTransactionToOurWallet;
        /**
         * Set in doInBackground and read in onPostExecute to decide whether the fee is added to
         * the total.
         */
        private boolean isEmptyWalletTransaction;

        public SignTransactionShowConfirmationDialogTask(Activity contextActivity, BigDecimal sendAmount,
                                                         String destinationAddress, FeeSize feeSize,
                                                         boolean isTransactionToOurWallet) {
            this.contextActivity = contextActivity;
            this.sendAmount = sendAmount;
            this.destinationAddress = destinationAddress;
            this.feeSize = feeSize;
            this.isTransactionToOurWallet = isTransactionToOurWallet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(contextActivity);
            dialog.setMessage(getString(R.string.signing_transaction_wait_few_secs));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Transaction doInBackground(Void... params) {
            try {
                // An amount equal to the UTXO-based balance is signed as an empty-wallet
                // transaction; any other amount goes through Coin.parseCoin on the BTC-formatted
                // text and is signed normally.
                if (sendAmount.compareTo(walletHelper.getUTXOBasedBalance(SendActivity.this)) == 0) {
                    isEmptyWalletTransaction = true;
                    signedTransaction = signEmptyWalletTransaction(destinationAddress, feeSize);
                } else {
                    Coin sendAmount = Coin.parseCoin(Info.formatCurrencyAmount(this.sendAmount, MyCurrency.BTC));
                    signedTransaction = signCasualTransaction(destinationAddress, sendAmount, this.feeSize);
                    isEmptyWalletTransaction = false;
                }
            } catch (Exception e) {
                error = e;
                signedTransaction = null;
            }
            // The activity's shared signedTransaction field is written here as well as returned,
            // and onActivityResult later reads that field when pushing.
            return signedTransaction;
        }

        @Override
        protected void onPostExecute(Transaction signedTransaction) {
            super.onPostExecute(signedTransaction);
            dialog.dismiss();
            if (signedTransaction != null) {
                // The total is the amount in satoshi plus the fee for a normal send, e.g. amount a
                // and fee f give a × SATOSHI_BIG_DECIMAL + f; for an empty-wallet send the fee is
                // not added on top.
                long txFee = signedTransaction.getFee().longValue();
                long sendAmountSatoshi = sendAmount.multiply(Info.SATOSHI_BIG_DECIMAL).longValue();
                if (!isEmptyWalletTransaction) {
                    sendAmountSatoshi += txFee;
                }
                if (!showTransactionConfirmationDialogOrSendAtOnce(signedTransaction, sendAmountSatoshi, destinationAddress,
                        null, true, null, isTransactionToOurWallet)) {
                    // A false return from the confirmation step is reported to the user as an
                    // incorrect fee.
                    Toast.makeText(contextActivity, getString(R.string.incorrect_tx_fee), Toast.LENGTH_SHORT).show();
                }
            } else {
                showSigningErrorToast(error);
            }
        }
    }

    /**
     * Reacts to address edits by expanding pasted "bitcoin:" text into the invoice fields, capping
     * plain input at 35 characters and re-validating the address.
     */
    class AddressTextWatcher implements TextWatcher {
        /**
         * True while the current edit came from "bitcoin:" text, which stops afterTextChanged from
         * truncating it.
         */
        private boolean contentWasChangedManually = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = s.toString();
            if (content.startsWith("bitcoin:")) {
                contentWasChangedManually = true;
                // The watcher is removed while fillInvoiceData rewrites the field, so its setText
                // does not re-enter onTextChanged and loop.
                destinationAddressEditText.removeTextChangedListener(this);
                SendActivity.this.fillInvoiceData(content);
                destinationAddressEditText.addTextChangedListener(this);
            } else {
                contentWasChangedManually = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Plain input longer than 35 characters is cut back to the first 35, e.g. a
            // 40-character paste keeps characters 0 to 34, and the cursor is moved to the end.
            if (!contentWasChangedManually && s.length() > 35) {
                // Removing the watcher around setText keeps the truncation from firing this method
                // again.
                destinationAddressEditText.removeTextChangedListener(this);
                destinationAddressEditText.setText(s.subSequence(0, 35));
                destinationAddressEditText.setSelection(destinationAddressEditText.getText().toString().length());
                destinationAddressEditText.addTextChangedListener(this);
            }
            // Clears any earlier error and helper so the check below starts from a clean state.
            if (destinationAddressEditText.getError() != null) {
                destinationAddressEditText.setHelper(null);
                destinationAddressEditText.clearError();
            }
            // An invalid address gets both the hint and the error; a valid one has both cleared.
            if (!WalletHelperFactory.getWalletHelper().isAddressValid(destinationAddressEditText.getText().toString())) {
                destinationAddressEditText.setHelper(getString(R.string.input_correct_address));
                destinationAddressEditText.setError(getString(R.string.enter_correct_destination_address));
            } else {
                destinationAddressEditText.clearError();
                destinationAddressEditText.setHelper(null);
            }
            // An empty field shows no error even though it fails the address check, so an
            // untouched field is not flagged.
            if (destinationAddressEditText.getText().toString().length() == 0) {
                destinationAddressEditText.clearError();
                destinationAddressEditText.setHelper(null);
            }
            // Runs after every address edit, so the send item follows the latest address and
            // amount state.
            tryToEnableSendMenuButton();
        }
    }
}
