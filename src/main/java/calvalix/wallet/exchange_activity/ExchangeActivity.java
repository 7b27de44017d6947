/*
 * An abstract Android screen for exchanging bitcoin with a bank card or account, either buying BTC
 * with fiat or selling BTC for fiat. onCreate wires the recipient fields, bank spinner and
 * card-number watchers, and subclasses supply the banks, the chosen bank, requisites, field
 * validation and the actual sell or buy request. Each amount change is checked against the limits
 * from ExchangeRatesHelper for the current direction, and that result gates the menu action
 * button. When the server answers with an operation id followed by a "bitcoin:" query, a
 * background task signs a transaction and hands it to the confirmation step. An OK result for
 * PUSH_TX_REQUEST then pushes the signed transaction, while chosenBank and the buying-or-selling
 * direction pick the conversion rates throughout.
 */
package calvalix.wallet.exchange_activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rey.material.widget.EditText;

import calvalix.wallet.MoneySendingActivity;
import calvalix.wallet.NavDrawerItemType;
import calvalix.wallet.NavDrawerItemView;
import calvalix.wallet.R;
import calvalix.wallet.logic.ConnectionChangeReceiver;
import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.ExchangeRatesHelper;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.ValidationHelper;
import calvalix.wallet.logic.models.Bank;
import calvalix.wallet.logic.models.FeeSize;
import calvalix.wallet.logic.models.Invoice;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.directions.AnonymousDirection;
import calvalix.wallet.logic.models.directions.Direction;
import calvalix.wallet.util.FourDigitCardFormatWatcher;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.List;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.utils.BriefLogFormatter;

/**
 * Subclasses must implement initBanks, initChosenBank, initRequisites, tryToEnableSellBuyButton,
 * areAllFieldsValid, logBugToServer, sellOrBuyBTC and obtainFavouriteBankIndex, and onCreate calls
 * the first two at fixed points.
 */
public abstract class ExchangeActivity extends MoneySendingActivity {

    /**
     * Looked up once in initViews from the shared layout, so they stay null until onCreate has
     * run.
     */
    protected EditText lastNameEditText, firstNameEditText, fullNameEditText,
            bankNameEditText, edrpoEditText, mfoEditText, destinationCardNumberEditText, paymentPurposeEditText,
            destinationAccountNumberEditText;
    protected BanksSpinner bankSpinner;
    protected CardFullNumberErrorTextWatcher fullCardWatcher;
    protected String preSavedDestinationBTCAddress;
    /**
     * Filled by initBanks before initBankSpinner builds its adapter from this list.
     */
    protected List<Bank> banks;
    /**
     * Decides whether main-bank or other-bank rates and minimums are used when selling BTC and
     * when drawing the selling balance.
     */
    protected Bank chosenBank;
    protected LinearLayout swapDirectionsLinearLayout;
    protected ImageButton swapDirectionsImageButton;
    protected NavDrawerItemView sourceDirectionView, destinationDirectionView;
    /**
     * While destinationDirection is null, isBuyingBTC falls back to the last exchange type saved
     * in preferences.
     */
    protected Direction sourceDirection, destinationDirection;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the validity and watcher code checks
     * it before use.
     */
    protected MenuItem sellBuyMenuButton;
    protected ImageButton emptyWalletBtn;


    protected abstract void initBanks();

    protected abstract void initChosenBank();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BriefLogFormatter.init();
        // Banks must exist before initBankViews, because the spinner adapter is built from the
        // list.
        initBanks();
        initViews();
        // Created after initViews because it needs the card field, but it is only attached to that
        // field in onCreateOptionsMenu.
        fullCardWatcher = new CardFullNumberErrorTextWatcher(destinationCardNumberEditText,
                getString(R.string.incorrect_card_number));
        initBankViews();
        // Runs after the spinner has its adapter, so a subclass can select an entry in it.
        initChosenBank();
        initSwapViews();
        // Relies on emptyWalletBtn already being set by initEmptyWalletButton by this point.
        showOrHideFeeSelectorAndEmptyWalletButton();

    }

    // Fee selection and emptying the wallet only make sense when selling BTC
    protected void showOrHideFeeSelectorAndEmptyWalletButton() {
        if (!isBuyingBTC()) {
            findViewById(R.id.fee_layout).setVisibility(View.VISIBLE);
            emptyWalletBtn.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fee_layout).setVisibility(View.GONE);
            emptyWalletBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshAmountHelperAndError() {
        // The helper line under the amount shows the same amount converted to the alternative
        // currency, followed by that currency's name.
        String helperAmountText = buildCurrentAlternativeAmountString() + " " + curAlternativeCurrency.name();

        amountEditText.setHelper(helperAmountText);
        refreshAmountErrors();
    }

    private void refreshAmountErrors() {
        // Text that cannot be parsed, including an empty field, counts as zero, so later checks
        // treat it as no amount.
        final String curAmountString = amountEditText.getText().toString();
        BigDecimal userSourceAmount;
        try {
            userSourceAmount = new BigDecimal(curAmountString);
        } catch (NumberFormatException nfe) {
            userSourceAmount = BigDecimal.ZERO;
        }
        // These come from curAmount and curMainCurrency through the rate converters, not from the
        // parsed text.
        BigDecimal userBitcoinAmount = getCurAmountInBTC();
        BigDecimal userFiatAmount = getCurAmountInFiat();
        if (isBuyingBTC()) {
            refreshAmountErrorForBuying(userBitcoinAmount, curAmountString);
        } else {
            refreshAmountErrorForSelling(userSourceAmount, curAmountString, userFiatAmount);
        }
    }

    private void refreshAmountErrorForBuying(BigDecimal userBitcoinAmount, String curAmount) {
        // When buying, both limits are expressed in BTC for the current fiat currency.
        BigDecimal minBTCAmountBuying = ExchangeRatesHelper.getInstance().getMinBTCBuying(fiatCurrency);
        BigDecimal maxBTCAmountBuying = ExchangeRatesHelper.getInstance().getMaxBTCBuying(fiatCurrency);
        // The BTC amount is formatted and whitespace is stripped, so the maximum check uses the
        // rounded value the user sees, while the minimum check below uses the unrounded amount.
        BigDecimal userBitcoinAmountFormatted = new BigDecimal(Info.formatCurrencyAmount(userBitcoinAmount,
                MyCurrency.BTC).replaceAll("\\s+", ""));
        if (!curAmount.isEmpty() && userBitcoinAmount.compareTo(BigDecimal.ZERO) != 0) {
            // Reaching the maximum exactly is already rejected, because the test is >= rather than
            // >.
            if ((userBitcoinAmountFormatted.compareTo(maxBTCAmountBuying) >= 0)) {
                amountEditText.setError(
                        "\n" + getString(R.string.balance_too_high) +
                                " " + Info.formatCurrencyAmount(maxBTCAmountBuying, MyCurrency.BTC) + " " +
                                MyCurrency.BTC.name());
                setAmountValidity(false);
            } else if ((userBitcoinAmount.compareTo(minBTCAmountBuying) < 0)) {
                amountEditText.setError("\n" + getString(R.string.amount_too_low) +
                        " " + Info.formatCurrencyAmount(minBTCAmountBuying, MyCurrency.BTC) + " " +
                        MyCurrency.BTC.name());
                setAmountValidity(false);
            } else {
                amountEditText.clearError();
                setAmountValidity(true);
            }
        } else {
            amountEditText.clearError();
            setAmountValidity(false);
        }
    }

    private void refreshAmountErrorForSelling(BigDecimal userSourceAmount, String curAmount, BigDecimal userFiatAmount) {
        // When selling, the balance check is made in BTC and the limit checks in fiat.
        BigDecimal userBitcoinAmount = getCurAmountInBTC();
        BigDecimal totalBalance = info.getWalletBalance(this);
        if (!curAmount.isEmpty() && userSourceAmount.compareTo(BigDecimal.ZERO) != 0) {
            // Asking for more BTC than the wallet holds wins over the fiat limits, so only the
            // balance error is shown.
            if ((userBitcoinAmount.compareTo(totalBalance)) > 0) {
                amountEditText.setError(getString(R.string.not_enough_balance));
                setAmountValidity(false);
            } else if (checkSourceAmountAndRefreshErrorForSelling(userFiatAmount)) {
                amountEditText.clearError();
                setAmountValidity(true);
            }
        } else {
            setAmountValidity(false);
            amountEditText.clearError();
        }
    }

    /**
     * Returns true only when the fiat amount lies between the bank-specific minimum and the
     * main-bank auto reserve, both inclusive, and on failure it sets the field error and validity
     * itself.
     */
    protected boolean checkSourceAmountAndRefreshErrorForSelling(BigDecimal userFiatAmount) {
        boolean result = false;
        ExchangeRatesHelper exchangeRatesHelper = ExchangeRatesHelper.getInstance();
        BigDecimal minFiatAmount;
        if (Bank.isBankMain(chosenBank)) {
            minFiatAmount = exchangeRatesHelper.getMinMainBankFiatSelling(fiatCurrency);
        } else {
            minFiatAmount = exchangeRatesHelper.getMinOtherBankFiatSelling(fiatCurrency);
        }
        // The minimum is rounded up to whole units, so a minimum of 99.20 becomes 100 and an
        // amount of 99.50 is rejected with "100" in the message.
        minFiatAmount = minFiatAmount.setScale(0, BigDecimal.ROUND_UP);
        // The upper bound is the main-bank reserve for either bank type.
        BigDecimal maxFiatAmount = exchangeRatesHelper.getMainBankAutoReserveFiat(fiatCurrency);

        if (userFiatAmount.compareTo(minFiatAmount) < 0) {
            amountEditText.setError("\n" +
                    getString(R.string.amount_too_low) + " " + minFiatAmount + " " + fiatCurrency.name());
            setAmountValidity(false);
        } else if ((userFiatAmount.compareTo(maxFiatAmount)) > 0) {
            amountEditText.setError("\n" +
                    getString(R.string.balance_too_high) + " "+ Info.formatCurrencyAmount(maxFiatAmount, fiatCurrency)
                    + " " + fiatCurrency.name());
            setAmountValidity(false);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * An invalid amount disables the button directly, while a valid one leaves the final decision
     * to tryToEnableSellBuyButton, since other fields also matter, and before the menu exists
     * nothing happens.
     */
    protected void setAmountValidity(boolean amountIsCorrect) {
        if(sellBuyMenuButton!=null){
            if (amountIsCorrect) {
                tryToEnableSellBuyButton();
            } else {
                sellBuyMenuButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void initBalanceLayout() {
        View balanceLayout = findViewById(R.id.balance_layout);
        // The balance layout may be absent from the layout, hence the null check.
        if (balanceLayout != null) {
            balanceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BigDecimal complicatedBalance = info.getWalletBalance(ExchangeActivity.this);
                    // Tapping the balance only empties the wallet when selling and when there is a
                    // positive balance to send.
                    if (!isBuyingBTC() && complicatedBalance.compareTo(BigDecimal.ZERO) > 0) {
                        onEmptyWallet();
                    }
                }
            });
        }
    }

    @Override
    protected void initEmptyWalletButton() {
        emptyWalletBtn = (ImageButton) findViewById(R.id.empty_wallet);
        emptyWalletBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExchangeActivity.this.onEmptyWallet();
            }
        });
    }

    protected void initSwapViews() {
        sourceDirectionView = (NavDrawerItemView) findViewById(R.id.sell_direction);
        destinationDirectionView = (NavDrawerItemView) findViewById(R.id.buy_direction);
        swapDirectionsLinearLayout = (LinearLayout) findViewById(R.id.directions_container);
        swapDirectionsImageButton = (ImageButton) findViewById(R.id.swap_directions);
    }

    /**
     * Left empty because the send action here is the menu item set up in onCreateOptionsMenu.
     */
    @Override
    protected void initSendButton() {
    }

    private void initViews() {
        lastNameEditText = (EditText) findViewById(R.id.user_last_name);
        firstNameEditText = (EditText) findViewById(R.id.user_first_name);
        fullNameEditText = (EditText) findViewById(R.id.user_full_name);
        bankNameEditText = (EditText) findViewById(R.id.surname_of_recipient);
        edrpoEditText = (EditText) findViewById(R.id.edrpo_code_edit_text);
        mfoEditText = (EditText) findViewById(R.id.mfo_code_edit_text);

        destinationCardNumberEditText = (EditText) findViewById(R.id.card_number);
        destinationAccountNumberEditText = (EditText) findViewById(R.id.account_number);
    }

    protected abstract void initRequisites(Bank bank);

    /**
     * Fixes the screen to selling BTC: it shows a flat arrow, removes both swap click listeners
     * and sets the source to the on-chain wallet in BTC and the destination to a card in
     * fiatCurrency, so isBuyingBTC returns false afterwards.
     */
    protected void disableSwapDirectionsFunctionality() {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_trending_flat);
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.swapDrawablesColor));
        swapDirectionsImageButton.setImageDrawable(drawable);
        swapDirectionsImageButton.setOnClickListener(null);
        swapDirectionsLinearLayout.setOnClickListener(null);

        sourceDirection = new AnonymousDirection(NavDrawerItemType.ITEM_COIN, getString(R.string.onchainwallet), MyCurrency.BTC);
        destinationDirection = new AnonymousDirection(NavDrawerItemType.ITEM_CARD, getString(R.string.cardDrawerItem), fiatCurrency);
        sourceDirectionView.setData(sourceDirection);
        destinationDirectionView.setData(destinationDirection);
    }

    protected void initBankViews() {
        initCardAndAccountNumberView();
        initBankSpinner();
    }

    /**
     * Once the field holds any text, its helper and error are cleared and the action button is
     * re-evaluated, but clearing the field again does not restore the error.
     */
    protected void setClearingErrorListenerIfNonEmpty(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    editText.setHelper(null);
                    editText.clearError();
                    if(sellBuyMenuButton!=null){
                        tryToEnableSellBuyButton();
                    }
                }
            }
        });
    }

    protected abstract void tryToEnableSellBuyButton();

    protected void initCardAndAccountNumberView() {
        // Groups the typed digits in fours, giving the 19-character form (16 digits and 3 spaces)
        // that the full-number watcher and the focus check expect.
        destinationCardNumberEditText.addTextChangedListener(new FourDigitCardFormatWatcher(destinationCardNumberEditText));
    }

    protected abstract boolean areAllFieldsValid();

    protected abstract void logBugToServer(String s);

    protected void initBankSpinner() {
        // The spinner adapter is built from banks, so initBanks must have run first.
        bankSpinner = (BanksSpinner) findViewById(R.id.other_banks_drop_down_list);
        BankSpinnerAdapter adapter = new BankSpinnerAdapter(this, banks);
        bankSpinner.setAdapter(adapter);
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.fragment_sell_bitcoin;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sell_buy_menu, menu);

        sellBuyMenuButton = menu.findItem(R.id.action_sell_and_buy_btn); //todo this can be null (fail)
        // The button starts disabled and is enabled only through the amount and field checks.
        sellBuyMenuButton.setEnabled(false);
        sellBuyMenuButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Info.hideKeyboard(ExchangeActivity.this);
                sellBuyClicked();
                return true;
            }
        });

        // The same menu item serves both directions, and only its title changes.
        if (isBuyingBTC()) {
            sellBuyMenuButton.setTitle(getString(R.string.title_activity_buy_bitcoin));
        } else {
            sellBuyMenuButton.setTitle(getString(R.string.title_activity_sell_bitcoin));
        }

        // Attached here rather than in onCreate, so the full-number check only starts once the
        // menu button exists.
        destinationCardNumberEditText.addTextChangedListener(fullCardWatcher);

        destinationCardNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field with fewer than 19 characters, such as 18, flags the card
                // number as incomplete.
                if (!hasFocus && destinationCardNumberEditText.getText().length() < 19) {
                    destinationCardNumberEditText.setHelper(getString(R.string.card_number_hint));
                    destinationCardNumberEditText.setError(getString(R.string.incorrect_card_number));
                }
            }
        });

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the confirmation screen returns OK, the transaction signed earlier is pushed in
        // the background together with the receiver card number stored on the pending transaction,
        // and nothing happens if there is no pending transaction.
        if (requestCode == PUSH_TX_REQUEST && resultCode == Activity.RESULT_OK) {
            if (transactionWaitingToBePushed != null) {
                new PushTransactionAsync(signedTransaction, transactionWaitingToBePushed, this,
                        transactionWaitingToBePushed.getCardNumberReceiver())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * A coin destination means the user is buying BTC, and before the directions are set the last
     * saved exchange type decides.
     */
    protected boolean isBuyingBTC() {
        return destinationDirection == null ? sharedPrefHelper.isLastExchangeTypeBuyingBTC() :
                destinationDirection.getType() == NavDrawerItemType.ITEM_COIN;
    }

    /**
     * Validates the card number only once all 16 digits have been typed and keeps the action
     * button in step with the result.
     */
    public class CardFullNumberErrorTextWatcher implements TextWatcher {
        private EditText inputEditText;
        private String errorText;

        public CardFullNumberErrorTextWatcher(EditText inputEditText, String errorText) {
            this.inputEditText = inputEditText;
            this.errorText = errorText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Shorter or longer input clears any error but keeps the action disabled, so a number
            // that is still being typed is not flagged.
            String input = editable.toString();
            // 16 digits grouped by four with spaces
            if (input.length() == 19) {
                // The Luhn-style or other checks in ValidationHelper get the bare 16 digits, with
                // the grouping spaces removed.
                String cardNumberWithoutSpaces = input.replace(" ", "");
                if (ValidationHelper.validateCardNumber(cardNumberWithoutSpaces)) {
                    inputEditText.setHelper(null);
                    inputEditText.clearError();
                    tryToEnableSellBuyButton();
                } else {
                    inputEditText.setHelper(getString(R.string.card_number_hint));
                    inputEditText.setError(errorText);
                    if(sellBuyMenuButton!=null){
                        sellBuyMenuButton.setEnabled(false);
                    }
                }
            } else {
                inputEditText.setHelper(null);
                inputEditText.clearError();
                if(sellBuyMenuButton!=null){
                    sellBuyMenuButton.setEnabled(false);
                }
            }
        }
    }

    private void sellBuyClicked() {
        // The connectivity check happens before the subclass request, and when offline only the
        // error is shown.
        if (ConnectionChangeReceiver.isOnline(this)) {
            sellOrBuyBTC();
        } else {
            showNoInternetConnectionError();
        }
    }

    protected abstract void sellOrBuyBTC();

    protected abstract int obtainFavouriteBankIndex();

    @Override
    protected BigDecimal countCurrentAlternativeAmount() {
        BigDecimal currAmountInAlternative;
        // Buying always uses one converter whatever bank is chosen, while selling uses the rate of
        // the chosen bank.
        if (isBuyingBTC()) {
            currAmountInAlternative = CurrencyConverter.
                    convertPrivatMoneyLikeBuying(curMainCurrency, curAlternativeCurrency, curAmount);
        } else {
            currAmountInAlternative = convertSellingBTC(curMainCurrency, curAlternativeCurrency, curAmount);
        }
        return currAmountInAlternative;
    }

    /**
     * When the main currency is already fiat, curAmount is returned unchanged, so an entry of 500
     * in the fiat currency gives 500.
     */
    protected BigDecimal getCurAmountInFiat() {
        return curMainCurrency == MyCurrency.BTC ? (isBuyingBTC() ? convertBuyingBTC(MyCurrency.BTC, fiatCurrency, curAmount)
                : convertSellingBTC(MyCurrency.BTC, fiatCurrency, curAmount))
                : curAmount;
    }

    /**
     * Mirrors getCurAmountInFiat: a BTC entry is returned as is, and a fiat entry is converted
     * with the rate for the current direction.
     */
    protected BigDecimal getCurAmountInBTC() {
        return curMainCurrency == MyCurrency.BTC ? curAmount
                : (isBuyingBTC() ? convertBuyingBTC(fiatCurrency, MyCurrency.BTC, curAmount) : convertSellingBTC(fiatCurrency, MyCurrency.BTC, curAmount));
    }

    private BigDecimal convertBuyingBTC(MyCurrency fromCurrency, MyCurrency toCurrency, BigDecimal fromAmount) {
        return CurrencyConverter.convertPrivatMoneyLikeBuying(fromCurrency, toCurrency, fromAmount);
    }

    private BigDecimal convertSellingBTC(MyCurrency fromCurrency, MyCurrency toCurrency, BigDecimal fromAmount) {
        // The chosen bank selects the rate set, so changing chosenBank changes every selling
        // conversion.
        return Bank.isBankMain(chosenBank) ?
                CurrencyConverter.convertMainBankMoney(fromCurrency, toCurrency, fromAmount) :
                CurrencyConverter.convertOtherBankMoney(fromCurrency, toCurrency, fromAmount);
    }

    @Override
    protected void redrawBalance() {
        drawBalance(isBuyingBTC());
    }

    /**
     * Takes the direction as a parameter, so a caller can draw the balance for a direction other
     * than the current one.
     */
    protected void drawBalance(boolean isBuyingBTC) {
        BigDecimal bitcoinBalance = info.getWalletBalance(this);
        if (isBuyingBTC) {
            drawBalanceBuying(bitcoinBalance);
        } else {
            drawBalanceSelling(bitcoinBalance);
        }
    }

    private void drawBalanceSelling(BigDecimal bitcoinBalance) {
        BigDecimal fiatBalance;
        // When selling, the fiat equivalent of the wallet balance follows the rates of the chosen
        // bank.
        if (Bank.isBankMain(chosenBank)) {
            fiatBalance = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, bitcoinBalance);
        } else {
            fiatBalance = CurrencyConverter.convertOtherBankMoney(MyCurrency.BTC, fiatCurrency, bitcoinBalance);
        }
        drawBalance(bitcoinBalance, fiatBalance);
    }

    private void drawBalanceBuying(BigDecimal bitcoinBalance) {
        // When buying, the fiat equivalent always uses main-bank rates, whatever bank is chosen.
        BigDecimal fiatBalance = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, bitcoinBalance);
        drawBalance(bitcoinBalance, fiatBalance);
    }

    protected void finishActivityWithOKResult() {
        // Returns the launching intent itself as the result data.
        Intent it = getIntent();
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    /**
     * Shows a non-cancelable progress dialog, signs a payment to the invoice address off the UI
     * thread, then opens confirmation, and it stores the result in the outer signedTransaction
     * that onActivityResult later pushes.
     */
    public class SignTransactionShowConfirmationDialogTask extends AsyncTask<Void, Void, Transaction> {

        private ProgressDialog dialog; //what about different contexts and their life cycles?
        private Activity contextActivity;
        private BigDecimal userSourceAmount;
        private String destinationAddress;
        private FeeSize feeSize;
        private String operationIdString;
        private boolean isEmptyWalletTransaction;
        private boolean bankIsMain;
        private String destCardNumberWithoutSpaces;
        private Exception exception = null;

        public SignTransactionShowConfirmationDialogTask(Activity contextActivity, BigDecimal userSourceAmount,
                                                         String destinationAddress, FeeSize feeSize,
                                                         String operationIdString, boolean bankIsMain, String
                                                                 destCardNumberWithoutSpaces) {
            this.contextActivity = contextActivity;
            this.userSourceAmount = userSourceAmount;
            this.destinationAddress = destinationAddress;
            this.feeSize = feeSize;
            this.operationIdString = operationIdString;
            this.bankIsMain = bankIsMain;
            this.destCardNumberWithoutSpaces = destCardNumberWithoutSpaces;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(contextActivity);
            dialog.setMessage(getString(R.string.getting_user_confirmation_message));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Transaction doInBackground(Void... params) {
            try {
                // Only an amount exactly equal to the UTXO-based balance uses empty-wallet
                // signing, where the fee is taken out of the balance, and any other amount is sent
                // as a fixed value with the fee on top.
                if (userSourceAmount.compareTo(walletHelper.getUTXOBasedBalance(ExchangeActivity.this)) == 0) {
                    signedTransaction = signEmptyWalletTransaction(destinationAddress, feeSize);
                    isEmptyWalletTransaction = true;
                } else {
                    // The amount is formatted as a BTC string and parsed into a bitcoinj Coin, and
                    // any failure is caught below with the exception kept for the toast.
                    Coin userSourceAmountCoin = Coin.parseCoin(Info.formatCurrencyAmount(userSourceAmount,
                            MyCurrency.BTC));
                    signedTransaction = signCasualTransaction(destinationAddress, userSourceAmountCoin, feeSize);
                    isEmptyWalletTransaction = false;
                }
            } catch (Exception e) {
                this.exception = e;
                signedTransaction = null;
            }
            // The card number is saved under the transaction hash, with spaces re-added, and only
            // when signing succeeded and a card number was given.
            if (signedTransaction != null && destCardNumberWithoutSpaces != null) {
                String destCardNumberFormatted = Info.addSpacesToCardNumber(destCardNumberWithoutSpaces);
                sharedPrefHelper.saveReceiverCardNumberForTransaction(signedTransaction.getHash().toString(),
                        destCardNumberFormatted);
            }
            return signedTransaction;
        }

        @Override
        protected void onPostExecute(Transaction tx) {
            super.onPostExecute(tx);
            dialog.dismiss();
            if (tx != null) {
                // Both values are in the smallest unit: the amount is scaled by
                // Info.SATOSHI_BIG_DECIMAL, and longValue drops any remaining fraction.
                long txFee = tx.getFee().longValue();
                long userAmount = userSourceAmount.multiply(Info.SATOSHI_BIG_DECIMAL).longValue();
                if (!isEmptyWalletTransaction) {
                    //if we want to send tx with fee, from balance less fee, this is not allways posible
                    //in other case we send fixed userAmount, and fee which is already payed
                    userAmount += txFee;
                }
                // A false return means neither the dialog nor the immediate send could go ahead,
                // so the user only gets a toast.
                if (!showTransactionConfirmationDialogOrSendAtOnce(tx, userAmount, destinationAddress,
                        operationIdString, bankIsMain, destCardNumberWithoutSpaces, false)) {
                    Toast.makeText(contextActivity, getString(R.string.cant_create_transaction), Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                // The exception may be null when signing returned null without throwing.
                showSigningErrorToast(exception);
            }
        }
    }

    /**
     * A non-200 code, an empty body, a known status string or a body without "bitcoin:" each end
     * with a message, and only a body such as "42bitcoin:..." splits into operation id "42" and
     * the payment query that starts the signing task.
     */
    protected void processResponse(int responseCode, String prefixAndBtcQueryString, String destCardNumberWithoutSpaces,
                                   Activity activity) {
        if (responseCode == HttpURLConnection.HTTP_OK) {
            if (prefixAndBtcQueryString == null || prefixAndBtcQueryString.equals("")) {
                // An empty body is logged and also closes the activity.
                processBadResponse(prefixAndBtcQueryString, activity);
            } else if (checkResponseFromServer(prefixAndBtcQueryString, activity)) {
                // The response is the operation id followed by a "bitcoin:" payment query
                int paymentInfoStartingIndex = prefixAndBtcQueryString.indexOf("bitcoin:");
                if (paymentInfoStartingIndex >= 0) {
                    String operationIdString = prefixAndBtcQueryString.substring(0, paymentInfoStartingIndex);
                    String btcQuery = prefixAndBtcQueryString.substring(paymentInfoStartingIndex,
                            prefixAndBtcQueryString.length());
                    // The invoice parsed from the query supplies the amount and address to sign
                    // for, and the fee comes from chosenFeeSize.
                    Invoice invoice = new Invoice(btcQuery);

                    new SignTransactionShowConfirmationDialogTask(activity, invoice.getAmount(),
                            invoice.getAddress(), chosenFeeSize, operationIdString,
                            Bank.isBankMain(chosenBank), destCardNumberWithoutSpaces)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(activity, R.string.server_error, Toast.LENGTH_LONG).show();
                    // No operation is started, and the raw body is not included in this log.
                    logBugToServer("There's no btcQuery string in response from server");
                }
            }
        } else {
            processBadErrorCode(activity);
        }
    }

    private void processBadResponse(String prefixAndBtcQueryString, Activity activity) {
        Toast.makeText(activity, R.string.bad_server_response, Toast.LENGTH_LONG).show();
        logBugToServer("Connected to server, but got null or empty response from it." +
                "response==>" + prefixAndBtcQueryString);
        finish();
    }

    private void processBadErrorCode(Activity activity) {
        // Tells apart having no connectivity at all from the API call failing while online.
        if (!ConnectionChangeReceiver.isOnline(context)) {
            Toast.makeText(activity, R.string.unable_to_connect, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.connection_to_api_failed_2, Toast.LENGTH_LONG).show();
        }
    }

    private boolean checkResponseFromServer(String prefixAndBtcQueryString, Activity activity) {
        // The && stops at the first failing check, so each response gives at most one toast.
        return checkForFailResponse(prefixAndBtcQueryString, activity) &&
                checkForServerErrorOrNoUserResponse(prefixAndBtcQueryString, activity) &&
                checkForUnauthorizedResponse(prefixAndBtcQueryString);
    }

    private boolean checkForUnauthorizedResponse(String prefixAndBtcQueryString) {
        boolean serverResponseCheckIsOK = true;
        // Matches only the exact text with its trailing newline, and fails silently, without a
        // toast or log.
        if (prefixAndBtcQueryString.equals("Unauthorized\n")) {
            serverResponseCheckIsOK = false;
        }
        return serverResponseCheckIsOK;
    }

    private boolean checkForServerErrorOrNoUserResponse(String prefixAndBtcQueryString, Activity activity) {
        boolean serverResponseCheckIsOK = true;
        // Both statuses are shown to the user as the same server error.
        if (prefixAndBtcQueryString.equals("server_error\n") ||
                prefixAndBtcQueryString.equals("no_user\n")) {
            Toast.makeText(activity, R.string.server_error, Toast.LENGTH_LONG).show();
            logBugToServer("Toast 'Server error' appeared." +
                    "server response==>" + prefixAndBtcQueryString);
            serverResponseCheckIsOK = false;
        }
        return serverResponseCheckIsOK;
    }

    private boolean checkForFailResponse(String prefixAndBtcQueryString, Activity activity) {
        boolean serverResponseCheckIsOK = true;
        // The match is exact including the newline, so "failed" without a newline passes this
        // check and is later rejected only for lacking "bitcoin:".
        if (prefixAndBtcQueryString.equals("failed\n")) {
            Toast.makeText(activity, R.string.failed_response_from_server, Toast.LENGTH_LONG).show();
            logBugToServer("Connected to server, but got FAIL response from it." +
                    "response==>" + prefixAndBtcQueryString);
            serverResponseCheckIsOK = false;
        }
        return serverResponseCheckIsOK;
    }
}
