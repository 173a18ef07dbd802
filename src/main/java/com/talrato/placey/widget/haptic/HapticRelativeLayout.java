/*
 * RelativeLayout that routes touch events to a TouchHandler while enabled, returning true whenever
 * the handler consumes one and otherwise using standard RelativeLayout handling.
 */
package com.talrato.placey.widget.haptic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class HapticRelativeLayout extends RelativeLayout {
    private TouchHandler touchHandler = new TouchHandler(this);

    public HapticRelativeLayout(Context context) {
        this(context, null);
    }

    public HapticRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HapticRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override public boolean onTouchEvent(MotionEvent motionEvent) {
        // Disabled views bypass the handler, leaving the event to RelativeLayout's default
        // handling.
        if (!isEnabled ()) return super.onTouchEvent(motionEvent);
        if (touchHandler.handleTouch(motionEvent)) return true;
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener lives in the handler rather than on the view itself.
        touchHandler.setClickListener(l);
    }
}
