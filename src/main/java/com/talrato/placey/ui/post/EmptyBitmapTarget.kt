/*
 * Image-load target whose three callbacks all do nothing, so a load through it changes no view.
 */
package com.talrato.placey.ui.post

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.talrato.bitblast.ImageLoader
import com.talrato.bitblast.Target
class EmptyBitmapTarget : Target<Bitmap> {
    override fun onFailed(errorDrawable: Drawable?) {}
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    override fun onLoaded(image: Bitmap, from: ImageLoader.LoadedFrom) {}
}
