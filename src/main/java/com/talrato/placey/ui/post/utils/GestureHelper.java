/*
 * Reads raw screen coordinates from a view's touch events and turns them into post-page gestures.
 * On down it starts a 300 ms hold timer. The first move past the touch slop locks the gesture to
 * vertical or horizontal and cancels the hold. On up, the gesture becomes a hold end, a drag end
 * (plus a swipe if the drag was long enough), or a tap. When a PostClickListener is set, taps go
 * to it as single or double taps, and long presses are also reported to it.
 */
package com.talrato.placey.ui.post.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns a view's touches into the post page's gestures: hold (tap down/up), tap on the top or
 * bottom half, double tap, vertical drag and swipe (direction 1 = up, 3 = down).
 */
public class GestureHelper {

    /** Gesture callbacks; each returns true when it consumed the gesture. */
    public interface GestureListener {
        /**
         * startY and endY are raw screen Y values from down and up.
         */
        default boolean onSwipe(int startY, int endY, int direction) { return false; }

        default boolean onTapUp(boolean vertical) { return false; }

        /**
         * Called with true when the hold timer fires; onTapUp(true) then ends the hold.
         */
        default boolean onTapDown(boolean vertical) { return false; }

        /** state 3 while dragging, 0 when the drag ends back in place, 2 when it ends away. */
        default boolean onDrag(int startY, int endY, int state) { return false; }

        default boolean onSingleTap(boolean isTopHalf) { return false; }

        /**
         * Called once per gesture with true when the move locks vertical; this class never passes
         * false.
         */
        default boolean onLockVertical(boolean locked) { return false; }

        default boolean onLockHorizontal(boolean locked) { return false; }

        /**
         * forward is true when the finger has moved left of where it went down.
         */
        default boolean onScroll(boolean forward) { return false; }
    }

    /**
     * When set, taps go here instead of GestureListener.onSingleTap; coordinates are raw screen
     * pixels.
     */
    public interface PostClickListener {
        boolean onSingleTap(int screenX, int screenY);

        boolean onDoubleTap(int screenX, int screenY);

        boolean onLongPress(int screenX, int screenY);
    }

    private static final int HOLD_MS = 300;
    private static final int DOUBLE_TAP_MS = 300;

    private final View view;
    /**
     * In pager mode, a down and any unconsumed move return false, so the parent pager keeps the
     * touch; otherwise they return true.
     */
    private final boolean pagerMode;
    private final int touchSlop;
    /**
     * 48 dp in pixels; for example, at density 3 this is 144 px.
     */
    private final int swipeDistance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GestureListener listener;
    private PostClickListener clickListener;
    private boolean scrolling;
    private float downX, downY;
    private boolean held, vertical, horizontal;
    /**
     * Set to 0 after a double tap, so a third quick tap counts as a single tap again.
     */
    private long lastTapTime;

    private final Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            held = true;
            if (listener != null) listener.onTapDown(true);
            if (clickListener != null) clickListener.onLongPress((int) downX, (int) downY);
        }
    };

    public GestureHelper(Context context, View view, boolean pagerMode) {
        this.view = view;
        this.pagerMode = pagerMode;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        swipeDistance = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void setListener(GestureListener listener) { this.listener = listener; }

    public void setGestureListener(GestureListener listener) { this.listener = listener; }

    public void setOnGestureListener(GestureListener listener) { this.listener = listener; }

    public void setPostClickListener(PostClickListener listener) { this.clickListener = listener; }

    /** While the pager scrolls, taps and holds are not reported. */
    public void setScrolling(boolean scrolling) { this.scrolling = scrolling; }

    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates keep the deltas right even if the view itself moves during the drag.
        float x = event.getRawX(), y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                held = vertical = horizontal = false;
                // No hold timer runs while the pager scrolls, so a hold can't start during a
                // scroll.
                if (!scrolling) handler.postDelayed(holdRunnable, HOLD_MS);
                return !pagerMode;
            case MotionEvent.ACTION_MOVE: {
                float dx = x - downX, dy = y - downY;
                // The lock is decided once, at the first move past the slop, and ties go
                // horizontal. For example, with a slop of 24, dx 10 and dy 30 give a distance of
                // about 31.6, which locks vertical.
                if (!vertical && !horizontal && Math.hypot(dx, dy) > touchSlop) {
                    handler.removeCallbacks(holdRunnable);
                    if (Math.abs(dy) > Math.abs(dx)) {
                        vertical = true;
                        if (listener != null) listener.onLockVertical(true);
                    } else {
                        horizontal = true;
                        if (listener != null) listener.onLockHorizontal(true);
                    }
                }
                if (listener == null) return !pagerMode;
                if (vertical) return listener.onDrag((int) downY, (int) y, 3) || !pagerMode;
                // A horizontal result is the listener's answer alone, with no pager-mode fallback.
                if (horizontal) return listener.onScroll(dx < 0);
                return !pagerMode;
            }
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(holdRunnable);
                if (held) {
                    held = false;
                    return listener != null && listener.onTapUp(true) || !pagerMode;
                }
                if (vertical) {
                    int dy = (int) (y - downY);
                    // For example, with a swipe distance of 144, dy -200 counts as a swipe and
                    // gives direction 1 (up); dy 100 only ends the drag with state 0.
                    boolean swiped = Math.abs(dy) > swipeDistance;
                    if (listener == null) return !pagerMode;
                    // The drag end is reported before the swipe, whatever the swipe's result.
                    listener.onDrag((int) downY, (int) y, swiped ? 2 : 0);
                    return swiped ? listener.onSwipe((int) downY, (int) y, dy > 0 ? 3 : 1) || !pagerMode : !pagerMode;
                }
                if (horizontal || scrolling) return false;
                return onTap((int) x, (int) y, event.getEventTime());
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(holdRunnable);
                // A cancelled gesture closes any open hold, and any drag with state 0, so
                // listeners can restore their views.
                if (held && listener != null) listener.onTapUp(true);
                if (vertical && listener != null) listener.onDrag((int) downY, (int) y, 0);
                held = vertical = horizontal = false;
                return false;
            default:
                return false;
        }
    }

    private boolean onTap(int x, int y, long time) {
        // Compares event times in milliseconds. For example, taps at 1000 and 1200 are 200 apart,
        // under 300, so the second one is a double tap.
        boolean doubleTap = time - lastTapTime < DOUBLE_TAP_MS;
        lastTapTime = doubleTap ? 0 : time;
        if (clickListener != null) {
            return doubleTap ? clickListener.onDoubleTap(x, y) : clickListener.onSingleTap(x, y);
        }
        if (listener == null) return false;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // Uses the tap's Y relative to the view's top on screen. For example, with the top at 100,
        // a height of 800 and y 450, 350 < 400 counts as the top half.
        return listener.onSingleTap(y - loc[1] < view.getHeight() / 2);
    }
}
