// Stand-in for the Material library's EditText (com.rey.material), which no registry here serves:
// a text field with the members the app calls. Under the text it shows the helper text in grey
// or, while an error is set, the error in red, line breaks kept; the field grows to make room.
// Its words are separated by whitespace, so an adapter suggests completions for the word typed.
package com.rey.material.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

public class EditText extends MultiAutoCompleteTextView {
    private CharSequence error;
    private CharSequence helper;
    private final TextPaint supportPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Layout supportLayout;

    public EditText(Context context) {
        super(context);
        init();
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        supportPaint.setTextSize(getTextSize() * 0.8f);
        setTokenizer(new WhitespaceTokenizer());
    }

    @Override
    public void setError(CharSequence error) {
        this.error = error;
        requestLayout();
        invalidate();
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
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence shown = error != null ? error : helper;
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        supportLayout = shown == null || shown.length() == 0 || width <= 0 ? null
                : new StaticLayout(shown, supportPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // The text keeps its place above the helper or error, which the field makes room for.
    @Override
    public int getCompoundPaddingBottom() {
        return super.getCompoundPaddingBottom() + (supportLayout == null ? 0 : supportLayout.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (supportLayout == null) {
            return;
        }
        supportPaint.setColor(error != null ? 0xFFD32F2F : 0xFF757575);
        canvas.save();
        canvas.translate(getScrollX() + getPaddingLeft(),
                getScrollY() + getHeight() - getPaddingBottom() - supportLayout.getHeight());
        supportLayout.draw(canvas);
        canvas.restore();
    }

    private static class WhitespaceTokenizer implements Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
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
            return text + " ";
        }
    }
}
