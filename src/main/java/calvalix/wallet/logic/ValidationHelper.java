/*
 * Static checks for payment form input: card numbers by length and the Stripe Card number check,
 * text fields by emptiness and their shown error, and an eight-digit code by a weighted mod-11
 * check digit. Each method stands alone and shares no state, and the singleton instance holds
 * nothing the static methods use.
 */
package calvalix.wallet.logic;

import com.rey.material.widget.EditText;
import com.stripe.android.model.Card;

import calvalix.wallet.logic.models.Bank;

public class ValidationHelper {
    private static ValidationHelper ourInstance = new ValidationHelper();

    public static ValidationHelper getInstance() {
        return ourInstance;
    }

    private ValidationHelper() {
    }

    public static boolean validateCardNumber(String cardNumberWithoutSpaces) {
        boolean isValid = false;
        // Only 16-character input reaches the card check; shorter or longer numbers return false
        // without it. The expiry and CVC given to Card are fixed and are not what validateNumber
        // tests.
        if (cardNumberWithoutSpaces.length() == 16) {
            Card card = new Card(cardNumberWithoutSpaces, 12, 2013, "123");
            if (card.validateNumber()) {
                isValid = true;
            }
        }
        return isValid;
    }

    public static boolean validateAccountNumber(EditText destinationAccountNumberEditText) {
        return destinationAccountNumberEditText.getText().length() != 0
                && destinationAccountNumberEditText.getError() == null;
    }

    public static boolean validateBankName(String bankName) {
        return !bankName.isEmpty();
    }

    /**
     * The eighth digit must equal the weighted sum of the first seven mod 11. For example,
     * "12345678": 1*1+2*2+...+7*7 = 140, 140 % 11 = 8, so it is valid. A remainder of 10 takes a
     * second pass with the weights raised by 2, where 10 again stands for 0. Non-digit input
     * throws NumberFormatException.
     */
    public static boolean validateEDRPO(String edrpo) {
        boolean isValid = false;
        if (edrpo.length() == 8) {
            int[] edrpoDigits = new int[8];
            int edrpoCode = Integer.parseInt(edrpo);
            int sum = 0;
            int checksum = 10;

            int[] coefficients;
            // Codes from 30000000 to 60000000 inclusive start the weights at 7, so the first digit
            // is weighted 7 and the next six 1 to 6.
            if (edrpoCode >= 30000000 && edrpoCode <= 60000000) {
                coefficients = new int[]{7, 1, 2, 3, 4, 5, 6};
            } else {
                coefficients = new int[]{1, 2, 3, 4, 5, 6, 7};
            }

            boolean weightsRaised = false;
            // Runs at most twice: a remainder below 10 ends the first pass, and once the weights
            // are raised the weightsRaised flag makes the second pass stop whatever its remainder.
            while (checksum == 10) {
                for (int i = 0; i < edrpo.length(); i++) {
                    String curDigitString = edrpo.substring(i, i+1);
                    edrpoDigits[i] = Integer.parseInt(curDigitString);
                }

                // each pass computes the weighted sum with the current coefficients
                sum = 0;
                int i;
                for (i = 0; i < 7; i++) {
                    sum += edrpoDigits[i] * coefficients[i];
                }
                checksum = sum % 11;
                if (checksum < 10 || weightsRaised) {
                    // The % 10 matters only on the second pass, where a remainder of 10 is
                    // compared as 0.
                    if (checksum % 10 == edrpoDigits[7]) {
                        isValid = true;
                    }
                    break;
                }

                for (i = 0; i < 7; i++) {
                    coefficients[i]+=2;
                }
                weightsRaised = true;
            }
        }

        return isValid;
    }

    public static boolean validateMFO(String mfoText) {
        // Only the length is checked; any six characters pass.
        return mfoText.length() == 6;
    }

    public static boolean validateLastnameAndName(String lastname, String name) {
        return lastname.length() != 0 && name.length() != 0;
    }

    public static boolean validateAmount(EditText amountEditText) {
        String amountString = amountEditText.getText().toString();
        // Only the exact text "0" is rejected as zero; text such as "0.00" passes here.
        return amountEditText.getError() == null && amountString.length() != 0 && !amountString.equals("0")
                && amountEditText.getError() == null;
    }

    public static boolean checkNoErrors(EditText editText) {
        CharSequence error = editText.getError();
        // An error text of zero or one character counts as no error.
        return error == null || error.length() < 2;
    }

    public static boolean validateFullName(EditText fullNameEditText, Bank chosenBank) {
        // When the bank does not require a full name the field is ignored; otherwise it needs at
        // least two characters.
        return !Bank.isBankRequiresFullName(chosenBank) || fullNameEditText.getText().toString().length() > 1;
    }
}
