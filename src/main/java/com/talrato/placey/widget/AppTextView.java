/*
 * TextView that reports presses on its compound drawables and runs clicks through ClickLock.
 * setCompoundDrawables keeps the drawables. On ACTION_DOWN, onTouchEvent tests the touch point
 * against each drawable's bounds in the order bottom, top, left, right, and passes hits to the
 * DrawableClickListener.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.talrato.app.base.ClickLock;
import com.talrato.placey.widget.AppTextView.DrawableClickListener.DrawablePosition;

public class AppTextView extends AppCompatTextView {
    /**
     * Position of the last ACTION_DOWN in view pixels.
     */
    private int touchX, touchY;
    private Drawable bottomDrawable;
    private Drawable topDrawable;
    private Drawable leftDrawable;
    private Drawable rightDrawable;
    private DrawableClickListener clickListener;

    public AppTextView(Context context) {
        super(context);
    }

    public AppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void finalize() throws Throwable {
        rightDrawable = null;
        bottomDrawable = null;
        leftDrawable = null;
        topDrawable = null;
        super.finalize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is tested; other actions go straight to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            // Top and bottom hits notify the listener, but the event still goes to the default
            // handling.
            if (bottomDrawable != null && bottomDrawable.getBounds().contains(touchX, touchY)) {
                if (clickListener != null) {
                    clickListener.onDrawableClick(DrawablePosition.BOTTOM);
                }
                return super.onTouchEvent(event);
            }

            if (topDrawable != null && topDrawable.getBounds().contains(touchX, touchY)) {
                if (clickListener != null) {
                    clickListener.onDrawableClick(DrawablePosition.TOP);
                }
                return super.onTouchEvent(event);
            }

            if (leftDrawable != null) {
                Rect r = leftDrawable.getBounds();
                // 13 dp rounded to pixels; for example, density 2.0 gives 26.
                int fuzz = (int) (13 * getResources().getDisplayMetrics().density + 0.5);
                int x = touchX;
                int y = touchY;
                // retry with the touch point moved up-left by a density-scaled margin
                if (!r.contains(touchX, touchY)) {
                    x = touchX - fuzz;
                    y = touchY - fuzz;
                    // Each shifted value falls back to the raw one if it is not positive, and then
                    // y takes the smaller of the two. For example, touch (30, 60) with fuzz 26
                    // gives (4, 34), so y becomes 4.
                    x = (x > 0 ? x : touchX);
                    y = (y > 0 ? y : touchY);
                    y = (x < y ? x : y);
                }

                // A left hit is consumed only when a listener is set: the event becomes
                // ACTION_CANCEL and false is returned. Without a listener, the right check and the
                // default handling still run.
                if (r.contains(x, y)) {
                    if (clickListener != null) {
                        clickListener.onDrawableClick(DrawablePosition.LEFT);
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                }
            }

            if (rightDrawable != null) {
                Rect r = rightDrawable.getBounds();

                // Uses a fixed 13 px, not scaled by density, and x becomes a distance from the
                // right edge. For example, width 300 and touch (280, 40) give x 7 and y 27; a
                // non-positive x gets 13 added back.
                int x = touchX + 13;
                int y = touchY - 13;
                x = getWidth() - x;
                x = (x > 0 ? x : x + 13);
                y = (y > 0 ? y : touchY);

                if (r.contains(x, y)) {
                    if (clickListener != null) {
                        clickListener.onDrawableClick(DrawablePosition.RIGHT);
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only drawables passed through this method are tracked.
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        this.leftDrawable = left;

        this.rightDrawable = right;

        this.topDrawable = top;

        this.bottomDrawable = bottom;

        super.setCompoundDrawables(left, top, right, bottom);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        // Clicks run through ClickLock.tryLock and always report this view.
        super.setOnClickListener(v -> {
            if (l != null) {
                ClickLock.tryLock(() -> l.onClick(AppTextView.this));
            }
        });
    }

    /**
     * A hit is reported on press, not on release.
     */
    public interface DrawableClickListener {
        enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}

        void onDrawableClick(DrawablePosition target);
    }
}
