package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollEnableGridLayoutManager extends AppGridLayoutManager {

    public ScrollEnableGridLayoutManager(Context c, AttributeSet a, int d1, int d2) {
        super(c, a, d1, d2);
    }

    public ScrollEnableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Defaults to true and can be toggled at any time.
     */
    public boolean canScroll = true;

    /**
     * Follows canScroll directly.
     */
    @Override
    public boolean canScrollVertically() {
        return canScroll;
    }

}
