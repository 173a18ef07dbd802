/*
 * Draws an anti-aliased circle in a settable colour, filled by default or outlined when the style
 * is STROKE. Setters store the value and schedule a redraw from any thread.
 */
package com.talrato.placey.widget.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.talrato.placey.util.DisplayUtils;

public class ColorCircleView extends View {
    private Paint paint;
    private int color = 0xFF6A9EFF;
    private Paint.Style style = Paint.Style.FILL_AND_STROKE;

    public ColorCircleView(Context context) {
        super(context);
        initPaint();
    }

    public ColorCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ColorCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(color);
    }

    public int getColor() {
        return color;
    }

    public Rect getGlobalRect() {
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int W = getWidth();
        final int H = getHeight();

        // Reset on every draw so a style change never keeps a stale stroke width. FILL_AND_STROKE
        // then uses the default hairline stroke.
        paint.reset();
        paint.setAntiAlias(true);

        paint.setColor(color);
        paint.setStyle(style);
        if (style == Paint.Style.STROKE) {
            paint.setStrokeWidth(DisplayUtils.dpToPx(1f));
        }
        // The radius comes from the width alone, less 1dp so the edge is not clipped. For example,
        // W = 96 at 3x density gives radius 45, centred at (48, H/2).
        canvas.drawCircle(W / 2, H / 2, W / 2 - DisplayUtils.dpToPx(1f), paint);
    }

    public void setColor(int color) {
        this.color = color;
        postInvalidate();
    }

    public void setStyle(Paint.Style style) {
        this.style = style;
        postInvalidate();
    }
}
