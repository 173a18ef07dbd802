/*
 * Draws its text twice per frame, first as an outline in the stroke colour and width from the stv
 * attributes, then filled in the normal text colour on top. fillColor mirrors the colour set
 * through the public setTextColor, while onDraw switches colours through super.setTextColor so
 * that field keeps the fill colour. A wrap-content width is widened by 4 dp after sizing.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;

/**
 * A text view that has outline.
 */

public class StrokedTextView extends AppCompatTextView {

    private float strokeWidth;
    private int fillColor;
    private int strokeColor;

    public StrokedTextView(Context context) {
        this(context, null);
    }

    public StrokedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokedTextView);
        // The stroke width defaults to 0 and the stroke colour to opaque
        // white.
        strokeWidth = a.getDimension(R.styleable.StrokedTextView_stv_b_strokeWidth, 0.0F);
        strokeColor = a.getColor(R.styleable.StrokedTextView_stv_a_strokeColor, 0xFFFFFFFF);
        a.recycle();
        // Taken after super has applied any text colour from the XML, so the fill pass starts with
        // that colour.
        fillColor = getTextColors().getDefaultColor();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint p = getPaint(); // getPaint() exists in TextView
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        super.setTextColor(strokeColor); // super call keeps fillColor untouched
        super.onDraw(canvas);

        p.setStyle(Paint.Style.FILL);
        // Style and width are restored for the fill pass, leaving the shared paint in fill style
        // after each draw.
        p.setStrokeWidth(0);
        super.setTextColor(fillColor);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Setting an explicit width means this branch runs once: on any later size change lp.width
        // is no longer WRAP_CONTENT, so no further widening happens.
        if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.width = w + DisplayUtils.dpToPx(4.f);
            setLayoutParams(lp);
        }
    }

    /**
     * Overriding setTextColor to properly set fillColor.
     */
    @Override
    public void setTextColor(int color) {
        fillColor = color;
        super.setTextColor(color);
    }

}
