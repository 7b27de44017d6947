/*
 * Formats an EditText's content as a card number. On each change, afterTextChanged removes spaces,
 * keeps the first 16 characters and puts a space after every group of four. The other two
 * callbacks are empty.
 */
package calvalix.wallet.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.rey.material.widget.EditText;

public class FourDigitCardFormatWatcher implements TextWatcher {
    private EditText editText;

    /**
     * @param editText edittext to format
     */
    public FourDigitCardFormatWatcher(EditText editText) {
        this.editText = editText;
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Detaches itself so the clear and append below do not call afterTextChanged again
        // recursively; it is re-added at the end.
        editText.removeTextChangedListener(this);

        String initialString = editable.toString();

        String s = editable.toString().replace(" ", "");
        // Only spaces are removed, so other characters count toward the 16; for example
        // "1234567812345678999" becomes "1234 5678 1234 5678".
        s = insertSpaces(s.substring(0, Math.min(16, s.length())), 4);

        // The text is rewritten only when the formatted form differs.
        if(!initialString.equals(s)){
            editable.clear();
            editable.append(s);
        }

        editText.addTextChangedListener(this);
    }

    /* Inserts a space character in cardNumber after every portionSize characters */
    private static String insertSpaces(String cardNumber, int portionSize) {
        // A piece of exactly portionSize characters gets no trailing space, so "12345" becomes
        // "1234 5" and "1234" stays "1234".
        if (cardNumber.length() > portionSize) {
            String outString = cardNumber.substring(0, portionSize) + " ";         //write one portion and a space
            outString += insertSpaces(cardNumber.substring(portionSize, cardNumber.length()), portionSize); // recursively write the rest
            return outString;
        } else
            return cardNumber;
    }
}
