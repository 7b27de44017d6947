/*
 * Shrinks the text size so the current text fits across the width the parent offers, using a
 * binary search over pixel sizes between 10 and maxTextSize. onMeasure passes the width from the
 * measure spec to refitText, which applies the result through the superclass setter, because this
 * class's own setTextSize overloads do nothing. onTextChanged puts the size back to the ceiling,
 * so each new text is searched again from the full size. setMaxTextSize changes that ceiling.
 */
package calvalix.wallet.ui;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * A text view that autoresizes itself
 */
public class FontFitTextView extends TextView {

    /**
     * Scratch copy of the view's paint, used only to measure candidate sizes so the paint that
     * draws the text is not touched during the search.
     */
    private Paint mTestPaint;
    /**
     * Upper bound of the search, in pixels; it starts as getTextSize(), which returns pixels.
     */
    private float maxTextSize;

    public FontFitTextView(Context context) {
        super(context);
        initialise();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    private void initialise() {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
        maxTextSize = this.getTextSize();
    }

    /**
     * Re size the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void refitText(String text, int textWidth) {
        if (textWidth > 0) {
            int availableWidth = textWidth - this.getPaddingLeft()
                    - this.getPaddingRight();

            float trySize = maxTextSize;
            // Lower bound in pixels; if the text is too wide even near 10 px, or maxTextSize is at
            // most 10.5 so the loop never runs, the applied size is 10.
            float minSize = 10;

            // Re-copied on each refit so typeface and other paint settings match the view's
            // current paint.
            mTestPaint.set(this.getPaint());

            // Example with maxTextSize 40: it tries 25, then 32.5 or 17.5, and so on, stopping
            // once the bounds are within 0.5 px; minSize is then the largest tried size that fit,
            // or 10.
            while ((trySize - minSize) > 0.5f) {
                float middleSize = (trySize + minSize) / 2;
                mTestPaint.setTextSize(middleSize);
                // A width exactly equal to the available width counts as too big.
                if (mTestPaint.measureText(text) >= availableWidth) {
                    trySize = middleSize; // too big
                } else {
                    minSize = middleSize; // too small
                }
            }

            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
        }
    }

    /**
     * The spec size is used whatever the spec mode is, and the final width is the smaller of the
     * measured width and that size; the height comes from the measure done before the refit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();
        refitText(this.getText().toString(), parentWidth);

        this.setMeasuredDimension(parentWidth > getMeasuredWidth() ? getMeasuredWidth() : parentWidth, height);
    }

    /**
     * Calls are ignored; setMaxTextSize is the way to change the size.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    public void setTextSize(float size) {
        //do not use this method
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void setTextSize(int unit, float size) {
        //do not use this method
    }

    /**
     * On API levels 12 to 15 a U+2060 character is appended; in every case the concatenation turns
     * text into a plain String, and a null text becomes "null".
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        String fixString = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            fixString = "\u2060";
        }
        super.setText(text + fixString, type);
    }

    /**
     * Resets to the ceiling so the next refit starts from full size.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
    }

    /**
     * The value is in pixels and is applied at once, before any refit.
     */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }
}
