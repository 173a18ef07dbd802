/*
 * Image button whose touches, while enabled, go to a TouchHandler first, falling back to normal
 * button handling only when the handler does not consume the event; click listeners are kept by
 * the handler instead of the view.
 */
package com.talrato.placey.widget.haptic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talrato.placey.widget.AppImageButton;

public class HapticButton extends AppImageButton {
    private TouchHandler touchHandler = new TouchHandler(this);

    public HapticButton(Context context) {
        this(context, null);
    }

    public HapticButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HapticButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!isEnabled()) return super.onTouchEvent(motionEvent);
        if (touchHandler.handleTouch(motionEvent)) return true;
        return super.onTouchEvent(motionEvent);
    }

    /**
     * The listener goes to the TouchHandler, not to the view's own click handling.
     */
    @Override public void setOnClickListener(View.OnClickListener l) {
        touchHandler.setClickListener(l);
    }
}
