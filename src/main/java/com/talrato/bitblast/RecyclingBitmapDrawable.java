/*
 * A BitmapDrawable whose cache and display counts are kept by a RecyclingHelper. When the helper
 * reports that the last reference is gone, the drawable recycles its own bitmap.
 */
package com.talrato.bitblast;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable implements Recycling, RecyclingHelper.OnRecycleCheckCallback {
    private final RecyclingHelper helper;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        this.helper = new RecyclingHelper(this);
    }

    @Override
    public boolean isValid() {
        return getBitmap() != null;
    }

    /**
     * Usable means the bitmap is present and not yet recycled, which keeps recycle() from running
     * twice on the same bitmap.
     */
    private synchronized boolean isBitmapUsable() {
        Bitmap bitmap = getBitmap();

        return (bitmap != null && !bitmap.isRecycled());
    }

    /**
     * @param canBeUnreferenced TRUE if this RecyclingBitmapDrawable IS NOT currently referenced by other objects.
     */
    @Override
    public void onRecycleChecked(boolean canBeUnreferenced) {
        // Recycles only when the helper passes true, meaning no cache or display reference
        // remains; a bitmap that was never displayed always gets false here.
        if (canBeUnreferenced && isBitmapUsable())
            getBitmap().recycle(); // we can recycle bitmap as well
    }

    @Override
    public int getByteCount() {
        return getBitmap().getByteCount();
    }

    @Override
    public boolean isBeingDisplayed() {
        return helper.isBeingDisplayed();
    }

    @Override
    public boolean isReferencedByCache() {
        return helper.isReferencedByCache();
    }

    @Override
    public void setCached(boolean cached) {
        helper.setCached(cached);
    }

    @Override
    public void setDisplayed(boolean displayed) {
        helper.setDisplayed(displayed);
    }

    @Override
    public void setDisplayed(boolean displayed, boolean withRecycle) {
        helper.setDisplayed(displayed, withRecycle);
    }
}
