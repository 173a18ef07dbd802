package com.talrato.placey.widget.videocoverbar

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.talrato.placey.widget.videotrimmer.ThumbnailAdapter

/**
 * The cover bar's strip of thumbnails (in VideoCoverBar): the trimmer's thumbnail list
 * without a trimmer; the bar makes the bitmaps and puts them in the shared cache.
 */
class VideoCoverThumbnailAdapter(context: Context, private val coverBar: VideoCoverBar, cache: LruCache<String, Bitmap>, objects: MutableList<String>) :
    ThumbnailAdapter(context, null, cache, objects) {

    fun setItems(paths: List<String>) {
        clearItems()
        appendItems(paths)
    }

    fun clear() = clearItems()
}
