/*
 * Shows a bitmap or drawable in an ImageView with a 300 ms fade: alpha drops to 0 before the image
 * is set, then animates back to 1.
 */
package com.talrato.bitblast;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageUtils {

	public static void fadein(ImageView imageView, Bitmap bitmap) {
		imageView.setAlpha(0f);
		imageView.setImageBitmap(bitmap);
		imageView.animate().alpha(1f).setDuration(300);
	}

	public static void fadein(ImageView imageView, Drawable drawable) {
		imageView.setAlpha(0f);
		imageView.setImageDrawable(drawable);
		imageView.animate().alpha(1f).setDuration(300);
	}
}
