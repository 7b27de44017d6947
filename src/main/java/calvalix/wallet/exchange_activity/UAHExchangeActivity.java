/*
 * Drives the hryvnia side of the exchange screen, in both directions: selling bitcoin to a card or
 * bank account, or buying bitcoin with hryvnia. The overridden init hooks build the bank list,
 * bind the bank and recipient fields, and pick the direction from stored preferences. Text and
 * focus listeners re-check fields after each edit and call tryToEnableSellBuyButton. sellOrBuyBTC
 * sends the request through one of two AsyncTasks on the thread pool, and both retry once for an
 * unknown user. The "other bank" entry must stay last in banks, because the requisites, validation
 * and saving code find it by position.
 */
package calvalix.wallet.exchange_activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.rey.material.widget.EditText;

import calvalix.wallet.NavDrawerItemType;
import calvalix.wallet.PrivatWebViewActivity;
import calvalix.wallet.R;
import calvalix.wallet.logic.ConnectionChangeReceiver;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyHttpResponse;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.ValidationHelper;
import calvalix.wallet.logic.api.WalletAPI;
import calvalix.wallet.logic.models.Bank;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.UAHOtherBankDetails;
import calvalix.wallet.logic.models.directions.AnonymousDirection;
import calvalix.wallet.logic.models.directions.Direction;
import calvalix.wallet.util.FourDigitCardFormatWatcher;

import java.math.BigDecimal;

public class UAHExchangeActivity extends ExchangeActivity {
    /**
     * Shared client for the buy, sell and bug-report requests, including those sent from the inner
     * AsyncTasks.
     */
    private WalletAPI walletAPI = WalletAPI.getInstance();

    /**
     * Attached to both the last-name and first-name fields, so an edit in either one re-runs the
     * button check.
     */
    private TextWatcher lastNameAndNameTextWatcher = new TextWatcher() {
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
    };

    /**
     * One instance serves both the swap layout and the swap image button, so a tap on either
     * reverses the direction in the same way.
     */
    private View.OnClickListener swapDirectionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            swapDirections();
        }
    };

    @Override
    protected void initBanks() {

        // The stored bank list is loaded first, then the "other bank" entry is appended, so that
        // entry is always the last element of banks.
        banks = SharedPrefHelper.getInstance().getUAHBanks();

        String otherEDRPO = SharedPrefHelper.getInstance().getFavouriteOtherBankEDRPO();
        String otherMFO = SharedPrefHelper.getInstance().getFavouriteOtherBankMFO();

        // The "other bank" entry takes the EDRPO and MFO last saved for a free-form bank, so the
        // user's previous custom bank comes back pre-filled.
        banks.add(new Bank(getString(R.string.other_bank), otherEDRPO, otherMFO));

    }

    @Override
    protected void initCardAndAccountNumberView() {

        super.initCardAndAccountNumberView();

        // Two watchers stack on the account field. The format watcher runs first and
        // checkAccountNumberForErrors runs second, which re-checks the text and then re-evaluates
        // the button.
        destinationAccountNumberEditText.
                addTextChangedListener(new FourDigitCardFormatWatcher(destinationAccountNumberEditText));
        destinationAccountNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkAccountNumberForErrors();
            }
        });

        destinationAccountNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This focus check counts characters as typed, spaces included, while
                // checkAccountNumberForErrors strips spaces before counting digits.
                if (!hasFocus && destinationAccountNumberEditText.getText().length() < 5) {
                    destinationAccountNumberEditText.setHelper(getString(R.string.input_prompt_2));
                    destinationAccountNumberEditText.setError(getString(R.string.card_number_too_short_error));
                }
            }
        });
    }

    private void initEDRPOEditText() {
        edrpoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any length other than 8, including an empty field, shows the length error once
                // focus leaves the field.
                if (!hasFocus && edrpoEditText.getText().length() != 8) {
                    edrpoEditText.setHelper(getString(R.string.input_prompt_2));
                    edrpoEditText.setError(getString(R.string.edrpo_incorrect_length_error));
                }
            }
        });

        edrpoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // While the user is still typing, anything that is not exactly 8 characters clears
                // the error instead of showing it. The length error appears only on focus loss,
                // and the checksum-style validateEDRPO runs only at full length.
                if (text.length() != 0 && text.length() == 8) {
                    if (ValidationHelper.validateEDRPO(text)) {
                        edrpoEditText.setHelper(null);
                        edrpoEditText.setError(null);

                        tryToEnableSellBuyButton();
                    } else {
                        edrpoEditText.setHelper(getString(R.string.input_prompt_2));
                        edrpoEditText.setError(getString(R.string.edrpo_incorrect_length_error));

                        // An 8-character value that fails validation disables the button directly
                        // rather than going through tryToEnableSellBuyButton.
                        sellBuyMenuButton.setEnabled(false);
                    }
                } else {
                    edrpoEditText.setHelper(null);
                    edrpoEditText.clearError();

                    tryToEnableSellBuyButton();
                }
            }
        });
    }

    private void initBankNameEditText() {
        // Known bank names pass as a whole; typed input may only contain letters, digits and spaces
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Following the InputFilter contract, returning source keeps the whole insertion
                // untouched. This lets stored bank names containing punctuation be set through
                // setText even though typing them would be blocked.
                for (Bank bank : sharedPrefHelper.getUAHBanks()) {
                    if (source.toString().equals(bank.getName())) {
                        return source;
                    }
                }

                for (int i = start; i < end; i++) {
                    if (!Character.isLetter(source.charAt(i)) &&
                            !Character.isDigit(source.charAt(i)) &&
                            !String.valueOf(source.charAt(i)).equals(" ")) {
                        // Returning an empty string drops the entire inserted chunk, not just the
                        // bad character. For example, pasting "Bank-1" is rejected whole because
                        // of the '-', unless it exactly matches a stored bank name.
                        return "";
                    }
                }
                // Returning null accepts the insertion as it is.
                return null;
            }
        };

        bankNameEditText.setFilters(new InputFilter[]{filter});
        setClearingErrorListenerIfNonEmpty(bankNameEditText);

        bankNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The bank name gets only an empty-field check on focus loss. Its content is
                // validated later in areAllFieldsValid through validateBankName.
                if (!hasFocus && bankNameEditText.getText().length() == 0) {
                    bankNameEditText.setHelper(getString(R.string.input_prompt_2));
                    bankNameEditText.setError(getString(R.string.zero_length_field_error));
                }
            }
        });

        bankNameEditText.addTextChangedListener(new TextWatcher() {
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

    }

    private void initMFOEditText() {
        setClearingErrorListenerIfNonEmpty(mfoEditText);

        mfoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // MFO must be exactly 6 characters. Focus loss flags any other length, including
                // zero.
                if (!hasFocus && mfoEditText.getText().length() != 6) {
                    mfoEditText.setHelper(getString(R.string.input_prompt_2));
                    mfoEditText.setError(getString(R.string.mfo_incorrect_length_error));
                }
            }
        });

        mfoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While typing, the error shows for lengths 1–5 and 7+ and clears for an empty
                // field or exactly 6 characters. For example, "12345" shows the error and "123456"
                // clears it.
                if (mfoEditText.getText().length() != 6 && mfoEditText.getText().length() != 0) {
                    mfoEditText.setHelper(getString(R.string.input_prompt_2));
                    mfoEditText.setError(getString(R.string.mfo_incorrect_length_error));
                } else {
                    mfoEditText.setHelper(null);
                    mfoEditText.clearError();

                }
            }
        });
    }

    /**
     * Binds the field that sellOrBuyBTC reads, so this must run before a sale is submitted.
     */
    private void initPaymentPurposeEditText() {
        paymentPurposeEditText = (EditText) findViewById(R.id.paymentPurposeEditText);
    }

    private void initLastNameAndNameEditText() {
        // Pre-fills the name fields from the stored last-name to first-name map when it holds any
        // entries.
        if (sharedPrefHelper.getLastnameAndNameForBanks().size() > 0) {
            // Uses whichever key the map's key set returns first as the last name, then looks up
            // its paired first name by that same text.
            lastNameEditText.setText(sharedPrefHelper.getLastnameAndNameForBanks().keySet().toArray()[0].toString());
            firstNameEditText.setText(
                    sharedPrefHelper.getLastnameAndNameForBanks().get(lastNameEditText.getText().toString())
            );
        }

        setClearingErrorListenerIfNonEmpty(lastNameEditText);
        setClearingErrorListenerIfNonEmpty(firstNameEditText);

        lastNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && lastNameEditText.getText().length() == 0) {
                    lastNameEditText.setHelper(getString(R.string.input_prompt_2));
                    lastNameEditText.setError(getString(R.string.zero_length_field_error));
                }
            }
        });

        firstNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && firstNameEditText.getText().length() == 0) {
                    firstNameEditText.setHelper(getString(R.string.input_prompt_2));
                    firstNameEditText.setError(getString(R.string.zero_length_field_error));
                }
            }
        });

        firstNameEditText.addTextChangedListener(lastNameAndNameTextWatcher);
        lastNameEditText.addTextChangedListener(lastNameAndNameTextWatcher);

    }

    /**
     * Each helper binds one field group after the base views exist. The name, EDRPO and MFO
     * helpers depend on fields the base class has already set.
     */
    @Override
    protected void initBankViews() {
        super.initBankViews();

        initEDRPOEditText();
        initBankNameEditText();
        initLastNameAndNameEditText();
        initMFOEditText();
        initPaymentPurposeEditText();
    }

    @Override
    protected void initRequisites(Bank bank) {
        // The saved card or account number is keyed by the bank's EDRPO, so each bank remembers
        // its own destination.
        String cardOrAccountNumber = SharedPrefHelper.getInstance().getCardOrAccountNumber(bank.getEdrpo());
        // Having a stored number means the destination is already filled in, so focus jumps
        // straight to the amount.
        if (cardOrAccountNumber != null && !cardOrAccountNumber.equals("")) {
            amountEditText.requestFocus();
        }

        // The spaced form is used only for the card field. The account field receives the raw
        // stored value.
        String cardOrAccountNumberWithSpaces = Info.addSpacesToCardNumber(cardOrAccountNumber);


        if (Bank.isBankMain(bank)) {
            destinationCardNumberEditText.setText(cardOrAccountNumberWithSpaces);
            destinationCardNumberEditText.setHint(getString(R.string.enter_card));

            findViewById(R.id.accountNumberBlock).setVisibility(View.GONE);
        } else {
            // The card field is hidden with GONE here, and nothing in this method shows it again.
            // The spinner listener makes it visible again when a main bank is chosen.
            destinationCardNumberEditText.setVisibility(View.GONE);
            destinationAccountNumberEditText.setText(cardOrAccountNumber);

            findViewById(R.id.accountNumberBlock).setVisibility(View.VISIBLE);
        }

        initSpecialBankRequisites(bank);
    }

    private void initSpecialBankRequisites(Bank bank) {
        // Compares against the last list entry, which initBanks always makes the "other bank". For
        // that entry the bank name comes from the stored favourite name instead of the entry's
        // label.
        if (bank.equals(banks.get(banks.size() - 1))) {
            bankNameEditText.setText(SharedPrefHelper.getInstance().getFavouriteOtherBankName());

            amountEditText.requestFocus();
        } else {
            bankNameEditText.setText(bank.getName());
        }
        edrpoEditText.setText(bank.getEdrpo());
        mfoEditText.setText(bank.getMfo());

        // The extra bank, identification and personal-data blocks are shown unless
        // Bank.isBankNotMainAndNotOther reports true for this bank.
        if (!Bank.isBankNotMainAndNotOther(bank)) {
            findViewById(R.id.otherBankBlock).setVisibility(View.VISIBLE);
            findViewById(R.id.otherIdentificationDataBlock).setVisibility(View.VISIBLE);
            findViewById(R.id.otherPersonalDataBlock).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.otherBankBlock).setVisibility(View.GONE);
            findViewById(R.id.otherIdentificationDataBlock).setVisibility(View.GONE);
            findViewById(R.id.otherPersonalDataBlock).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initSwapViews() {
        super.initSwapViews();

        // Swapping is wired only when the stored UAH-to-BTC flag is set. Otherwise the base class
        // disables the swap controls and initDirections never runs.
        if (SharedPrefHelper.getInstance().isUahToBtcEnabled()) {
            swapDirectionsLinearLayout.setOnClickListener(swapDirectionsListener);
            swapDirectionsImageButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_import_export_black_24dp));
            swapDirectionsImageButton.setOnClickListener(swapDirectionsListener);

            initDirections();
        } else {
            disableSwapDirectionsFunctionality();
        }
    }

    private void initDirections() {
        // Starts in selling mode (bitcoin to hryvnia) only when the last saved exchange was not a
        // purchase and the launching intent's "boolean_var" extra is false. Any other combination
        // starts in buying mode.
        if (!sharedPrefHelper.isLastExchangeTypeBuyingBTC() && !getIntent().getExtras().getBoolean("boolean_var")) {
            sourceDirection = new AnonymousDirection(NavDrawerItemType.ITEM_COIN,
                    getString(R.string.bitcoin), MyCurrency.BTC);
            destinationDirection = new AnonymousDirection(NavDrawerItemType.ITEM_CARD,
                    getString(R.string.hryvnia), fiatCurrency);
        } else {
            sourceDirection = new AnonymousDirection(NavDrawerItemType.ITEM_CARD,
                    getString(R.string.hryvnia), fiatCurrency);
            destinationDirection = new AnonymousDirection(NavDrawerItemType.ITEM_COIN,
                    getString(R.string.bitcoin), MyCurrency.BTC);
        }

        redrawDirectionGUIElements();

        // A zero or negative UTXO balance hides the empty-wallet button, because there is nothing
        // to spend.
        if (walletHelper.getUTXOBasedBalance(this).compareTo(BigDecimal.ZERO) <= 0) {
            emptyWalletBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Starts on the favourite bank, or on index 0 when no bank's EDRPO matches the stored
     * favourite.
     */
    @Override
    protected void initChosenBank() {
        int bankIndexToChoose = obtainFavouriteBankIndex();
        chosenBank = banks.get(bankIndexToChoose);
    }

    @Override
    protected void initBankSpinner() {

        super.initBankSpinner();

        // The listener fires even when the same position is reselected, so requisites, the amount
        // helper and the balance refresh on every pick.
        bankSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                chosenBank = banks.get(position);

                initRequisites(chosenBank);
                refreshAmountHelperAndError();
                drawBalance(false);

                // Brings the card field back for a main bank, because initRequisites hides it in
                // its non-main branch.
                if (Bank.isBankMain(chosenBank)) {
                    destinationCardNumberEditText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selecting the favourite index here triggers the listener above, which fills in the
        // requisites for the starting bank.
        int bankIndexToChoose = obtainFavouriteBankIndex();
        bankSpinner.setSelection(bankIndexToChoose);
    }

    private void checkAccountNumberForErrors() {
        // Spaces are stripped before counting, so the error shows only for 1–4 digits. For
        // example, "1234" is flagged, "12345" passes, and an empty field clears the error.
        if (destinationAccountNumberEditText.getText().length() != 0 &&
                destinationAccountNumberEditText.getText().toString().replace(" ", "").length() < 5) {
            destinationAccountNumberEditText.setHelper(getString(R.string.input_prompt_2));
            destinationAccountNumberEditText.setError(getString(R.string.card_number_too_short_error));
        } else {
            destinationAccountNumberEditText.setHelper(null);
            destinationAccountNumberEditText.clearError();
        }

        tryToEnableSellBuyButton();
    }

    @Override
    protected boolean areAllFieldsValid() {
        boolean allFieldsValid = true;

        // Validation stops at the first invalid field
        if (Bank.isBankMain(chosenBank)) {
            // A main bank needs only a valid card number, with spaces removed, and a valid amount.
            // Every other bank needs the account number, bank name, EDRPO, MFO, both names and the
            // amount.
            if (!ValidationHelper.validateCardNumber(
                    destinationCardNumberEditText.getText().toString().replace(" ", ""))
                    || !ValidationHelper.validateAmount(amountEditText)) {
                allFieldsValid = false;
            }
        } else if (!ValidationHelper.validateAccountNumber(destinationAccountNumberEditText)
                || !ValidationHelper.validateBankName(bankNameEditText.getText().toString())
                || !ValidationHelper.validateEDRPO(edrpoEditText.getText().toString())
                || !ValidationHelper.validateMFO(mfoEditText.getText().toString())
                || !ValidationHelper.validateLastnameAndName(lastNameEditText.getText().toString(), firstNameEditText.getText().toString())
                || !ValidationHelper.validateAmount(amountEditText)) {
            allFieldsValid = false;
        }

        return allFieldsValid;
    }

    @Override
    protected void tryToEnableSellBuyButton() {
        // Does nothing while sellBuyMenuButton is null, so the field listeners can fire before the
        // menu button exists.
        if (sellBuyMenuButton != null) {
            // When buying, only the amount field's error state is checked. The bank and recipient
            // fields play no part in that direction.
            if (isBuyingBTC()) {
                if (ValidationHelper.checkNoErrors(amountEditText)) {
                    sellBuyMenuButton.setEnabled(true);
                }
            } else {
                if (areAllFieldsValid()) {
                    sellBuyMenuButton.setEnabled(true);
                } else {
                    sellBuyMenuButton.setEnabled(false);
                }
            }
        }
    }

    @Override
    protected void sellOrBuyBTC() {
        if (isBuyingBTC()) {
            // preSavedDestinationBTCAddress may be null here. In that case buyBTC picks a fresh
            // receiving address and caches it.
            buyBTC(preSavedDestinationBTCAddress, getCurAmountInFiat());
        } else {
            String destinationCardOrAccountNumberWithoutSpaces;

            // The destination number comes from the card field for a main bank and from the
            // account field otherwise, with spaces removed either way.
            if (Bank.isBankMain(chosenBank)) {
                destinationCardOrAccountNumberWithoutSpaces =
                        destinationCardNumberEditText.getText().toString().replace(" ", "");
            } else {
                destinationCardOrAccountNumberWithoutSpaces =
                        destinationAccountNumberEditText.getText().toString().replace(" ", "");
            }
            String bankName = bankNameEditText.getText().toString();
            String bankEDRPO = edrpoEditText.getText().toString();
            String bankMFO = mfoEditText.getText().toString();
            String paymentPurpose = paymentPurposeEditText.getText().toString();

            String lastName = lastNameEditText.getText().toString();
            String firstName = firstNameEditText.getText().toString();

            sellBTC(destinationCardOrAccountNumberWithoutSpaces,
                    bankName,
                    bankEDRPO,
                    bankMFO,
                    paymentPurpose,
                    lastName,
                    firstName);
        }
    }

    protected void sellBTC(String destinationCardNumber, String bankName, String bankEDRPO, String bankMFO,
                           String paymentPurpose, String lastName, String firstName) {
        // The names and the destination number are stored before the request starts, so they are
        // remembered even if the exchange later fails.
        sharedPrefHelper.setLastnameAndNameForBanks(lastName, firstName);
        saveCardOrAccountNumber(
                destinationCardNumber,
                bankName,
                bankEDRPO,
                bankMFO
        );
        sendBTCtoUAH(
                destinationCardNumber,
                bankName,
                bankEDRPO,
                bankMFO,
                paymentPurpose,
                lastName,
                firstName
        );
    }

    protected void buyBTC(String destinationBTCAddress, BigDecimal sourceAmountInUAH) {
        // A null address gets a new exchange receiving address, which is cached. A repeated
        // purchase attempt then reuses it until showWebViewActivity clears it after a successful
        // hand-off.
        if (destinationBTCAddress == null) {
            destinationBTCAddress = walletHelper.getAddressForExchangeReceiving().toString();
            preSavedDestinationBTCAddress = destinationBTCAddress;
        }
        sendUAHtoBTC(destinationBTCAddress, sourceAmountInUAH);
    }

    private void sendUAHtoBTC(String destinationBTCAddress, BigDecimal sourceAmountInUAHBigDecimal) {
        SendUAHtoBTCExchangeQueryAsync sendUAHtoBTCExchangeQueryAsync =
                new SendUAHtoBTCExchangeQueryAsync(sourceAmountInUAHBigDecimal, destinationBTCAddress, this);
        // Runs on the thread-pool executor, so this task can run alongside other AsyncTasks
        // instead of waiting in the serial queue.
        sendUAHtoBTCExchangeQueryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void sendBTCtoUAH(String destNumberWithoutSpaces, String bankName, String bankEDRPO, String bankMFO, String paymentPurpose, String lastName, String firstName) {
        // The BTC amount is read from the form when the sale is submitted and fixed in the task
        // from then on.
        BigDecimal sourceBTCAmount = getCurAmountInBTC();

        SendBTCtoUAHExchangeQueryAsync sendBTCtoUAHexchangeQueryAsync = new SendBTCtoUAHExchangeQueryAsync(
                sourceBTCAmount, destNumberWithoutSpaces, bankName, bankEDRPO, bankMFO, paymentPurpose, lastName, firstName, this);
        sendBTCtoUAHexchangeQueryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected int obtainFavouriteBankIndex() {
        String favouriteEDRPO = SharedPrefHelper.getInstance().getFavouriteBankEDRPO();
        int count = 0;
        for (Bank curBank : banks) {
            // Returns the position of the first bank whose EDRPO equals the stored favourite. For
            // example, with EDRPOs ["1", "2", other] and favourite "2", it returns 1.
            if (curBank.getEdrpo().equals(favouriteEDRPO)) {
                return count;
            }
            count++;
        }
        // Falls back to the first bank when nothing matches, including when no favourite is
        // stored.
        return 0;
    }

    private void swapDirections() {
        Direction tempDirection = destinationDirection;
        destinationDirection = sourceDirection;
        sourceDirection = tempDirection;

        // Clearing the amount avoids carrying a value entered in one currency over into the other.
        amountEditText.setText("");

        redrawDirectionGUIElements();
        // The fee row is shown only when selling bitcoin.
        findViewById(R.id.fee_layout).setVisibility(isBuyingBTC() ? View.GONE : View.VISIBLE);

        if (isBuyingBTC()) {
            // Saving the direction lets initDirections reopen the screen in the same mode next
            // time.
            sharedPrefHelper.saveLastExchangeType(true);
            tryToEnableSellBuyButton();

            findViewById(R.id.emptyWalletTextView).setVisibility(View.GONE);
            emptyWalletBtn.setVisibility(View.GONE);

            sellBuyMenuButton.setTitle(getString(R.string.buy_btc));
        } else {
            sharedPrefHelper.saveLastExchangeType(false);

            String cardNumberWithoutSpaces = destinationCardNumberEditText.getText().toString().replace(" ", "");
            // Only a complete 16-digit card number is re-checked when switching to selling.
            // Shorter, partly typed numbers have their error cleared and go through the normal
            // button check.
            if (cardNumberWithoutSpaces.length() == 16 && !ValidationHelper.validateCardNumber(cardNumberWithoutSpaces)) {
                destinationCardNumberEditText.setHelper(getString(R.string.input_prompt_2));
                destinationCardNumberEditText.setError(getString(R.string.card_number_incorrect_error));

                sellBuyMenuButton.setEnabled(false);
            } else {
                destinationCardNumberEditText.setHelper(null);
                destinationCardNumberEditText.clearError();

                tryToEnableSellBuyButton();
            }

            findViewById(R.id.emptyWalletTextView).setVisibility(View.VISIBLE);

            // The empty-wallet button returns only when the wallet has a positive UTXO balance,
            // matching the rule in initDirections.
            if (walletHelper.getUTXOBasedBalance(this).compareTo(BigDecimal.ZERO) > 0) {
                emptyWalletBtn.setVisibility(View.VISIBLE);
            }

            sellBuyMenuButton.setTitle(getString(R.string.sell_btc));
        }

        amountEditText.setHelper(null);
        amountEditText.clearError();

        refreshAmountHelperAndError();
    }

    private void redrawDirectionGUIElements() {
        sourceDirectionView.setData(sourceDirection);
        destinationDirectionView.setData(destinationDirection);

        if (isBuyingBTC()) {
            findViewById(R.id.amount_text_padding_without_edit_text).setVisibility(View.GONE);
        } else {
            findViewById(R.id.amount_text_padding_without_edit_text).setVisibility(View.VISIBLE);
        }

        redrawBalance();
        // Fires the amount field's editor action with action code 0, so editor-action handling on
        // that field runs again after the direction changes.
        amountEditText.onEditorAction(0);
    }

    /**
     * Returns null, so this exchange supplies no processing-time warning text.
     */
    @Override
    protected String getTxTimeProcessingWarning() {
        return null;
    }

    /**
     * Prefixes every message with a fixed tag so server-side logs can be traced back to this
     * screen.
     */
    @Override
    protected void logBugToServer(String bugMessage) {
        walletAPI.logBugToServerAsync("UAHExchangeActivity.SendBTCToUAHExchangeQueryAsync==>" +
                bugMessage);
    }

//*QUERIES**************************************************************************************

    public class SendUAHtoBTCExchangeQueryAsync extends AsyncTask<Void, Void, MyHttpResponse> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute. Because it is non-cancelable,
         * the user cannot interact with the screen during the request.
         */
        private ProgressDialog dialog;
        private BigDecimal sourceUAHAmount;
        private String exchangeReceivingBitcoinAddress;
        private Context context;

        public SendUAHtoBTCExchangeQueryAsync(BigDecimal sourceUAHAmount,
                                              String exchangeReceivingBitcoinAddress, Context context) {
            this.sourceUAHAmount = sourceUAHAmount;
            this.exchangeReceivingBitcoinAddress = exchangeReceivingBitcoinAddress;
            this.context = context;
        }

        /**
         * Keeps the screen on and shows a blocking progress dialog. onPostExecute reverses both in
         * the same order.
         */
        @Override
        protected void onPreExecute() {
            Info.forbidScreenSwitchOff((Activity) context);

            dialog = new ProgressDialog(UAHExchangeActivity.this);
            dialog.setMessage(UAHExchangeActivity.this.getString(R.string.connection_to_api_in_progress_2));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected MyHttpResponse doInBackground(Void... params) {
            MyHttpResponse myHttpResponse = sendPlainBuyQuery();

            // Server doesn't know this user yet: register the user id and retry once
            String response = myHttpResponse.getResponse();
            // The comparison is exact, trailing newline included, so any other reply, such as one
            // without the newline, is not retried.
            if (response != null && response.equals("no_user\n")) {
                walletAPI.createSaveAndSendUserID();
                myHttpResponse = sendPlainBuyQuery();
            }

            return myHttpResponse;
        }

        @Override
        protected void onPostExecute(MyHttpResponse myHttpResponse) {
            dialog.dismiss();
            Info.allowScreenSwitchOff((Activity) context);

            int errorCode = myHttpResponse.getErrorCode();
            String response = myHttpResponse.getResponse();

            // A 200 status with a non-empty body hands that body to the web view. A 200 with an
            // empty body shows a purchase error, and any other status shows a connection message.
            if (errorCode == 200) {
                if (response != null && !response.equals("")) {
                    showWebViewActivity(response);
                } else {
                    Toast.makeText(UAHExchangeActivity.this,
                            R.string.error_buying_BTC, Toast.LENGTH_LONG).show();
                }
            } else {
                showConnectionErrorToast();
            }
        }

        /**
         * The buy request is sent only when the screen's fiat currency is UAH, from UAH to BTC,
         * for the current user id.
         */
        private MyHttpResponse sendPlainBuyQuery() {
            if (fiatCurrency != MyCurrency.UAH) {
                return null;
            } else {
                return walletAPI.sendBuyingQuery(sharedPrefHelper.getUserId(), sourceUAHAmount,
                        MyCurrency.UAH, MyCurrency.BTC, exchangeReceivingBitcoinAddress);
            }
        }

        /**
         * The server response is passed through as the form the web view displays, together with
         * the hryvnia amount as a string.
         */
        private void showWebViewActivity(String buyingBTCResponse) {
            Intent intent = new Intent(context, PrivatWebViewActivity.class);

            intent.putExtra("privatbank_form", buyingBTCResponse);
            intent.putExtra("UAH_amount", sourceUAHAmount.toString());
            startActivity(intent);

            // Clearing the cached address means the next purchase gets a fresh receiving address.
            // The activity then closes with an OK result.
            preSavedDestinationBTCAddress = null;
            finishActivityWithOKResult();
        }

        /**
         * Chooses between a no-internet message and a generic connection-failure message based on
         * the device's current connectivity.
         */
        private void showConnectionErrorToast() {
            if (!ConnectionChangeReceiver.isOnline(context)) {
                Toast.makeText(UAHExchangeActivity.this,
                        R.string.NO_INTERNET_ERROR_MESSAGE,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(UAHExchangeActivity.this,
                        R.string.connection_to_api_failed_2,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs the sell request off the main thread with a blocking dialog and a single retry for an
     * unknown user. It then hands the outcome to the inherited processResponse.
     */
    public class SendBTCtoUAHExchangeQueryAsync extends AsyncTask<Void, Void, MyHttpResponse> {
        private ProgressDialog dialog;
        /**
         * Starts as an empty string but is always overwritten by the constructor argument.
         */
        private String paymentPurpose = "";

        private BigDecimal btcAmount;

        private String destCardNumberWithoutSpaces;
        private String bankName;
        private String bankEDRPO;
        private String bankMFO;
        private String lastName;
        private String firstName;

        private Context context;

        public SendBTCtoUAHExchangeQueryAsync(BigDecimal btcAmount, String destCardNumberWithoutSpaces, String bankName,
                                              String bankEDRPO, String bankMFO, String paymentPurpose, String lastName, String firstName, Context context) {

            this.btcAmount = btcAmount;
            this.destCardNumberWithoutSpaces = destCardNumberWithoutSpaces;
            this.bankName = bankName;
            this.bankEDRPO = bankEDRPO;
            this.bankMFO = bankMFO;
            this.lastName = lastName;
            this.paymentPurpose = paymentPurpose;
            this.firstName = firstName;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            Info.forbidScreenSwitchOff((Activity) context);

            // The dialog is built on the passed context, which sendBTCtoUAH always supplies as
            // this activity.
            dialog = new ProgressDialog(context);
            dialog.setMessage(UAHExchangeActivity.this.getString(R.string.connection_to_api_in_progress_2));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected MyHttpResponse doInBackground(Void... params) {
            MyHttpResponse myHttpResponse = sendPlainUAHExchangeQuery();

            // Server doesn't know this user yet: register the user id and retry once
            String response = myHttpResponse.getResponse();
            // Same single retry as the buy task: register the user id, then resend the sell query
            // once.
            if (response != null && response.equals("no_user\n")) {
                walletAPI.createSaveAndSendUserID();
                myHttpResponse = sendPlainUAHExchangeQuery();
            }

            return myHttpResponse;
        }

        @Override
        protected void onPostExecute(MyHttpResponse myHttpResponse) {
            dialog.dismiss();
            Info.allowScreenSwitchOff((Activity) context);

            int errorCode = myHttpResponse.getErrorCode();
            String response = myHttpResponse.getResponse();

            // Interpreting the status and body is left to processResponse, which also receives the
            // destination number and this activity.
            UAHExchangeActivity.this.processResponse(errorCode, response, destCardNumberWithoutSpaces, UAHExchangeActivity.this);
        }


        protected MyHttpResponse sendPlainUAHExchangeQuery() {
            MyHttpResponse myHttpResponse;

            // When the EDRPO matches the bank constant on Bank, only the card number is sent. Any
            // other EDRPO also sends the bank and recipient details in a UAHOtherBankDetails.
            if (bankEDRPO.equals(Bank.PRIVAT_EDRPO)) {
                MyLogging.getInstance().logD(this, "sendPlainUAHExchangeQuery().using Privat.");

                myHttpResponse = walletAPI.sendSellingQuery(
                        sharedPrefHelper.getUserId(),
                        btcAmount,
                        destCardNumberWithoutSpaces,
                        MyCurrency.BTC,
                        fiatCurrency,
                        null,
                        null);
            } else {
                MyLogging.getInstance().logD(this, "sendPlainUAHExchangeQuery().using other bank..");

                myHttpResponse = walletAPI.sendSellingQuery(
                        sharedPrefHelper.getUserId(),
                        btcAmount,
                        destCardNumberWithoutSpaces,
                        MyCurrency.BTC,
                        fiatCurrency,
                        new UAHOtherBankDetails(bankName, bankEDRPO, bankMFO, paymentPurpose, lastName, firstName),
                        null);
            }

            // The response text is logged only when a response object came back.
            if (myHttpResponse != null) {
                MyLogging.getInstance().logD(this, "sendPlainUAHExchangeQuery().response text==>"
                        + myHttpResponse.getResponse());
            }
            return myHttpResponse;
        }
    }

    private void saveCardOrAccountNumber(String destinationCardNumber, String bankName, String bankEDRPO, String bankMFO) {
        SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getInstance();
        // The number is stored under the EDRPO that was submitted, which initRequisites later uses
        // for lookup.
        sharedPrefHelper.setCardOrAccountNumber(bankEDRPO, destinationCardNumber);

        // The "other bank" is always the last list entry, and the chosen bank is matched to it by
        // name.
        Bank otherBank = banks.get(banks.size() - 1);
        String otherBankName = otherBank.getName();
        // For the "other bank", the typed name, EDRPO and MFO become the favourite custom bank
        // that initBanks and initSpecialBankRequisites restore. For any other bank, only its EDRPO
        // is stored as the favourite used by obtainFavouriteBankIndex.
        if (chosenBank.getName().equals(otherBankName)) {
            sharedPrefHelper.setFavouriteOtherBankName(bankName);
            sharedPrefHelper.setFavouriteOtherBankEDRPO(bankEDRPO);
            sharedPrefHelper.setFavouriteOtherBankMFO(bankMFO);
        } else {
            sharedPrefHelper.setFavouriteBankEDRPO(bankEDRPO);
        }
    }
}
