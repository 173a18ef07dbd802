/*
 * Shows a row of video thumbnails, one ImageView per image path in the list, each sized from the
 * boundary values that setImageBoundary stores. Binding sets an item's size, then loadBitmap tries
 * bitmapCache, then decodes the file, and otherwise shows a grey placeholder while the trimmer
 * builds the thumbnail. When a thumbnail is finished it goes into the shared cache and its item is
 * rebound, so the second pass finds the bitmap. Until setImageBoundary is given non-zero sizes, no
 * image is loaded.
 */
package com.talrato.placey.widget.videotrimmer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.talrato.app.log.Logger
import com.talrato.placey.base.FileSystem
import com.talrato.placey.widget.AppRecyclerView

open class ThumbnailAdapter(context: Context, private val trimmer: VideoTrimmer?, protected val bitmapCache: LruCache<String, Bitmap>, objects: MutableList<String>): AppRecyclerView.ObjectListAdapter<String, ThumbnailAdapter.ThumbnailHolder>(context, objects) {
    companion object {
        private val logTag = ThumbnailAdapter::class.java.simpleName
    }

    inner class ThumbnailHolder (view: View) : AppRecyclerView.ItemViewHolder(view)

    /**
     * All three sizes stay zero until setImageBoundary runs, which leaves items unsized and
     * unloaded.
     */
    private var boundaryWidth  = 0
    private var endWidth  = 0
    private var boundaryHeight = 0

    open fun loadBitmap(view: ImageView, path: String, index: Int, width: Int, height: Int) {
        // A zero size means no boundary has been set yet, so nothing is loaded and no placeholder
        // is shown; the rebind from setImageBoundary will retry.
        if (width == 0 || height == 0) return

        var bitmap = bitmapCache.get(path)
        if (bitmap == null) {
            Logger.debug("VideoTrimmer", "loadBitmap: $path, exists ? ${FileSystem.exists(path)}")
            if (FileSystem.exists(path)) {
                bitmap = BitmapFactory.decodeFile(path)
                if (bitmap != null) {
                    bitmapCache.put(path, bitmap)
                }
            }
            if (bitmap == null) {
                // the tag marks a thumbnail that is already being generated for this view
                if (view.tag != path) {
                    view.setImageDrawable(ColorDrawable(Color.parseColor("#808080")))
                    view.tag = path
                    trimmer?.let {
                        // The frame requested is the item index times framesPerImage: for example,
                        // index 3 with framesPerImage 10 asks for frame 30.
                        it.createThumbnail(path, index * it.framesPerImage, it.thumbnailWidth, it.thumbnailHeight) { bmp, key ->
                            if (view.tag == path) view.tag = null
                            // The bitmap is cached under the callback's key. runOnUiThread then
                            // rebinds the item on the UI thread whatever thread calls back. The
                            // context must be an AppCompatActivity, or the cast throws.
                            bitmapCache.put(key, bmp)

                            (context as AppCompatActivity).runOnUiThread({ notifyItemChanged(index) })
                        }
                    }
                }
            }
        }
        if (bitmap != null) {
            view.setImageDrawable(BitmapDrawable(resources, bitmap))
        }
    }

    override fun onBindViewHolder(holder: ThumbnailHolder, position: Int) {
        val path = getItem(position)
        val iv = holder.itemView as ImageView
        iv.layoutParams.apply {
            // Only the last item takes endWidth: with itemCount 5, position 4 does.
            width  = if (position == itemCount - 1)  endWidth else boundaryWidth
            height = boundaryHeight
        }.also {
            iv.layoutParams = it
        }
        // boundaryWidth is passed even for the last item, so a zero endWidth alone does not stop
        // loading.
        loadBitmap(iv, path, position, boundaryWidth, boundaryHeight)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailHolder {
        val iv = ImageView(parent.context)
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        // These MATCH_PARENT params are replaced with the boundary sizes on every bind.
        iv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return ThumbnailHolder(iv)
    }

    fun setImageBoundary (width: Int, height: Int, end_width: Int) {
        Logger.debug(logTag,"setImageBoundary { width: $width, height: $height, end_width: $end_width }")
        // endWidth is stored together with width and height; a change in any of them
        // rebinds every item.
        if (this.boundaryWidth != width || this.boundaryHeight != height || this.endWidth != end_width) {
            this.boundaryWidth = width;
            this.boundaryHeight = height;
            this.endWidth = end_width;
            notifyDataSetChanged();
        }
    }
}
