/*
 * FrameLayout that sends touches, while enabled, to a replaceable TouchHandler and uses default
 * frame handling only when the handler declines them; click listeners are stored in the current
 * handler.
 */
package com.talrato.placey.widget.haptic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class HapticFrameLayout extends FrameLayout {
    private TouchHandler touchHandler = new TouchHandler(this);

    public HapticFrameLayout(Context context) {
        this(context, null);
    }

    public HapticFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HapticFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!isEnabled()) return super.onTouchEvent(motionEvent);
        if (touchHandler.handleTouch(motionEvent)) return true;
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Replaces the handler outright; a listener given to the previous handler is not copied over,
     * so call this before setOnClickListener.
     */
    public void setCustomTouchHandler(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        touchHandler.setClickListener(l);
    }
}
