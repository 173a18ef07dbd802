package com.talrato.placey.ui.gallery

import android.graphics.Bitmap
import com.talrato.placey.util.BitmapUtils
import com.google.common.base.Function

/**
 * Scales each loaded bitmap with BitmapUtils.scaleBitmap to the given size.
 */
internal class ThumbnailSizeTransform(private val size: Int) : Function<Bitmap, Bitmap> {

  override fun apply(bitmap: Bitmap): Bitmap {
    return BitmapUtils.scaleBitmap(bitmap, size, size)
  }
}
