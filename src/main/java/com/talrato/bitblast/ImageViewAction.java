/*
 * Delivers a loaded bitmap to an ImageView, or an error placeholder when loading fails, and then
 * notifies an optional callback. The view is held only through a weak reference. If the view has
 * been collected, both paths return early and the callback is never called. complete() fades the
 * bitmap in only when cross-fade is requested and the bitmap did not come from the memory cache.
 */
package com.talrato.bitblast;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talrato.app.base.ConsoleLog;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * {@link Action} implementation for {@link ImageView ImageViews}.
 */
public class ImageViewAction extends Action<ImageView, Bitmap> {

	private final static String logTag = "ImageViewAction";
	private final WeakReference<ImageView> targetRef;

	private Callback callback;
	
	/**
	 * Construct a new {@link ImageViewAction}.
	 *
	 * @param loader  {@link ImageLoader} instance for this action.
	 * @param imageView Target {@link ImageView} to attach bitmap.
	 * @param request   {@link ImageRequest} to fulfil.
	 */
	public ImageViewAction(ImageLoader loader, ImageView imageView, ImageRequest request, Callback callback) {
		super(loader, request);
		// Weak so that a pending load does not keep the view alive; getTarget() returns null once
		// it is collected.
		this.targetRef = new WeakReference<>(imageView);
		this.callback = callback;
	}

	@Override
	void perform() {
		ImageView imageView = getTarget();
		if (imageView == null) {
			return;
		}

		if (ImageLoader.DEBUG) {
			ConsoleLog.d(ImageLoader.TAG, logTag, "attempt to set error placeholder on " + imageView);
		}

		// A nonzero errorRes wins even if errorDrawable is also set. With neither set, the view
		// keeps its current image, but onError still fires.
		if (request.errorRes != 0) {
			imageView.setImageResource(request.errorRes);
		} else if (request.errorDrawable != null) {
			imageView.setImageDrawable(request.errorDrawable);
		}
		if (callback != null) callback.onError();
	}

	@Override
	protected void complete(Bitmap result, ImageLoader.LoadedFrom from) {
		Preconditions.checkNotNull(result, "Attempted to complete action with no result: %s", this);

		ImageView imageView = getTarget();
		if (imageView == null) {
			return;
		}

		if (request.crossFade) {
			if (from == ImageLoader.LoadedFrom.MEMORY) {
				imageView.setImageBitmap(result);
			} else {
				ImageUtils.fadein(imageView, result);
			}
		} else {
			if (ImageLoader.DEBUG) {
				ConsoleLog.d(ImageLoader.TAG, logTag, "set bitmap from " + request.from + " on "  + imageView);
			}
			imageView.setImageBitmap(result);
		} 
		if (callback != null) callback.onSuccess();
	}

	@Override
	public ImageView getTarget() {
		return targetRef.get();
	}
}
