/*
 * Makes a RecyclerView move one page, its full width or height, at a time. attachToRecyclerView
 * must be called first. It installs three listeners: a touch listener that records the offset
 * where each gesture starts, a scroll listener that sums scroll deltas into a running offset, and
 * a fling listener that picks the next page from the recorded one and animates scrollBy toward it.
 * A drag that ends without a fling is snapped the same way once scrolling goes idle. The page
 * listener is told the page each time a snap animation ends.
 */
package com.talrato.placey.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PagingScrollHelper {
    /**
     * NULL means the layout manager scrolls neither way; in that case onFling returns false and
     * idle snapping is skipped.
     */
    enum ORIENTATION {HORIZONTAL, VERTICAL, NULL}

    public interface OnPageChangeListener {
        void onPageSelected(int currentIndex);
    }

    RecyclerView recyclerView = null;
    private ScrollListener scrollListener = new ScrollListener();
    private FlingListener flingListener = new FlingListener();
    /**
     * Pixel offset since the last reset, summed from every onScrolled delta, including the deltas
     * caused by the snap animation itself.
     */
    private int scrollY = 0;
    private int scrollX = 0;
    /**
     * Offset at the start of the current gesture or at the end of the last snap; the target page
     * is always counted from here.
     */
    int settledY = 0;
    int settledX = 0;
    private ORIENTATION orientation = ORIENTATION.HORIZONTAL;
    OnPageChangeListener pageListener;
    ValueAnimator animator = null;
    private TouchListener touchListener = new TouchListener();
    // true until the first touch event of a gesture records the settled position
    private boolean settleReady = true;

    /**
     * Integer division by the page size; for example, scrollX 1500 with width 720 gives page 2. A
     * zero width or height returns 0 instead of dividing.
     */
    private int getCurrentPage() {
        if (recyclerView.getHeight() == 0 || recyclerView.getWidth() == 0) {
            return 0;
        }
        return orientation == ORIENTATION.VERTICAL ?
                scrollY / recyclerView.getHeight() :
                scrollX / recyclerView.getWidth();
    }

    private int getSettledPage() {
        if (recyclerView.getHeight() == 0 || recyclerView.getWidth() == 0) {
            return 0;
        }
        return orientation == ORIENTATION.VERTICAL ?
                settledY / recyclerView.getHeight() :
                settledX / recyclerView.getWidth();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    /**
     * Removing the scroll listener before adding it keeps a repeat call on the same view from
     * counting each delta twice. The fling and touch listeners go through setters, so they replace
     * whatever was set before.
     */
    public void attachToRecyclerView(RecyclerView view) {
        if (view == null) {
            throw new IllegalArgumentException("recycleView must be not null");
        }
        this.recyclerView = view;
        this.recyclerView.setOnFlingListener(flingListener);
        this.recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView.addOnScrollListener(scrollListener);
        this.recyclerView.setOnTouchListener(touchListener);
        refreshOrientation();
    }

    /**
     * Vertical is tested first, so a manager that scrolls both ways counts as vertical. The
     * offsets are zeroed after the cancel because cancelling a running animator also runs
     * onAnimationEnd, which writes the settled offsets.
     */
    public void refreshOrientation() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager == null) {
            return;
        }

        if (manager.canScrollVertically()) {
            orientation = ORIENTATION.VERTICAL;
        } else if (manager.canScrollHorizontally()) {
            orientation = ORIENTATION.HORIZONTAL;
        } else {
            orientation = ORIENTATION.NULL;
        }

        if (animator != null) {
            animator.cancel();
        }
        scrollY = scrollX = settledY = settledX = 0;
    }

    public class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            int velocityX = 0;
            int velocityY = 0;
            // On idle, a drag of more than half a page from the settled offset becomes a velocity
            // of plus or minus 1000, and only its sign matters to onFling. A shorter drag gives 0
            // and snaps back. For example, with width 720 and a drag of 400, 400 > 360, so it
            // moves to the next page.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && orientation != ORIENTATION.NULL) {
                if (orientation == ORIENTATION.VERTICAL) {
                    if (Math.abs(scrollY - settledY) > recyclerView.getHeight() / 2) {
                        velocityY = (scrollY - settledY) >= 0 ? 1000 : -1000;
                    }
                } else {
                    if (Math.abs(scrollX - settledX) > recyclerView.getWidth() / 2) {
                        velocityX = (scrollX - settledX) >= 0 ? 1000 : -1000;
                    }
                }
                flingListener.onFling(velocityX, velocityY);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            scrollY += dy;
            scrollX += dx;
        }
    }

    // Animates to the target page; also invoked when scrolling goes idle
    public class FlingListener extends RecyclerView.OnFlingListener {
        /**
         * Reaches an absolute offset by scrolling the difference from the running total. For
         * example, scrollX 700 and an animated value of 900 scroll by 200, and onScrolled then
         * brings scrollX to 900.
         */
        private void scrollToAnimatedValue(ValueAnimator animation) {
            final int animatedValue = (int) animation.getAnimatedValue();
            if (orientation == ORIENTATION.VERTICAL) {
                int delta = animatedValue - scrollY;
                recyclerView.scrollBy(0, delta);
            } else {
                int delta = animatedValue - scrollX;
                recyclerView.scrollBy(delta, 0);
            }
        }

        /**
         * Returning false for NULL leaves the fling to RecyclerView, while true consumes it.
         * Because the target is counted from the settled page, each gesture moves at most one page
         * either way.
         */
        @Override
        public boolean onFling(int velocityX, int velocityY) {
            if (orientation == ORIENTATION.NULL) {
                return false;
            }

            int targetOffset;
            int startValue;
            int pagePos = getSettledPage();
            if (orientation == ORIENTATION.VERTICAL) {
                startValue = scrollY;
                if (velocityY < 0) {
                    pagePos -= 1;
                } else if (velocityY > 0) {
                    pagePos += 1;
                }
                // A pixel offset: page 2 at height 800 gives 1600.
                targetOffset = pagePos * recyclerView.getHeight();
            } else {
                startValue = scrollX;
                if (velocityX < 0) {
                    pagePos -= 1;
                } else if (velocityX > 0) {
                    pagePos += 1;
                }
                targetOffset = pagePos * recyclerView.getWidth();
            }

            // A target before the first page is clamped to 0 unless DisplayUtils.isRtl() returns
            // true, in which case the negative offset is kept.
            if (targetOffset < 0) {
                targetOffset = com.talrato.placey.util.DisplayUtils.isRtl() ? targetOffset : 0;
            }

            // The animator is built once, with its 300 ms duration and listeners, then reused.
            // Later flings cancel it and restart from the current offset, so an interrupted snap
            // continues from where it stopped.
            if (animator == null) {
                animator = ValueAnimator.ofInt(startValue, targetOffset);
                animator.setDuration(300);
                animator.addUpdateListener(animation -> {
                    scrollToAnimatedValue(animation);
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (pageListener != null) {
                            pageListener.onPageSelected(getCurrentPage());
                        }
                        recyclerView.stopScroll();
                        settledY = scrollY;
                        settledX = scrollX;
                    }
                });
            } else {
                animator.cancel();
                animator.setIntValues(startValue, targetOffset);
            }

            animator.start();
            return true;
        }
    }

    /**
     * Only the first event after a release or cancel records the offsets. Returning false leaves
     * the event for the RecyclerView.
     */
    public class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (settleReady) {
                settleReady = false;
                settledY = scrollY;
                settledX = scrollX;
            }

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                settleReady = true;
            }
            return false;
        }
    }
}
