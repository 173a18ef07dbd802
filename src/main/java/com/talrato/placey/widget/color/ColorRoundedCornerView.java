/*
 * Draws a rounded rectangle filling the view, either with a dp corner radius or, for
 * TYPE_ROUNDED_RECT_STROKE, as an inset pill. Both colour setters fold the stored alpha into the
 * colour, and every setter posts a redraw, so they can be called from any thread.
 */
package com.talrato.placey.widget.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.talrato.placey.util.DisplayUtils;

public class ColorRoundedCornerView extends View {
    public static final int TYPE_ROUNDED_RECT = 0x1001;
    /**
     * Any type other than TYPE_ROUNDED_RECT_STROKE draws the plain rounded rectangle.
     */
    public static final int TYPE_ROUNDED_RECT_STROKE = 0x1002;

    private Paint paint;
    private int strokeWidth;

    /**
     * Applied by both setColor forms; 178 is 0xB2, about 70% opacity. The initial color stays
     * fully opaque until a setColor call.
     */
    private int alpha = 178;
    private int color = 0xFF6A9EFF;
    private Paint.Style style = Paint.Style.FILL_AND_STROKE;
    /**
     * Given in dp and converted to pixels on each draw.
     */
    private int radius = 8;
    private int type = TYPE_ROUNDED_RECT;

    public ColorRoundedCornerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        strokeWidth = DisplayUtils.dpToPx(1f);
        paint = new Paint();
        paint.setColor(color);

        new Path();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int W = getWidth();
        final int H = getHeight();

        paint.reset();
        paint.setAntiAlias(true);

        paint.setColor(color);
        paint.setStyle(style);
        if (type == TYPE_ROUNDED_RECT_STROKE) {
            // pill shape inset by half the stroke width
            int radius = H / 2;
            paint.setStrokeWidth(strokeWidth);
            // Integer half, so a 3px stroke gives an inset of 1.
            int offsetWidth = strokeWidth / 2;
            canvas.drawRoundRect(offsetWidth, offsetWidth, W - offsetWidth, H - offsetWidth, DisplayUtils.dpToPx(radius),
                    DisplayUtils.dpToPx(radius), paint);
        }
        else {
            canvas.drawRoundRect(0, 0, W, H, DisplayUtils.dpToPx(radius), DisplayUtils.dpToPx(radius), paint);
        }
    }

    public void setColor(int color) {
        // Keeps the last stored alpha and drops the argument's own. For example, 0xFF6A9EFF with
        // alpha 178 becomes 0xB26A9EFF.
        this.color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        postInvalidate();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        postInvalidate();
    }

    public void setStyle(Paint.Style style) {
        this.style = style;
        postInvalidate();
    }

    public void setType(int type) {
        this.type = type;
        postInvalidate();
    }

    /**
     * Also replaces the stored alpha, so later one-argument setColor calls keep it.
     */
    public void setColor(int alpha, int color) {
        this.alpha = alpha;
        this.color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        postInvalidate();
    }

    public ColorRoundedCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorRoundedCornerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
