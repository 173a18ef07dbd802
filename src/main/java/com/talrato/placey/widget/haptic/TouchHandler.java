package com.talrato.placey.widget.haptic;

import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handling for the haptic views: on press the view gets haptic feedback and the press
 * animation; on release the release animation runs and, when the finger lifted inside the view,
 * the click listener is called. Subclasses change the animations.
 */
public class TouchHandler {

    protected final View view;
    private View.OnClickListener clickListener;
    private boolean pressed;

    public TouchHandler(View view) {
        this.view = view;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /** Returns true when the event was taken (a click listener is set). */
    public boolean handleTouch(MotionEvent event) {
        if (clickListener == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                animatePress(view, view.getWidth(), view.getHeight(), null);
                return true;
            case MotionEvent.ACTION_UP:
                if (!pressed) return true;
                pressed = false;
                final boolean inside = new Rect(0, 0, view.getWidth(), view.getHeight())
                        .contains((int) event.getX(), (int) event.getY());
                animateRelease(view, view.getWidth(), view.getHeight(), null);
                if (inside) clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (pressed) animateRelease(view, view.getWidth(), view.getHeight(), null);
                pressed = false;
                return true;
            default:
                return true;
        }
    }

    /** Shrinks the view a little while it is held. */
    public void animatePress(View v, int origW, int origH, Runnable endCallback) {
        v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction(endCallback).start();
    }

    public void animateRelease(View v, int origW, int origH, Runnable endCallback) {
        v.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction(endCallback).start();
    }
}
