/*
 * A fluent builder over a single ImageRequest. Each setter changes that request and returns this,
 * and into hands the request to the loader inside an ImageViewAction or TargetAction. A creator
 * holds one request object, so every into call on it schedules that same object.
 */
package com.talrato.bitblast;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talrato.app.base.ConsoleLog;
import com.talrato.app.function.Consumer;
import com.google.common.base.Function;

import static com.google.common.base.Preconditions.checkArgument;

public class ImageRequestCreator {

    private final ImageLoader loader;
    private final ImageRequest request;

    ImageRequestCreator(ImageLoader loader) {
        this.loader = loader;
        this.request = new ImageRequest();
    }

    public ImageRequestCreator from(String from) {
        request.from = from;
        return this;
    }

    public ImageRequestCreator to(String to) {
        request.to = to;
        return this;
    }

    public ImageRequestCreator placeholder(int resId) {
        // The placeholder resource and placeholder drawable are exclusive, and setting one after
        // the other throws IllegalArgumentException. A resource id of 0 counts as unset.
        checkArgument(request.placeholderDrawable == null, "Placeholder image already set.");
        request.placeholderRes = resId;
        request.hasPlaceholder = true;
        return this;
    }

    public ImageRequestCreator placeholder(Drawable drawable) {
        checkArgument(request.placeholderRes == 0, "Placeholder resource already set.");
        request.placeholderDrawable = drawable;
        request.hasPlaceholder = true;
        return this;
    }

    public ImageRequestCreator error(int resId) {
        // Same exclusivity as the placeholder: the error resource and error drawable cannot both
        // be set.
        checkArgument(request.errorDrawable == null, "Error image already set.");
        request.errorRes = resId;
        return this;
    }

    public ImageRequestCreator error(Drawable drawable) {
        checkArgument(request.errorRes == 0, "Error resource already set.");
        request.errorDrawable = drawable;
        return this;
    }

    public ImageRequestCreator resize(int width, int height) {
        request.resize = new Rect(0, 0, width, height);
        return this;
    }

    public ImageRequestCreator transform(Function<Bitmap, Bitmap> transform) {
        request.transformations.add(transform);
        return this;
    }

    public ImageRequestCreator crossFade() {
        request.crossFade = true;
        return this;
    }

    private Drawable getPlaceholder() {
        // A non-zero resource id takes precedence; otherwise the drawable is returned, which may
        // be null.
        return request.placeholderRes != 0 ? loader.context.getResources().getDrawable(request.placeholderRes) : request.placeholderDrawable;
    }

    public ImageRequestCreator skipMemoryCache() {
        request.skipMemoryCache = true;
        return this;
    }

    public ImageRequestCreator allocatePool(String pool) {
        if (ImageLoader.DEBUG) ConsoleLog.d(ImageLoader.TAG, ImageRequestCreator.class.getSimpleName(), "obtainRecyclingPool:" + pool);
        request.pool = pool;
        return this;
    }

    /**
     * With true, the URL joins the loader's checkedUrls after its first check, and later requests
     * skip the check. With false, every request checks again.
     */
    public ImageRequestCreator expiryCheck(boolean checkedOnce) {
        request.expiryCheck = true;
        request.expiryCheckOnce = checkedOnce;
        return this;
    }

    public void into(ImageView imageView) {
        into(imageView, null);
    }

    public void into(ImageView imageView, Action.Callback callback) {
        // The view is tagged before scheduling, so this request supersedes any earlier one on the
        // view before work starts. The placeholder is set on the caller's thread.
        request.attachView(imageView);

        if (request.hasPlaceholder) imageView.setImageDrawable(getPlaceholder());

        loader.scheduleAction(new ImageViewAction(loader, imageView, request, callback));
    }

    public void into(Target target) {
        // Target loads attach no view, so later requests do not cancel them and delivery skips the
        // tag check.
        if (request.hasPlaceholder) target.onPrepareLoad(getPlaceholder());
        loader.scheduleAction(new TargetAction(loader, target, request));
    }

    public <T, R> void transform(T input, Function<T, R> transform, Consumer<R> use) {
        // Runs the function on the decode executor and passes its output to use on the UI thread;
        // the creator's request is not involved.
        loader.executors.forDecode().execute(() -> {
            R output = transform.apply(input);
            loader.executors.forUi().post(() -> use.accept(output));
        });
    }

    /** Loads the image at path into the memory cache now, so the next request for it is served at once. */
    public void preload(String path) {
        // The target's callbacks do nothing, so only the loader's side effects remain: downloading
        // the file and caching the result.
        from(path).into(new Target<Object>() {
            @Override
            public void onLoaded(Object result, ImageLoader.LoadedFrom from) {
            }

            @Override
            public void onFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }
}
