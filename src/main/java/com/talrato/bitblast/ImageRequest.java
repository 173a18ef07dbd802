/*
 * A mutable description of one load: the source URL or path, the local target path, the view
 * binding, cache and expiry flags, placeholder and error images, resize, and bitmap
 * transformations. ImageRequestCreator fills it in, and the loader and tasks read it.
 */
package com.talrato.bitblast;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.List;

public class ImageRequest {

    public String from;
    public String to;
    String pool;
    ViewAware viewAware;
    boolean expiryCheck;
    boolean expiryCheckOnce;
    boolean crossFade;
    boolean skipMemoryCache;
    boolean hasPlaceholder;
    int placeholderRes;
    Drawable placeholderDrawable;
    int errorRes;
    Drawable errorDrawable;
    Rect resize;
    List<Function<Bitmap, Bitmap>> transformations = Lists.newArrayList();

    ImageRequest() { }

    /**
     * Later deliveries compare the view's tag against this request. Once the view is bound to a
     * newer request, this one's results are dropped.
     */
    ImageRequest attachView(View view) {
        viewAware = new ViewAware(view);
        ViewAware.setTag(view, this);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Two distinct requests are equal when both from and to match, so the view, flags and
        // images are ignored.
        return super.equals(o) || o instanceof ImageRequest && from.equals(((ImageRequest) o).from) && to.equals(((ImageRequest) o).to);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ImageRequest.class)
                .add("remote_uri", from)
                .add("local_path", to)
                .add("pool", pool)
                .add("skip_memory_cache", skipMemoryCache)
                .add("expiry_check", expiryCheck)
                .add("expiry_check_once", expiryCheckOnce)
                .add("resize", resize)
                .toString();
    }

    /**
     * Returns null when no view was attached, as for Target requests.
     */
    View getTargetView() {
        return viewAware != null ? viewAware.getView() : null;
    }
}
