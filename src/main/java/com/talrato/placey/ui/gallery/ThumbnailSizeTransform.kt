package com.talrato.placey.ui.gallery

import android.graphics.Bitmap
import com.talrato.placey.util.BitmapUtils as ImageUtils
import com.google.common.base.Function

/**
 * Scales each loaded bitmap with ImageUtils.scaleBitmap to the given size.
 */
internal class ThumbnailSizeTransform(private val size: Int) : Function<Bitmap, Bitmap> {

  override fun apply(bitmap: Bitmap): Bitmap {
    return ImageUtils.scaleBitmap(bitmap, size, size)
  }
}
