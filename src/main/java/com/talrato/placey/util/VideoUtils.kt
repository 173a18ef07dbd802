/*
 * Reads facts about a video file and builds its thumbnail. makeThumbnail chains BitmapUtils
 * helpers: it grabs the frame at the trim start, fits it to the requested size by scaling or by
 * centre-cropping then scaling, saves it as JPEG and recycles it. The probing methods each open a
 * MediaMetadataRetriever or MediaExtractor, read one value and release it. getOrientation,
 * getFrameRate and getDuration fall back to portrait, 30 fps or 0 on failure, while getResolution
 * lets errors propagate. framesToDuration and positionToFrame convert between milliseconds and
 * frame counts at a given rate.
 */
package com.talrato.placey.util

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.util.Size
import com.talrato.app.base.ConsoleLog
import com.talrato.placey.util.BitmapUtils.cropBitmap
import com.talrato.placey.util.BitmapUtils.getVideoFrame
import com.talrato.placey.util.BitmapUtils.saveBitmap
import com.talrato.placey.util.BitmapUtils.scaleBitmap

object VideoUtils {
    const val ORIENTATION_SQUARE = 0
    const val ORIENTATION_LANDSCAPE = 1

    const val ORIENTATION_PORTRAIT = 2

    @JvmStatic
    fun makeThumbnail(
            sourcePath: String,
            targetPath: String,
            startTrimPos: Int,
            outputWidth: Int,
            outputHeight: Int,
            rotateTimes: Int): Boolean {
        // No frame means no thumbnail, reported as false.
        var frame = getVideoFrame(sourcePath, startTrimPos) ?: return false

        var w = outputWidth
        var h = outputHeight
        // The requested size is read as portrait; a landscape frame swaps it, so 720x1280 becomes
        // 1280x720.
        if (frame.width > frame.height) {
            w = outputHeight
            h = outputWidth
        }

        // An odd rotateTimes swaps the sides again, so a landscape frame with rotateTimes 1 ends
        // at 720x1280.
        if (rotateTimes % 2 == 1) {
            val tmp = w
            w = h
            h = tmp
        }

        // A frame already at the target size is kept. An equal ratio (1920x1080 to 1280x720) only
        // scales, and a different one centre-crops to the ratio first, e.g. 1920x1080 to 720x1280
        // crops 607x1080 and then scales that up.
        if (frame.width != w || frame.height != h) frame =
            if (frame.width / frame.height.toFloat() == w / h.toFloat()) scaleBitmap(
                frame,
                w,
                h
            )
            else {
                val cropped = cropBitmap(frame, w, h)
                scaleBitmap(cropped, w, h)
            }
        val isSuccessful = saveBitmap(frame, targetPath)
        // The bitmap is recycled once saved, so it can't be used afterwards.
        frame.recycle()
        return isSuccessful
    }

    @JvmStatic
    fun getOrientation(path: String): Int {
        return try {
            // ORIENTATION_PORTRAIT is the result when there is no frame or an error occurs.
            var orientation = ORIENTATION_PORTRAIT
            MediaMetadataRetriever().run {
                try {
                setDataSource(path)
                frameAtTime?.let {
                    orientation = when {
                        it.width > it.height -> ORIENTATION_LANDSCAPE
                        it.width >= it.height -> ORIENTATION_SQUARE
                        else -> ORIENTATION_PORTRAIT
                    }
                    // The frame is only needed for its size, so it is recycled at once; release
                    // runs in the finally whether or not setDataSource throws.
                    it.recycle()
                }
                } finally {
                    release()
                }
            }
            orientation
        } catch (e: Exception) {
            e.printStackTrace()
            ORIENTATION_PORTRAIT
        }
    }

    /** The video's frame rate in frames per second, 30 when the file doesn't say. */
    @JvmStatic
    fun getFrameRate(path: String): Float {
        val extractor = MediaExtractor()
        return try {
            // The first track whose MIME type is video and that declares a frame rate supplies the
            // value; the extractor is released in the finally on every path.
            extractor.setDataSource(path)
            (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true && it.containsKey(MediaFormat.KEY_FRAME_RATE) }
                ?.getInteger(MediaFormat.KEY_FRAME_RATE)?.toFloat() ?: 30f
        } catch (e: Exception) {
            30f
        } finally {
            extractor.release()
        }
    }

    /** How long a number of frames lasts at the frame rate, in ms. */
    @JvmStatic
    fun framesToDuration(frameRate: Float, frames: Int): Long = (frames * 1000 / frameRate).toLong()

    /** The frame shown at a position (ms) at the frame rate. */
    @JvmStatic
    fun positionToFrame(frameRate: Float, positionMs: Long): Int = (positionMs * frameRate / 1000).toInt()

    /** The video's length in ms, 0 when it can't be read. */
    @JvmStatic
    fun getDuration(path: String): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            // The duration metadata is a string of milliseconds; missing or non-numeric values end
            // as 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0
        } catch (e: Exception) {
            0
        } finally {
            retriever.release()
        }
    }

    /** Notes a video whose frames are landscape; the trimmer shows it as it comes. */
    @JvmStatic
    fun handleLandscapeVideo(path: String) {
        // getOrientation decodes a frame, so this costs one frame extraction and only logs.
        if (getOrientation(path) == ORIENTATION_LANDSCAPE) ConsoleLog.d("VideoUtils", "landscape video: $path")
    }

    /** The video's width and height. */
    @JvmStatic
    fun getResolution(path: String): Size {
        val retriever = MediaMetadataRetriever()
        return try {
            // Unlike the other probes there is no catch: a bad path throws to the caller, though
            // the retriever is still released. Missing width or height metadata reads as 0.
            retriever.setDataSource(path)
            Size(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            )
        } finally {
            retriever.release()
        }
    }
}
