/*
 * Draws its image, then an optional rectangular stroke border over it. Corner clipping happens
 * only when applyRoundedCorners is called, through RoundedCornerHelper.
 */
package com.talrato.placey.widget.rounded;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talrato.placey.widget.AppImageView;

/** An image view clipped to rounded corners (used by layouts, showroom items, cover bars). */
public class RoundedImageView extends AppImageView implements RoundedCornerView {
    /**
     * The border colour starts as white (set in the constructor) and changes only through
     * setBorderColor.
     */
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float borderWidth;
    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    /** A border of this width (px) drawn round the image; 0 for none. */
    public float getBorderWidth() { return borderWidth; }

    public void setBorderWidth(float width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public int getBorderColor() { return borderPaint.getColor(); }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (borderWidth > 0) {
            // The stroke is centred on the rectangle's edge, so it is inset by half its width to
            // keep the whole border inside the view; a 4 px border gives a rectangle from 2 to
            // width-2. When corners are clipped, the border's corners are cut by the same outline.
            float half = borderWidth / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
        }
    }

    @Override
    public void applyRoundedCorners(View view, int cornerRadius) {
        RoundedCornerHelper.apply(this, view, cornerRadius);
    }
}
