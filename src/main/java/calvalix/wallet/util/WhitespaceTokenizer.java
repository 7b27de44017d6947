/*
 * The token is the run of non-whitespace characters around the cursor, and a chosen completion
 * gets one space after it.
 */
package calvalix.wallet.util;

import android.widget.MultiAutoCompleteTextView;

/** Splits text at whitespace, so an autocomplete field completes the word being typed. */
public class WhitespaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        // Walks left to the character just after the previous whitespace: in "pay 1Ab" with the
        // cursor at 7, it returns 4.
        while (cursor > 0 && !Character.isWhitespace(text.charAt(cursor - 1))) {
            cursor--;
        }
        return cursor;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        while (cursor < text.length() && !Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
        return cursor;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        // Always adds a space, even when the text already ends with one.
        return text + " ";
    }
}
