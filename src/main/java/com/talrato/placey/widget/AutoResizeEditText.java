/*
 * Fits the text to the width. fitText tries sizes from the largest down, 1 px at a time, and keeps
 * the first at which every line fits. It reruns when the text, the width or the set size changes.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit text whose text size shrinks (down to 8 sp) until its widest line fits the available
 * width, and grows back up to the size it was given.
 */
public class AutoResizeEditText extends AppCompatEditText {
    private static final float MIN_TEXT_SIZE_SP = 8f;
    /**
     * The upper bound in px. Only setTextSize and the constructor change it, never a fitted size.
     */
    private float maxTextSize;

    public AutoResizeEditText(Context context) {
        this(context, null);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) fitText();
    }

    private void fitText() {
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Returns when there is no width yet, or before the constructor has read maxTextSize.
        if (available <= 0 || maxTextSize <= 0) return;
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        String text = String.valueOf(getText());
        while (size > min) {
            paint.setTextSize(size);
            float widest = 0;
            for (String line : text.split("\n")) widest = Math.max(widest, paint.measureText(line));
            if (widest <= available) break;
            size -= 1f;
        }
        // Calling super skips the override, which would record the fitted size as the new maximum.
        // E.g. max 40 px, min 16 px: lines that never fit end at 16.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, min));
    }
}
