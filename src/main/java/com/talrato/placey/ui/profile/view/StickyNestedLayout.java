/*
 * A scroll container that can refuse touch scrolling, tracks whether a finger is down and whether
 * the content is moving, and reports after every scroll change whether it is at the bottom. Touch
 * events set and clear the two public flags, while onScrollChanged refreshes mScrolling and calls
 * the listener. The canScroll switch gates both touch entry points. setCanAnimateScroll also
 * passes its value to NestedScrollView's own smooth-scrolling switch.
 */
package com.talrato.placey.ui.profile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * The profile page's scrolling container: scrolling can be switched
 * off while a bubble is dragged, and a listener hears whether the bottom is reached.
 */
public class StickyNestedLayout extends NestedScrollView {

    public interface OnScrollListener {
        void onScroll(boolean isBottom);
    }

    /** True while a finger drags the content. */
    public boolean mDragging;
    /** True while the content moves (dragged or flung). */
    public boolean mScrolling;

    private boolean canScroll = true;
    private boolean canAnimateScroll = true;
    private OnScrollListener onScrollListener;

    public StickyNestedLayout(Context context) {
        super(context);
    }

    public StickyNestedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyNestedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean getCanScroll() {
        return canScroll;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setCanAnimateScroll(boolean canAnimateScroll) {
        this.canAnimateScroll = canAnimateScroll;
        setSmoothScrollingEnabled(canAnimateScroll);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit: while canScroll is false, super is never asked, so this layout never
        // takes the gesture from a child.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // mDragging is set on every down, even with scrolling off, and is cleared only by up or
        // cancel.
        if (action == MotionEvent.ACTION_DOWN) mDragging = true;
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mDragging = false;
            mScrolling = false;
        }
        // With scrolling off, super is skipped and false is returned, so the event is not consumed
        // and no scroll starts.
        return canScroll && super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only a change in the vertical offset counts as moving, so a horizontal-only change sets
        // mScrolling to false.
        mScrolling = t != oldt;
        // canScrollVertically(1) is false when no content is left below, so isBottom is true at
        // the end.
        if (onScrollListener != null) onScrollListener.onScroll(!canScrollVertically(1));
    }
}
