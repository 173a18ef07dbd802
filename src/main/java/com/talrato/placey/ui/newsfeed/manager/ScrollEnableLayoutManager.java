/*
 * LinearLayoutManager whose scrolling can be switched off at runtime through scrollEnabled, which
 * RecyclerView reads through the canScroll methods. It also catches IndexOutOfBoundsException
 * thrown while laying out children and prints the trace instead of letting it propagate.
 */
package com.talrato.placey.ui.newsfeed.manager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollEnableLayoutManager extends LinearLayoutManager {

    /**
     * Public and also settable through setScrollEnabled. It defaults to true, so the manager
     * scrolls like a plain LinearLayoutManager until switched off.
     */
    public boolean scrollEnabled = true;

    public ScrollEnableLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    /**
     * Both canScrollHorizontally() and canScrollVertically() honour the flag, so setScrollEnabled(false) makes each of them report
     * false.
     */
    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled;
    }

    /**
     * A layout pass that throws IndexOutOfBoundsException stops at that point and prints the stack
     * trace; the exception never reaches RecyclerView.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public ScrollEnableLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }
}
