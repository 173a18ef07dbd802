/*
 * Draws a white stroked arc clockwise from the top of the view, sweeping as many degrees as the
 * current progress; setProgress clamps the value and asks for a redraw, and onDraw rebuilds the
 * arc's bounds from the view size on every draw.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A circular progress indicator: an arc of progress/360 of the circle. */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp in pixels; for example, 8 px at density 2.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xffffffff);
    }

    /** Progress in degrees, 0..360. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(360, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        // The bounds are inset by half the stroke because the stroke is centred on the oval's
        // edge, so the arc stays inside the view.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A start of -90 is twelve o'clock, so a progress of 90 draws a quarter circle ending at
        // three o'clock.
        canvas.drawArc(bounds, -90, progress, false, paint);
    }
}
