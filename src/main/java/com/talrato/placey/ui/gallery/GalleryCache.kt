package com.talrato.placey.ui.gallery

import android.os.Parcelable
import com.google.common.collect.ArrayListMultimap
import com.talrato.placey.ui.gallery.model.GalleryItem

/**
 * The gallery grid's state kept between NewGalleryActivity instances: the folder shown, the scroll
 * state, the located files by folder and which folders finished locating. The next instance takes
 * and empties it; the trimming dashboard clears it once a video is exported.
 */
object GalleryCache {
    @JvmStatic var reused: Boolean = false
    @JvmStatic var folder: CharSequence? = null
    @JvmStatic var listState: Parcelable? = null
    @JvmStatic var files: ArrayListMultimap<CharSequence, GalleryItem>? = null
    @JvmStatic var folderDone: MutableMap<CharSequence, Boolean>? = null

    @JvmStatic
    fun clear() {
        reused = false
        folder = null
        listState = null
        files = null
        folderDone = null
    }
}
