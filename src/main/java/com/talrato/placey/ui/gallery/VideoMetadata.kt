package com.talrato.placey.ui.gallery

import android.media.MediaMetadataRetriever
import com.talrato.app.log.Logger
import com.talrato.placey.util.VideoUtils

/**
 * The gallery's "read the picked video's metadata" step (NewGalleryActivity, its one caller,
 * ignores the answer): duration, size, rotation and frame count as the file states
 * them, logged; empty when the file can't be read. An extension, so a VideoUtils member of the same
 * name would take precedence.
 */
fun VideoUtils.readMetadata(path: String): Map<String, String?> {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        mapOf(
            "duration" to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION),
            "width" to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
            "height" to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
            "rotation" to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION),
            "frame_count" to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
        ).also { Logger.debug("VideoMetadata", "$path: $it") }
    } catch (e: Exception) {
        Logger.debug("VideoMetadata", "$path: unreadable ($e)")
        emptyMap()
    } finally {
        retriever.release()
    }
}
