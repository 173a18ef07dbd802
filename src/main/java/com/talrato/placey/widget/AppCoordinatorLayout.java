/*
 * CoordinatorLayout that lets a child's behavior of its own Behavior type claim a nested
 * pre-scroll and make the layout scroll itself. It also passes its own scroll changes on to those
 * behaviors. Each nested pre-scroll from a direct child is reported to an optional listener.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class AppCoordinatorLayout extends CoordinatorLayout {
    private ScrollChangeListener scrollChangeListener;

    public AppCoordinatorLayout(Context context) {
        super(context);
    }

    public AppCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only a target whose layout params are this layout's LayoutParams is checked. onPreScroll
     * gets one-element arrays holding the full dx and dy, which it may reduce to the part this
     * layout scrolls. It also gets a pair starting at dx, dy that is reported back as consumed.
     * Returning true takes over from the default handling.
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        if (target.getLayoutParams() instanceof LayoutParams) {
            final LayoutParams lp = (LayoutParams) target.getLayoutParams();
            final CoordinatorLayout.Behavior behavior = lp.getBehavior();
            int[] xNotConsumed = new int[]{dx};
            int[] yNotConsumed = new int[]{dy};
            int[] consumedAll = new int[]{dx, dy};

            if (behavior != null && behavior instanceof Behavior) {
                if (((Behavior) behavior).onPreScroll(this, xNotConsumed, yNotConsumed, consumedAll)) {
                    // keep the scroll offset from going negative
                    if ((xNotConsumed[0] + getScrollX()) < 0) {
                        xNotConsumed[0] = -getScrollX();
                    }
                    // For example, getScrollY() 30 and a remaining dy of -50 give -30, so the
                    // scroll ends exactly at 0.
                    if ((yNotConsumed[0] + getScrollY()) < 0) {
                        yNotConsumed[0] = -getScrollY();
                    }
                    scrollBy(xNotConsumed[0], yNotConsumed[0]);
                    consumed[0] = consumedAll[0];
                    consumed[1] = consumedAll[1];
                } else {
                    super.onNestedPreScroll(target, dx, dy, consumed, type);
                }
            } else {
                super.onNestedPreScroll(target, dx, dy, consumed, type);
            }

            // The listener gets the raw dx and dy, whichever path handled the scroll.
            if (scrollChangeListener != null) {
                scrollChangeListener.onScrolledBy(dx, dy);
            }
        } else {
            super.onNestedPreScroll(target, dx, dy, consumed, type);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = getChildAt(i);
            if (view.getVisibility() == GONE) {
                continue;
            }

            // The cast relies on each child carrying CoordinatorLayout.LayoutParams.
            final LayoutParams lp = (LayoutParams) view.getLayoutParams();
            final CoordinatorLayout.Behavior behavior = lp.getBehavior();
            if (behavior != null && behavior instanceof Behavior) {
                ((Behavior) behavior).onParentScrolled(l, t, oldl, oldt);
            }
        }
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        this.scrollChangeListener = listener;
    }

    public interface ScrollChangeListener {
        void onScrolledBy(int dx, int dy);
    }

    /**
     * By default onPreScroll returns false, so the standard CoordinatorLayout path runs, and
     * onParentScrolled does nothing.
     */
    public static class Behavior<V> extends CoordinatorLayout.Behavior {
        public boolean onPreScroll(CoordinatorLayout parent, int[] dx, int[] dy, int[] consumed) {
            return false;
        }

        public void onParentScrolled(int l, int t, int oldl, int oldt) {
            return;
        }
    }
}
