/*
 * A grid layout manager whose vertical scrolling can be turned off at runtime.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollEnableGridLayoutManager extends AppGridLayoutManager {

    public ScrollEnableGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ScrollEnableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Read on every canScrollVertically call, so a change takes effect immediately.
     */
    public boolean canScroll = true;

    @Override
    public boolean canScrollVertically() {
        return canScroll;
    }

}
