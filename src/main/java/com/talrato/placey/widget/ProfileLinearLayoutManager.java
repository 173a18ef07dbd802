/*
 * A linear layout manager whose vertical scrolling can be switched off through the public
 * scrollEnabled flag. It also logs and swallows any exception thrown while laying out children.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class ProfileLinearLayoutManager extends AppLinearLayoutManager {


    /**
     * canScrollVertically reads this on every call, so setting it to false stops vertical
     * scrolling from the next check on. Horizontal behaviour is inherited unchanged.
     */
    public boolean scrollEnabled = true;

    public ProfileLinearLayoutManager(Context context) {
        super(context);
    }

    public ProfileLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Any exception thrown by super.onLayoutChildren is printed and swallowed, never rethrown.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled;
    }
}
