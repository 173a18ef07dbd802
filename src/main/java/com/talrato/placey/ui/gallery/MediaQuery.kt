package com.talrato.placey.ui.gallery

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore

/**
 * MediaStore look-ups for one gallery file by its id: a video's length, the stored thumbnails of
 * videos and images, and an image's date taken. Each answers 0 or null when MediaStore has nothing.
 */
object MediaQuery {

    private fun <T> queryOne(context: Context, uri: Uri, column: String, where: String, id: Long, read: (android.database.Cursor) -> T): T? =
        try {
            context.contentResolver.query(uri, arrayOf(column), where, arrayOf(id.toString()), null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) read(it) else null
            }
        } catch (e: RuntimeException) {
            null
        }

    @JvmStatic
    fun videoDurationById(context: Context, id: Long): Long =
        queryOne(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DURATION, MediaStore.Video.Media._ID + " = ?", id) { it.getLong(0) } ?: 0L

    /** The length read from the file itself, for rows whose MediaStore duration is missing. */
    @JvmStatic
    fun videoDurationByUri(context: Context, uri: Uri): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: RuntimeException) {
            0L
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }

    /** The stored thumbnail file of a video. */
    @JvmStatic
    fun videoPathById(context: Context, id: Long): String? =
        queryOne(context, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID + " = ?", id) { it.getString(0) }

    /** The stored thumbnail file of an image. */
    @JvmStatic
    fun imagePathById(context: Context, id: Long): String? =
        queryOne(context, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID + " = ?", id) { it.getString(0) }

    @JvmStatic
    fun imageDateById(context: Context, id: Long): Long =
        queryOne(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID + " = ?", id) { it.getLong(0) } ?: 0L
}
