package com.talrato.bitblast;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

import com.talrato.app.base.ConsoleLog;

import java.util.Locale;
import java.util.Map;

/**
 * An in-memory cache that holds a limited amount of drawables to provide for
 * fast retrievals.
 * <p>
 * Only a percentage of the heap is used. The implementation of this cache is backed
 * by an LRU, as such will discard the least recently used items when the cache
 * limit has been reached.
 */

public class DrawableCache {

    static final String logTag = "DrawableCache";

    private LruCache<String, Drawable> cache;

    /**
     * The budget is a fraction of the max heap: 0.25 with a 256 MB heap gives 64 MB.
     */
    public DrawableCache(float percent) {
        long maxSize = computeMaxSize(percent);

        ConsoleLog.d(ImageLoader.TAG, logTag, "allocate " + maxSize + " bytes");
        cache = new DrawableLruCache(this, (int) maxSize);
    }

    /**
     * Only Recycling drawables count toward the size limit; all others cost 0.
     */
    final int sizeOf(Drawable drawable) {
        return (drawable instanceof Recycling) ? ((Recycling) drawable).getByteCount() : 0;
    }

    /**
     * Example: ("img", 100, 50, 7) gives "img#100#50#7". Locale.ENGLISH keeps the digits ASCII.
     */
    public static String generateKey(String url, int width, int height, int hash) {
        return String.format(Locale.ENGLISH, "%s#%d#%d#%d", url, width, height, hash);
    }

    public void clear() {
        cache.evictAll();
    }

    public void compact() {
        int size = 0;
        int count = 0;
        // drop every entry that is not currently displayed
        for (Map.Entry<String, Drawable> e : cache.snapshot().entrySet()) {
            Drawable d = e.getValue();
            boolean isBeingDisplayed = (d instanceof Recycling) ? ((Recycling) d).isBeingDisplayed() : false;
            if (! isBeingDisplayed) {
                cache.remove(e.getKey());
                count++;
                size += sizeOf(d);
            }
        }
        ConsoleLog.wtf(ImageLoader.TAG, logTag, "compact " + size + " bytes for " + count + " items");
    }

    public boolean exists(String key) {
        return key != null && cache.get(key) != null;
    }

    /**
     * Returns null if not cached previously.
     */
    public Drawable get(String key) {
        return (key != null) ? cache.get(key) : null;
    }

    public Drawable invalidate(String key) {
        return cache.remove(key);
    }

    public void put(String key, Drawable drawable) {
        if (key == null)
            return;

        checkDrawable(drawable);

        // An existing entry is never replaced here; use invalidate(key, drawable) to overwrite it.
        if (cache.get(key) == null) { // do not replace previous one
            if (drawable instanceof Recycling)
                ((Recycling) drawable).setCached(true);

            cache.put(key, drawable); // exceeding, one (or more) will be kicked out (eventually)
        }
    }

    public Drawable invalidate(String key, Drawable drawable) {
        if (key == null) {
            return null;
        }

        checkDrawable(drawable);

        // Replaces the entry unconditionally and returns the old one; unlike put, it does not mark
        // the drawable as cached.
        return cache.put(key, drawable);
    }

    private long computeMaxSize(float percent) {
        return (long) (Runtime.getRuntime().maxMemory() * percent);
    }

    private void checkDrawable(Drawable drawable) {
        if (drawable == null)
            throw new IllegalArgumentException("Drawable cannot be null.");

        // Null drawables and Recycling drawables without valid content are rejected with
        // IllegalArgumentException.
        if (drawable instanceof Recycling && !((Recycling) drawable).isValid()) {
            throw new IllegalArgumentException("Must have valid content.");
        }

        int size = sizeOf(drawable);
        // A drawable larger than the whole budget only triggers compact() and a log line; the
        // caller still stores it.
        if (size > cache.maxSize()) {
            compact();
            ConsoleLog.wtf(ImageLoader.TAG, logTag, "can't save a overlarge bitmap into cache : " + size + " bytes");
        }
    }

}
