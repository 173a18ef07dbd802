/*
 * View pager for post pages that pads the list with a narrow blank page at each end, steers away
 * from those pages, and reports swipe start and settle to a PageSwipeListener. Touches pass
 * through a GestureHelper, which is told whether the pager is scrolling. swipeEnabled can block
 * move events, and a FixedDurationScroller installed by reflection makes each page scroll last 300
 * ms. PostPagerAdapter maps pager positions to items shifted by one, builds the blank edge
 * fragments itself, caches fragments by weak reference and tracks the primary fragment.
 */
package com.talrato.placey.ui.post.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talrato.app.log.Logger;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.placey.ui.post.utils.GestureHelper;
import com.talrato.placey.widget.rtlviewpager.RtlViewPager;
import com.talrato.sdk.api.ApiErrorReporter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

public class PostViewPager extends RtlViewPager {
    private final static String TAG = PostViewPager.class.getSimpleName();

    /**
     * Receives swipe callbacks; while it is null, none are reported.
     */
    private PageSwipeListener pageSwipeListener;

    /**
     * Both flags are public and read on every touch event.
     */
    public boolean swipeEnabled = true;
    /**
     * When false, touches still reach gestureHelper but the pager's own paging is skipped, and the
     * event is consumed whatever the helper returns.
     */
    public boolean gestureHandlingEnabled = true;

    private final GestureHelper gestureHelper;

    private Scroller scroller;

    public PostViewPager(Context context) {
        this(context, null);
    }

    public PostViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // During construction the view is not attached, so getRootView() returns this pager
        // itself.
        gestureHelper = new GestureHelper(context, getRootView(), true);

        setPageTransformer(true, null);

        // Runs in the constructor, before any scroll, so the replaced Scroller drives every paging
        // animation.
        setScroller(getContext());

        addOnPageChangeListener(new OnPageChangeListener() {
            // dragging is true from the first non-idle scroll state until the next idle one;
            // wrapped marks that onPageSelected ran.
            boolean dragging, wrapped;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // An edge position passed in here is skipped by moving one position inward with animation,
            // which reports onSwipeSettled(1). wrapped records that this ran during the current
            // scroll.
            @Override
            public void onPageSelected(int position) {
                // Casts the adapter, so the pager must hold a PostPagerAdapter whenever pages can
                // be selected. With 3 items the count is 5 and the edges are 0 and 4: selecting 4
                // moves to 3, and selecting 0 moves to 1.
                if (((PostPagerAdapter)getAdapter()).isEdgePosition(position)) {
                    PostViewPager.this.setCurrentItem(position > 1 ? position - 1 : position + 1, true);
                    if (pageSwipeListener != null) {
                        pageSwipeListener.onSwipeSettled(1);
                    }
                }
                wrapped = true;
            }

            // The first non-idle state fires onSwipeStarted once. Returning to idle afterwards
            // fires onSwipeSettled: 2 if onPageSelected ran since then, else 0.
            @Override
            public void onPageScrollStateChanged(int state) {
                gestureHelper.setScrolling(state != SCROLL_STATE_IDLE);
                // Every non-idle state, including a settle that follows a drag, clears wrapped
                // again.
                if (state != SCROLL_STATE_IDLE) {
                    if (pageSwipeListener != null && !dragging) {
                        pageSwipeListener.onSwipeStarted();
                    }
                    dragging = true;
                    wrapped = false;
                } else if (dragging) {
                    if (pageSwipeListener != null) {
                        pageSwipeListener.onSwipeSettled(wrapped ? 2 : 0);
                    }
                    dragging = false;
                    wrapped = false;
                }
            }
        });
    }

    /**
     * Puts a FixedDurationScroller into ViewPager's declared field "mScroller" by reflection. If
     * the lookup fails, the error is printed and scroller stays null, so the touch handlers skip
     * their running-scroll check.
     */
    private void setScroller(Context context) {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            if (context != null) {
                scroller = new FixedDurationScroller(context);
                scrollerField.set(this, scroller);
            } else {
                scroller = null;
                scrollerField.set(this, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_MOVE is blocked, so down and up events still reach the pager and the gesture
        // helper when swiping is off.
        if (!swipeEnabled && ev.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        // While a page scroll animation runs, the pager takes every event, so children cannot
        // react mid-scroll.
        if (scroller != null && !scroller.isFinished()) {
            return true;
        }
        // An IllegalArgumentException from ViewPager's handling is printed, and the event is
        // reported as not intercepted.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled && ev.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        if (scroller != null && !scroller.isFinished()) {
            return true;
        }
        try {
            if (!gestureHandlingEnabled) {
                gestureHelper.onTouchEvent(ev);
                return true;
            }
            // If the gesture helper consumes the event, ViewPager never sees it.
            return gestureHelper.onTouchEvent(ev) || super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setOnGestureListener(GestureHelper.GestureListener gl) {
        gestureHelper.setOnGestureListener(gl);
    }

    public void setOnPageSwipeListener(PageSwipeListener l) {
        pageSwipeListener = l;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public interface PageSwipeListener {
        void onSwipeStarted();
        void onSwipeSettled(int how); // 0: no page selected while dragging, 1: moved off an edge page, 2: a page was selected
    }

    public class FixedDurationScroller extends Scroller {
        public FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is ignored; every scroll, short or long, takes 300 ms with
            // deceleration.
            super.startScroll(startX, startY, dx, dy, 300/*duration*/);
        }
    }

    /**
     * Adapter for PostViewPager: pager position p shows item p-1, and positions 0 and getCount()-1
     * hold blank fragments. items is the caller's list itself, so reset() and changes made through
     * getItems() affect that list directly.
     */
    public static abstract class PostPagerAdapter<P extends Fragment, T> extends FragmentStatePagerAdapter {
        /**
         * Weak references to fragments, keyed by pager position. An entry that was collected or
         * cleared makes getItem build a new fragment.
         */
        private final SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();

        /**
         * Weak reference to the last primary fragment that was not an edge page.
         */
        private WeakReference<Fragment> currentFragmentRef = null;

        private final List<Object> items;

        public PostPagerAdapter(FragmentManager fm, List<Object> items) {
            super(fm);

            this.items = items;
        }

        /**
         * Receives the item index, already shifted down by one from the pager position.
         */
        public abstract P createFragment(int position);

        @Override
        public int getItemPosition(Object object) {
            Logger.log(TAG, "getItemPosition:" + object);
            // PostPage instances and the fragments cached at the first and last pager positions
            // keep their place. Any other page reports POSITION_NONE, so ViewPager drops and
            // recreates it on notifyDataSetChanged. The last-position check needs at least
            // getCount() cached entries.
            if (object instanceof PostPage
                || fragmentRefs.size() > 0 && fragmentRefs.get(0) != null && fragmentRefs.get(0).get() == object
                || getCount() - 1 >= 0 && fragmentRefs.size() >= getCount() && fragmentRefs.get(getCount()-1) != null && fragmentRefs.get(getCount()-1).get() == object) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        @Override
        public float getPageWidth(int position) {
            // Edge pages take an eighth of the pager's width, so they show only as a narrow strip
            // beside the first or last post.
            return isEdgePosition(position) ? 1 / 8f : 1;
        }

        protected boolean isEdgePosition(int position) {
            return position == 0 || position == getCount()-1;
        }

        @Override
        public Fragment getItem(int position) {
            WeakReference<Fragment> ref = fragmentRefs.get(position);

            Fragment fragment = ref != null ? ref.get() : null;
            if (fragment == null) {
                // Pager position 1, for example, calls createFragment(0).
                fragment = isEdgePosition(position) ? new Fragment() : createFragment(position-1);
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            Logger.log(TAG, "getItem:" + position + ", " + fragmentRefs.size() + ", " + items.size() + ", " + isEdgePosition(position) + " > " + fragment);
            return fragment;
        }

        @Override
        public Parcelable saveState() {
            // Setting "states" to null drops the fragments' saved states from the bundle while
            // keeping the rest of super's state.
            Bundle state = (Bundle)super.saveState();
            if (state != null) {
                state.putParcelableArray("states", null);
            }
            return state;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // do not restore the fragments
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // super runs first. The listener fires only when the object differs from the recorded
            // primary and is not an edge page, so repeated calls for the same page, or swipes onto
            // a blank edge, leave the current fragment unchanged.
            if (getPrimaryItem() != object && !isEdgePosition(position)) {
                currentFragmentRef = new WeakReference<Fragment>((Fragment)object);
                onPrimaryFragmentChanged((P)object);
            }
        }

        public void onPrimaryFragmentChanged(P frag) {}

        /** The page now shown, or null before the first one is set or after release. */
        public Fragment getPrimaryItem() {
            return currentFragmentRef != null ? currentFragmentRef.get() : null;
        }

        /** Drops the adapter's hold on the page shown, when the pager goes away. */
        public void release() {
            currentFragmentRef = null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                super.destroyItem(container, position, object);
            } catch (IndexOutOfBoundsException e) {
                Logger.log(TAG, "destroyItem: " + e.toString());
                PostViewPager pvp = container instanceof PostViewPager ? (PostViewPager)container : null;
                // Reports getCount, the position, the object and, for a PostViewPager container,
                // its RTL flag, then carries on as if the removal had succeeded.
                ApiErrorReporter.report("PostViewPagerAdapter destroyItem exception, " + (pvp == null ? "" : " isRtl:" + pvp.isRtl()) + " getCount:" + getCount() + " position:" + position + " object:" + object + " exception:" + e.toString());
            }

            Logger.log(TAG, "destroyItem:" + position + ", " + object);
            // The cached reference is cleared even when super threw, so the next getItem for this
            // position creates a new fragment.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) ref.clear();
        }

        @Override
        public int getCount() {
            // Two extra positions hold the blank edge pages, so an empty list still gives a count
            // of 2.
            return items.size() + 2;
        }

        public void reset() {
            // Clears the referent but keeps the reference object, so getCurrentFragment returns
            // null until a new primary is set. The entries in fragmentRefs are left as they are.
            if (currentFragmentRef != null) {
                currentFragmentRef.clear();
            }
            items.clear();
        }

        public List<Object> getItems() {
            return items;
        }

        /**
         * Returns the same fragment as getPrimaryItem, cast to P without a check.
         */
        public P getCurrentFragment() {
            return currentFragmentRef == null ? null : (P)currentFragmentRef.get();
        }
    };
}
