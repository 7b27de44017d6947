/*
 * Drives the exchange screen that sells BTC for roubles to a bank card or account. Banks come from
 * shared preferences, and the spinner selection decides through Bank.isBankRequiresFullName and
 * Bank.isAlphabank which requisite fields are shown and which saved details refill them. Every
 * amount edit, currency swap and bank choice re-runs the rule that account-number transfers must
 * be a whole multiple of 100 roubles. On submit, the details and the favourite bank are saved
 * first, then an AsyncTask posts the selling query and hands the reply to the inherited
 * processResponse.
 */
package calvalix.wallet.exchange_activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import calvalix.wallet.R;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyHttpResponse;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.ValidationHelper;
import calvalix.wallet.logic.api.WalletAPI;
import calvalix.wallet.logic.models.Bank;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.RUBBankDetails;
import calvalix.wallet.logic.models.RUBBankUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Its fields such as banks, chosenBank, curMainCurrency, amountEditText and the edit texts are
 * inherited from ExchangeActivity and are read and rewritten by the callbacks here.
 */
public class RUBExchangeActivity extends ExchangeActivity {

    /**
     * Re-checks the multiple-of-100 rule after every amount edit; the check does nothing unless
     * the chosen bank passes Bank.isAlphabank.
     */
    private TextWatcher alphaBankAmountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setAlphabankDivisibleAmountErrorIfNecessary();
        }
    };

    /**
     * Stays null unless the processing-hours check in onCreate found the time outside the window;
     * getTxTimeProcessingWarning exposes it.
     */
    private String txTimeProcessingWarning;

    /**
     * The RUB screen hides the service title and locks the swap-direction control, wires the
     * amount watcher, and checks the processing hours once, when the screen is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.service_title).setVisibility(View.GONE);
        disableSwapDirectionsFunctionality();
        showOrHideFeeSelectorAndEmptyWalletButton();
        showOrHideViewsForRUBExchange();
        initFullNameEditText();
        amountEditText.addTextChangedListener(alphaBankAmountWatcher);
        showTxProcessingTimeWarningIfNecessary();
    }

    /**
     * Re-evaluates the sell button on each name edit and limits what can be typed or pasted.
     */
    private void initFullNameEditText() {
        fullNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tryToEnableSellBuyButton();
            }
        });
        // Only letters, whitespace and hyphens are accepted in the full name
        fullNameEditText.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                               int dstart, int dend) {
                        // The filter sees the whole inserted chunk, so pasting "Ann-2" is rejected
                        // entirely because of the digit, while "Ann Lee" passes unchanged.
                        String fullName = source.toString();
                        for (int j = 0; j < fullName.length(); j++) {
                            char ch = fullName.charAt(j);
                            if (ch != '-' && !Character.isWhitespace(ch) && !Character.isLetter(ch)) {
                                return "";
                            }
                        }
                        return source;
                    }
                }
        });
    }

    /**
     * The RUB amount is read from different places depending on curMainCurrency, so it must be
     * recalculated after a swap.
     */
    @Override
    protected void swapCurrencies() {
        super.swapCurrencies();
        setAlphabankDivisibleAmountErrorIfNecessary();
    }

    /**
     * Card-number mode with one combined full name field is the starting layout; initRequisites
     * later switches fields per bank.
     */
    private void showOrHideViewsForRUBExchange() {
        destinationCardNumberEditText.setVisibility(View.VISIBLE);
        destinationAccountNumberEditText.setVisibility(View.GONE);
        fullNameEditText.setVisibility(View.VISIBLE);

        firstNameEditText.setVisibility(View.GONE);
        lastNameEditText.setVisibility(View.GONE);
    }

    /**
     * The preference list is wrapped in Bank objects with empty extra fields, and the
     * Bank.SBERBANK_RUB entry is inserted at index 0.
     */
    @Override
    protected void initBanks() {
        List<Bank> rusBanksList = new ArrayList<>();
        List<String> rusBankNames = SharedPrefHelper.getInstance().getRUBBankNames();
        for (int i = 0; i < rusBankNames.size(); i++) {
            rusBanksList.add(new Bank(rusBankNames.get(i), "", ""));
        }
        banks = new ArrayList<>(rusBanksList);
        // Index 0 is also what obtainFavouriteBankIndex falls back to, so this entry is the
        // default selection when no favourite matches.
        banks.add(0, new Bank(Bank.SBERBANK_RUB, "", ""));
    }

    /**
     * The bank restored here is rebuilt from the saved favourite name, not taken from the spinner
     * list.
     */
    @Override
    protected void initChosenBank() {
        int bankIndex = obtainFavouriteBankIndex();
        bankSpinner.setSelection(bankIndex);
        initRequisites(new Bank(sharedPrefHelper.getFavouriteRUBBankName(), "", ""));
    }

    /**
     * Full name shows only for banks that need it; banks passing Bank.isAlphabank take an account
     * number instead of a card number.
     */
    @Override
    protected void initRequisites(Bank bank) {
        if (Bank.isBankRequiresFullName(bank)) {
            fullNameEditText.setVisibility(View.VISIBLE);
        } else {
            fullNameEditText.setVisibility(View.GONE);
        }

        if (Bank.isAlphabank(bank)) {
            destinationAccountNumberEditText.setVisibility(View.VISIBLE);
            destinationCardNumberEditText.setVisibility(View.GONE);
        } else {
            destinationAccountNumberEditText.setVisibility(View.GONE);
            destinationCardNumberEditText.setVisibility(View.VISIBLE);
        }

        initSavedUserInfo(bank);
    }

    /**
     * One saved record per bank holds the number in its destination-card slot, and it fills either
     * the account field or the spaced card field.
     */
    private void initSavedUserInfo(Bank obtainedBank) {
        RUBBankUser rubBankUser = sharedPrefHelper.getRUBBankUser(obtainedBank);
        // With no saved record, the card and name fields are emptied so details from the
        // previously chosen bank are not reused.
        if (rubBankUser == null) {
            destinationCardNumberEditText.setText("");
            fullNameEditText.setText("");
        } else {
            if (Bank.isAlphabank(obtainedBank)) {
                destinationAccountNumberEditText.setText(rubBankUser.getDestinationCardNumber());
            } else {
                destinationCardNumberEditText.setText(
                        Info.addSpacesToCardNumber(rubBankUser.getDestinationCardNumber())
                );
            }
            fullNameEditText.setText(rubBankUser.getFullName());

            // Requisites are already filled, so focus jumps straight to the amount.
            amountEditText.requestFocus();
        }
    }

    /**
     * The listener fires even when the same position is picked again, so re-choosing a bank still
     * refreshes requisites, balance and amount checks.
     */
    @Override
    protected void initBankSpinner() {
        super.initBankSpinner();

        bankSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                chosenBank = banks.get(position);
                initRequisites(chosenBank);
                refreshAmountHelperAndError();
                drawBalance(false);
                prepareHoldersToAlphabankIfNecessary(chosenBank);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Setting the selection after the listener is attached makes the favourite bank run
        // through onItemSelected.
        int bankIndexToChoose = obtainFavouriteBankIndex();
        bankSpinner.setSelection(bankIndexToChoose);
    }

    /**
     * Applies the amount rule and switches the card field between account and card behaviour for
     * the newly chosen bank.
     */
    private void prepareHoldersToAlphabankIfNecessary(Bank bank) {
        setAlphabankDivisibleAmountErrorIfNecessary();
        changeCardNumberToAccountNumberIsNecessary(bank);
    }

    private void changeCardNumberToAccountNumberIsNecessary(Bank bank) {
        if (Bank.isAlphabank(bank)) {
            destinationCardNumberEditText.setHint(getString(R.string.destination_account_number));
            destinationCardNumberEditText.removeTextChangedListener(fullCardWatcher);
        } else {
            destinationCardNumberEditText.setHint(getString(R.string.short_card_number));
            // Removed first, so picking banks again leaves the watcher registered once.
            destinationCardNumberEditText.removeTextChangedListener(fullCardWatcher);
            destinationCardNumberEditText.addTextChangedListener(fullCardWatcher);
        }
    }

    /**
     * Chooses the account or card field by bank type and strips spaces, so "1234 5678" is sent as
     * "12345678".
     */
    @Override
    protected void sellOrBuyBTC() {
        String cardOrAccountNumberWithoutSpaces;
        if (Bank.isAlphabank(chosenBank)) {
            cardOrAccountNumberWithoutSpaces = destinationAccountNumberEditText.getText()
                    .toString().replace(" ", "");
        } else {
            cardOrAccountNumberWithoutSpaces = destinationCardNumberEditText.getText().toString()
                    .replace(" ", "");
        }
        String bankName = chosenBank.getName();
        String fullName = fullNameEditText.getText().toString();
        sellBTC(cardOrAccountNumberWithoutSpaces, bankName, fullName);
    }

    private void sellBTC(String destinationCardNumber, String bankName, String fullName) {
        // Saving happens before the request starts, so the entered details and favourite bank
        // persist even if the exchange then fails.
        sharedPrefHelper.saveUserInfoForRUBBank(bankName, destinationCardNumber, fullName);
        sharedPrefHelper.setFavouriteRUBBankName(bankName);
        sendBTCToRUB(destinationCardNumber, bankName, fullName);
    }

    /**
     * The BTC amount is computed at submit time from the current input, then handed to a
     * background task.
     */
    private void sendBTCToRUB(String destinationCardNumberWithoutSpaces, String bankName,
                              String fullName) {
        BigDecimal sourceBTCAmount = getCurAmountInBTC();
        SendBTCtoRUBExchangeQueryAsync sendBTCtoRUBExchangeQueryAsync = new SendBTCtoRUBExchangeQueryAsync(
                sourceBTCAmount, destinationCardNumberWithoutSpaces, bankName, fullName, this);
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        sendBTCtoRUBExchangeQueryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The three log lines run every validator for diagnostics, including the card check whatever
     * the bank type.
     */
    @Override
    protected boolean areAllFieldsValid() {
        MyLogging.getInstance().logE(this, "ValidationHelper.validateCardNumber==>" +
                ValidationHelper.validateCardNumber(destinationCardNumberEditText.getText().toString()
                        .replaceAll(" ", "")));
        MyLogging.getInstance().logE(this, "Validate amount==>" +
                ValidationHelper.validateAmount(amountEditText));
        MyLogging.getInstance().logE(this, "Validate full name==>" +
                ValidationHelper.validateFullName(fullNameEditText, chosenBank));

        boolean cardOrAccountValidated;
        if (Bank.isAlphabank(chosenBank)) {
            cardOrAccountValidated = ValidationHelper.validateAccountNumber(
                    destinationAccountNumberEditText);
        } else {
            cardOrAccountValidated = ValidationHelper.validateCardNumber(
                    destinationCardNumberEditText.getText().toString().replaceAll(" ", ""));
        }

        // The && chain stops at the first failure, so a bad card or account number skips the
        // amount and name checks.
        return cardOrAccountValidated &&
               ValidationHelper.validateAmount(amountEditText) &&
               ValidationHelper.validateFullName(fullNameEditText, chosenBank);
    }

    /**
     * Called from the full-name watcher, so the sell button tracks validity on each keystroke.
     */
    @Override
    protected void tryToEnableSellBuyButton() {
        if (areAllFieldsValid()) {
            sellBuyMenuButton.setEnabled(true);
        } else {
            sellBuyMenuButton.setEnabled(false);
        }
    }

    // Converts the local hour to UTC+3 and warns when outside the 10:00-20:00 processing window
    private void showTxProcessingTimeWarningIfNecessary() {
        Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY is local time in the range 0 to 23.
        long hours = c.get(Calendar.HOUR_OF_DAY);
        // Midnight is treated as hour 24 before the offset is applied, and results below zero or
        // past 23 wrap around by 24.
        if (hours == 0) {
            hours = 24;
        }
        MyLogging.getInstance().logE(this, "hours==>" + hours);
        String currentZoneID = c.getTimeZone().getID();
        long currentOffset = Info.getCurrentTimeZoneOffset();
        if (!currentZoneID.equals("Europe/Kiev")) {
            // Zones behind UTC+3 give a negative difference, so the hour moves forward.
            long offsetsDifference = currentOffset - 3;
            // Example with an offset of 5: local 14 becomes 14 - 2 = 12, inside the window; local
            // 0 becomes 24 - 2 = 22, which warns. With an offset of -5, local 20 becomes 28 and
            // wraps to 4, which also warns.
            hours -= offsetsDifference;
            if (hours < 0) {
                hours += 24;
            } else if (hours >= 24) {
                hours -= 24;
            }
        }
        // The window is 10:00 inclusive to 20:00 exclusive; an unwrapped 24 from midnight in the
        // "Europe/Kiev" zone also counts as outside.
        if (hours >= 20 || hours < 10) {
            if (currentZoneID.equals("Europe/Kiev")) {
                Toast.makeText(this, getString(R.string.tx_time_warning_established),
                        Toast.LENGTH_LONG).show();
                txTimeProcessingWarning = getString(R.string.tx_time_warning_established);
            } else {
                Toast.makeText(this, getString(R.string.tx_time_warning_changed),
                        Toast.LENGTH_LONG).show();
                txTimeProcessingWarning = getString(R.string.tx_time_warning_changed);
            }
        }
    }

    /**
     * Only banks passing Bank.isAlphabank are subject to the multiple-of-100 rule.
     */
    private void setAlphabankDivisibleAmountErrorIfNecessary() {
        if (Bank.isAlphabank(chosenBank)) {
            BigDecimal curRUBAmountBigDecimal = calculateCurRUBAmountBigDecimal();
            setDivisibleAmountErrorIfNecessary(curRUBAmountBigDecimal);
        }
    }

    /**
     * Any error already on the amount field wins, so this neither replaces it nor marks the amount
     * valid.
     */
    private void setDivisibleAmountErrorIfNecessary(BigDecimal curRUBAmountBigDecimal) {
        if (amountEditText.getError() == null) {
            // longValue drops the fraction: 1250 gives remainder 50 and fails, while 1200 and
            // 1200.50 both pass.
            if (curRUBAmountBigDecimal.longValue() % 100 != 0) {
                amountEditText.setError(getString(R.string.alphabank_amount_is_not_divisible));
                setAmountValidity(false);
            } else {
                amountEditText.clearError();
                setAmountValidity(true);
            }
        }
    }

    /**
     * Returns the amount in roubles, either typed directly or converted from the other currency;
     * on unparsable input, such as an empty field, it keeps ZERO, which then passes the rule.
     */
    private BigDecimal calculateCurRUBAmountBigDecimal() {
        BigDecimal amount = BigDecimal.ZERO;
        try {
            if (curMainCurrency == MyCurrency.RUB) {
                amount = new BigDecimal(amountEditText.getText().toString());
            } else {
                amount = countCurrentAlternativeAmount();
                MyLogging.getInstance().logE(this, "curRUBAmountBigDecimal==>" + amount);
                if (amount.toPlainString().contains(".")) {
                    int dotIndex = amount.toPlainString().indexOf(".");
                    // Keeps two digits after the dot: 1500.004 becomes "1500.00", so the amount is
                    // cut to 1500, while 1500.25 gives "1500.25" and gets the not-divisible error
                    // here.
                    String trimmedRUBAmount = amount.toPlainString().substring(0, dotIndex + 2 + 1);
                    MyLogging.getInstance().logE(this, "trimmedRUBAmount==>" + trimmedRUBAmount);
                    if (trimmedRUBAmount.endsWith(".00")) {
                        amount = amount.setScale(0, BigDecimal.ROUND_DOWN);
                    } else {
                        // Once this error is set, setDivisibleAmountErrorIfNecessary sees a
                        // non-null error and leaves it and the validity flag unchanged.
                        if (amount.toPlainString().contains(".") &&
                                !amount.toPlainString().endsWith("00")) {
                            amountEditText.setError(getString(
                                    R.string.alphabank_amount_is_not_divisible));
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            MyLogging.getInstance().logE(this, e.getMessage());
        }

        return amount;
    }

    /**
     * Linear search by exact name; the first match wins, and no match returns 0.
     */
    @Override
    protected int obtainFavouriteBankIndex() {
        String favouriteRUBBankName = sharedPrefHelper.getFavouriteRUBBankName();
        int count = 0;
        for (Bank curBank : banks) {
            if (curBank.getName().equals(favouriteRUBBankName)) {
                return count;
            }
            count++;
        }
        return 0;
    }

    /**
     * Returns null when onCreate found the current time inside the window.
     */
    @Override
    public String getTxTimeProcessingWarning() {
        return txTimeProcessingWarning;
    }

    /**
     * The prefix tags server-side bug reports with this screen's task name.
     */
    @Override
    protected void logBugToServer(String bugMessage) {
        WalletAPI.getInstance().logBugToServerAsync(
                "RUBExchangeActivity.SendBTCToRUBExchangeQueryAsync==>" + bugMessage);
    }

    /**
     * Inner class, so it reads the activity's sharedPrefHelper, fiatCurrency and processResponse
     * directly.
     */
    public class SendBTCtoRUBExchangeQueryAsync extends AsyncTask<Void, Void, MyHttpResponse> {
        private BigDecimal btcAmount;
        private String destCardNumberWithoutSpaces;
        private String bankName;
        private String fullName;
        private Context context;
        private ProgressDialog dialog;

        public SendBTCtoRUBExchangeQueryAsync(BigDecimal btcAmount,
                                              String destCardNumberWithoutSpaces,
                                              String bankName, String fullName, Context context) {
            this.btcAmount = btcAmount;
            this.destCardNumberWithoutSpaces = destCardNumberWithoutSpaces;
            this.bankName = bankName;
            this.fullName = fullName;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Blocks screen switch-off and user interaction with a non-cancelable dialog until
            // onPostExecute undoes both.
            Info.forbidScreenSwitchOff((Activity) context);
            dialog = new ProgressDialog(context);
            dialog.setMessage(getString(R.string.dialog_wait_a_little));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected MyHttpResponse doInBackground(Void... params) {
            // A reply of exactly "no_user\n" triggers one fresh user ID and a single retry; the
            // second reply is returned whatever it is.
            MyHttpResponse myHttpResponse = sendPlainRUBExchangeQuery();

            String response = myHttpResponse.getResponse();
            if (response != null && response.equals("no_user\n")) {
                WalletAPI.getInstance().createSaveAndSendUserID();
                myHttpResponse = sendPlainRUBExchangeQuery();
            }
            return myHttpResponse;
        }

        @Override
        protected void onPostExecute(MyHttpResponse myHttpResponse) {
            // The dialog and screen lock are released before the response is processed, so both
            // clear on success and failure alike.
            dialog.dismiss();
            Info.allowScreenSwitchOff((Activity)context);

            int errorCode = myHttpResponse.getErrorCode();
            String response = myHttpResponse.getResponse();
            processResponse(errorCode, response, destCardNumberWithoutSpaces,
                    RUBExchangeActivity.this);
        }

        /**
         * Always sells BTC into fiatCurrency, passing bank name and full name as RUB bank details
         * and null for the other optional argument.
         */
        protected MyHttpResponse sendPlainRUBExchangeQuery() {
            return WalletAPI.getInstance().sendSellingQuery(
                    sharedPrefHelper.getUserId(),
                    btcAmount, destCardNumberWithoutSpaces, MyCurrency.BTC, fiatCurrency,
                    null, new RUBBankDetails(bankName, fullName)
            );
        }
    }
}
