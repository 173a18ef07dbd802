/*
 * Reads image and video entries from the device's external MediaStore and groups them into albums
 * on a background coroutine. scanFile first checks a DataCache entry and runs queryMedias only
 * when nothing is cached, storing the result for later calls. queryMedias builds a MEDIA_TYPE
 * selection from the requested MIME types, reads rows newest first through readMediaFile, skips
 * unusable files, copies locations from geoMediaFiles, and files each item under both an all-items
 * key and its folder name. The callback receives the multimap on the main thread.
 */
package com.talrato.placey.ui.gallery

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.MediaStore
import android.text.TextUtils
import com.talrato.app.base.DataCache
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.ui.gallery.model.GalleryItem
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Query media file (photo and video) from gallery.
 */
object GalleryScanner {

    private val TAG = GalleryScanner::class.java.simpleName

    /**
     * Column indexes follow the projection order in queryMedias, so index 6 is DURATION; rows
     * without a path or MIME type, or with another media type, yield null.
     */
    private fun readMediaFile(cursor: Cursor): GalleryItem? {
        val id = cursor.getLong(0)
        val path = cursor.getString(1)
        path?.let {
            // DATE_ADDED is stored in seconds; multiplying gives milliseconds, so 1,700,000,000
            // becomes 1,700,000,000,000.
            val addedAt = cursor.getLong(2) * 1000
            val mediaType = cursor.getInt(3)
            val mimeType = cursor.getString(4)
            mimeType?.run {
                return when (mediaType) {
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> GalleryItem.GalleryImage(id, path, mimeType, addedAt, 0)
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> GalleryItem.GalleryVideo(id, path, mimeType, addedAt, cursor.getLong(6))
                    else -> null
                }
            }
        }
        return null
    }

    private fun queryMedias(context: Context, mimes: List<String>, geoMediaFiles: HashMap<Long, GalleryItem>): Multimap<CharSequence, GalleryItem> {
        val startTime = System.currentTimeMillis()
        Logger.debug(TAG, "* start querying medias ... $mimes")
        val items: ArrayListMultimap<CharSequence, GalleryItem> = ArrayListMultimap.create()

        val selection = StringBuilder()
        val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DURATION
        )

        // Any requested MIME type containing "image" adds the image clause and any containing
        // "video" adds the video clause, joined with OR when both match; exact MIME filtering
        // happens later, per row.
        mimes.find { mime -> mime.contains("image") }?.run {
            selection.append("${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}")
        }

        mimes.find { mime -> mime.contains("video") }?.run {
            if (selection.isNotEmpty()) {
                selection.append(" OR ")
            }
            selection.append("${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}")
        }

        Logger.debug(TAG, "selection:: $selection")
        // Without read permission no query runs and an empty multimap is returned.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                // media_type = 1 -> image
                // media_type = 3 -> video
                val cursor = context.contentResolver.query(MediaStore.Files.getContentUri("external"),
                        projection,
                        selection.toString(),
                        null,
                        "${MediaStore.Files.FileColumns.DATE_ADDED} DESC")

                cursor?.use {
                    if (it.moveToFirst()) {
                        do {
                            val media: GalleryItem? = readMediaFile(it)
                            media?.let { mediaFile ->
                                Logger.debug(TAG, " media_file: $mediaFile")

                                if (!mimes.contains(mediaFile.mimeType) || TextUtils.isEmpty(mediaFile.path))
                                    return@let
                                val file = File(mediaFile.path)

                                if (file.isDirectory) {
                                    Logger.debug(TAG, "  skip ..... directory: $file")
                                    return@let
                                }
                                // 不處理損壞的檔案
                                else if (file.length() == 0L) {
                                    Logger.debug(TAG, "  skip ..... corrupted file: $file")
                                    return@let
                                }

                                // The map is read under its own lock so that other code
                                // synchronizing on the same map cannot change it in the middle of
                                // a lookup.
                                synchronized(geoMediaFiles) {
                                    if (geoMediaFiles.containsKey(mediaFile.id)) {
                                        mediaFile.setLocation(geoMediaFiles[mediaFile.id]?.location)
                                    }
                                }

                                val path = mediaFile.path.split("/")
                                items.put("${context.getString(R.string.all)}(Photobox)", mediaFile)
                                // The second-to-last path segment is the folder name, so
                                // "/sdcard/DCIM/Camera/a.jpg" is grouped under "Camera".
                                items.put(path[path.size - 2], mediaFile)
                            }
                        } while (it.moveToNext())
                    }
                }
            } catch (e: Exception) {
                // A failure mid-cursor is only logged; items already added are still returned.
                Logger.error(TAG, e.toString(), e)
            }
        }

        Logger.debug(TAG, "* querying medias completed: ${items.size()} files, ${System.currentTimeMillis() - startTime} ms.")
        return items
    }

    fun scanFile(context: Context, mimeTypes: List<String>, reset: Boolean, geoMediaFiles: HashMap<Long, GalleryItem>,
                 callback: (Multimap<CharSequence, GalleryItem>) -> Unit) = GlobalScope.launch(Dispatchers.IO) {
        if (reset) {
            // Clearing the entry forces the query below to run again.
            DataCache.getInstance().remove<Any>("talrato_gallery")
        }

        // A result stored under "talrato_gallery" is reused as-is; mimeTypes and geoMediaFiles only
        // affect a fresh query, which reset forces.
        var items: Multimap<CharSequence, GalleryItem>? = DataCache.getInstance().get<Any>("talrato_gallery") as Multimap<CharSequence, GalleryItem>?
        if (items == null) {
            items = queryMedias(context, mimeTypes, geoMediaFiles)
            DataCache.getInstance().put("talrato_gallery", items)
        }

        // The callback always runs on the main thread, whether the result came from the cache or a
        // fresh query.
        withContext(Dispatchers.Main) {
            items?.run {
                callback(this)
            }
        }
    }
}
