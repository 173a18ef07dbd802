package com.talrato.bitblast;

import android.graphics.drawable.Drawable;

public interface Target<Result> {

	/**
	 * Callback when an image has been successfully loaded.
	 * <p/>
	 * <strong>Note:</strong> You must not recycle the bitmap.
	 */
	public void onLoaded(Result result, ImageLoader.LoadedFrom from);

	/**
	 * Callback indicating the image could not be successfully loaded.
	 * <p/>
	 * <strong>Note:</strong> The passed {@link Drawable} may be {@code null} if no error
	 * image has been specified.
	 */
	public void onFailed(Drawable errorDrawable);

	public void onPrepareLoad(Drawable placeHolderDrawable);
}
