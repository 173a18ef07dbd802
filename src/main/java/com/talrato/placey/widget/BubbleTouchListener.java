package com.talrato.placey.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener giving a view a "bubble" press: the view shrinks a
 * little while pressed and springs back on release; a release inside the view is a click, unless
 * the scrolling parent given moved meanwhile (the touch was a scroll).
 */
public class BubbleTouchListener implements View.OnTouchListener {
    public interface Callback {
        void onClick();
    }

    static final float PRESSED_SCALE = 0.95f;

    private final View scrollParent;
    private final Callback callback;
    private int downScrollX;
    private int downScrollY;

    public BubbleTouchListener(View scrollParent, Callback callback) {
        this.scrollParent = scrollParent;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downScrollX = scrollParent.getScrollX();
                downScrollY = scrollParent.getScrollY();
                view.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(100).start();
                return true;
            case MotionEvent.ACTION_UP:
                release(view);
                Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
                boolean scrolled = scrollParent.getScrollX() != downScrollX || scrollParent.getScrollY() != downScrollY;
                if (!scrolled && bounds.contains((int) event.getX(), (int) event.getY())) {
                    callback.onClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                release(view);
                return true;
            default:
                return true;
        }
    }

    private static void release(View view) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
    }
}
