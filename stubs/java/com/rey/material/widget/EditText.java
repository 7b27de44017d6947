// Stand-in for the Material library's EditText (com.rey.material), which no registry here serves:
// a plain text field with the members the app calls. The error and the helper text are kept in
// fields, without popups, and the error stays until it is cleared.
package com.rey.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class EditText extends MultiAutoCompleteTextView {
    private CharSequence error;
    private CharSequence helper;

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setError(CharSequence error) {
        this.error = error;
    }

    @Override
    public CharSequence getError() {
        return error;
    }

    public void clearError() {
        setError(null);
    }

    public void setHelper(CharSequence helper) {
        this.helper = helper;
    }
}
