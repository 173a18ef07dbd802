/*
 * Counts cache and display references for a drawable and, each time one is released, asks its
 * callback whether the object may now be recycled. Counts change under the helper's own lock, and
 * the release check runs inside that lock. The static helpers let display code mark any Drawable
 * without checking its type first.
 */
package com.talrato.bitblast;

import android.graphics.drawable.Drawable;

public class RecyclingHelper implements Recycling {

    public interface OnRecycleCheckCallback {
        /**
         * Will be called whenever a cache or display reference to this object has been released.
         *
         * @param canBeUnreferenced TRUE if this object IS NOT currently referenced by other objects.
         */
        void onRecycleChecked(boolean canBeUnreferenced);
    }

    private final OnRecycleCheckCallback callback;
    /**
     * If releases outnumber acquisitions, the counts go negative; the recycle check uses <= 0, so
     * that still counts as unreferenced.
     */
    int       cacheCount, displayCount;
    boolean   hasBeenDisplayed;

    public RecyclingHelper(OnRecycleCheckCallback callback) {
        cacheCount     = 0;
        displayCount   = 0;

        this.callback  = callback;
    }

    public static void onDrawableDisplayed(Drawable drawable) {
        if (drawable instanceof Recycling) ((Recycling) drawable).setDisplayed(true);
    }

    public static void onDrawableUndisplayed(Drawable drawable) {
        if (drawable instanceof Recycling) ((Recycling) drawable).setDisplayed(false);
    }

    @Override
    public int getByteCount() {
        return 0;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public synchronized boolean isBeingDisplayed() {
        return (displayCount > 0);
    }

    @Override
    public synchronized boolean isReferencedByCache() {
        return (cacheCount > 0);
    }

    public final void recycleIfPossible() {
        // Example: cached once, displayed once, then undisplayed gives cache 1 and display 0, so
        // false. A later uncache gives 0 and 0 with hasBeenDisplayed true, so true. A drawable
        // never displayed always yields false.
        boolean canRecycle = (cacheCount <= 0 && displayCount <= 0 && hasBeenDisplayed);

        if (callback != null) callback.onRecycleChecked(canRecycle);
    }

    @Override
    public void setCached(boolean cached) {
        synchronized (RecyclingHelper.this) {
            if (cached)
                cacheCount++;
            else {
                cacheCount--;

                recycleIfPossible();
            }
        }
    }

    @Override
    public void setDisplayed(boolean displayed) {
        setDisplayed(displayed, true);
    }

    @Override
    public void setDisplayed(boolean displayed, boolean withRecycle) {
        synchronized (RecyclingHelper.this) {
            if (displayed) {
                displayCount++;

                hasBeenDisplayed = true;
            }
            else {
                displayCount--;

                // With withRecycle false, the display hold is released without the check, so
                // nothing is recycled until a later release runs it.
                if (withRecycle) recycleIfPossible();
            }
        }
    }
}
