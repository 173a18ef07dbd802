package com.talrato.bitblast;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

/**
 * The LRU behind DrawableCache: sizes entries with DrawableCache.sizeOf and tells an evicted or
 * replaced Recycling drawable that the cache no longer holds it.
 */
class DrawableLruCache extends LruCache<String, Drawable> {
    private final DrawableCache owner;

    DrawableLruCache(DrawableCache owner, int maxSize) {
        super(maxSize);
        this.owner = owner;
    }

    @Override
    protected int sizeOf(String key, Drawable value) {
        return owner.sizeOf(value);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Drawable oldValue, Drawable newValue) {
        if (oldValue instanceof Recycling && oldValue != newValue) ((Recycling) oldValue).setCached(false);
    }
}
