/*
 * Shrinks a single-line text until it fits the view's width minus padding. It runs again after
 * every layout and every text change, lowering the size 1px at a time and stopping at 8sp.
 */
package jp.co.calvadex.datalinepro.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 1 行に収まるように文字サイズを縮める TextView
 */
public class FontFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 8f;

    public FontFitTextView(Context context) {
        super(context);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText(right - left);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Before the first layout getWidth() is 0, so fitText returns at once and the onLayout
        // pass does the fitting.
        fitText(getWidth());
    }

    private void fitText(int viewWidth) {
        int available = viewWidth - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        String text = getText().toString();
        // Trial sizes are set on a copy, so the view's own paint is untouched while measuring.
        Paint paint = new Paint(getPaint());
        float size = getTextSize();
        // 8sp in pixels, e.g. 16px at scaledDensity 2.
        float min = MIN_TEXT_SIZE * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(size);
        // Example: 40px text measuring 130px with 100px available drops to 39, 38 and so on until
        // it measures within 100px or reaches the floor.
        while (size > min && paint.measureText(text) > available) {
            size -= 1f;
            paint.setTextSize(size);
        }
        // setTextSize requests layout again, so skipping it when the size is unchanged stops
        // onLayout and fitText from calling each other without end.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
