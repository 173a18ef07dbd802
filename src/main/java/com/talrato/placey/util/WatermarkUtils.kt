/*
 * Burns a user-id watermark into a video. mergeWatermark sizes the watermark by the ratio of video
 * width to screen width. createNewLogoWatermark inflates the logo layout with the id and measures
 * it, and createWatermark renders that view to a bitmap, scales it and writes it as a PNG. The
 * overlay is placed 32 px from the left and centred vertically, then handed to
 * FFmpegWrapper.addWatermark, which reports progress to the optional DownloadViewModel and the
 * outcome through the callback. The watermark file is deleted when FFmpeg finishes.
 */
package com.talrato.placey.util

import android.content.Context
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.talrato.app.base.ConsoleLog
import com.talrato.app.util.StringUtils
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.ffmpeg.FFmpegWrapper.WatermarkOverlay
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.share.DownloadStatus
import com.talrato.placey.share.DownloadViewModel
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

object WatermarkUtils {
    private val TAG = "WatermarkUtils"

    @Throws(IOException::class)
    private fun createWatermark(v: View, w: Int, h: Int, output: File): WatermarkOverlay {
        // Unspecified specs let the view take its natural size; it is laid out and drawn at that
        // size before being scaled to w x h.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val bitmap = BitmapUtils.createBitmapFromView(v, v.measuredWidth, v.measuredHeight, true)
        
        // scale
        val newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
        // createScaledBitmap can return its input when the size already matches, so the source is
        // recycled only when a new bitmap was made.
        if (bitmap != newBitmap) bitmap.recycle()
        
        BitmapUtils.save(newBitmap, output, Bitmap.CompressFormat.PNG)
        newBitmap.recycle()
        ConsoleLog.d(TAG, "createWatermark { width: $w, height: $h, output: $output (${output.length()}) }")
        // The overlay records the file path and final size; mergeWatermark fills in its position.
        return WatermarkOverlay(output.path, w, h)
    }

    @Throws(IOException::class)
    fun createNewLogoWatermark(context: Context, uid: String, scale: Float): WatermarkOverlay {
        val v = LayoutInflater.from(context).inflate(R.layout.post_logo_watermark, null)
        v.findViewById<TextView>(R.id.tv_uid).text = uid
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // Example: a video 1080 px wide on a 1440 px screen gives scale 0.75, so a view measuring
        // 400x120 becomes a 300x90 watermark.
        val w = (v.measuredWidth * scale).toInt()
        val h = (v.measuredHeight * scale).toInt()
        val watermarkFile = FileSystem.createTempFile(StringUtils.toMD5("watermark:uid"), "png")
        return createWatermark(v, w, h, watermarkFile)
    }

    private fun getScaledPixels(dp: Float, metrics: DisplayMetrics): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).roundToInt()
    }

    @JvmStatic
    fun mergeWatermark(context: Context,
                       sourcePath: String,
                       targetPath: String,
                       videoWidth: Int,
                       videoHeight: Int,
                       uid: String,
                       downloadViewModel: DownloadViewModel?,
                       callback: ((isSucceeded: Boolean) -> Unit)) {
        try {
            // Scaling by video width over screen width keeps the watermark the same share of the
            // frame's width as the layout takes on screen.
            val scale = videoWidth.toFloat() / context.resources.displayMetrics.widthPixels
            ConsoleLog.d(TAG, "mergeWatermark { source: $sourcePath, target: $targetPath,\nwidth: $videoWidth, height: $videoHeight, scale: $scale,\nuid: $uid, avatar: avatarFile }")
            val newLogoWatermark = createNewLogoWatermark(context, "@$uid", scale)
            newLogoWatermark.left = (32)
            // Vertical centring: a 1920-high video and a 90-high watermark give top 960 - 45 =
            // 915.
            newLogoWatermark.top = (videoHeight / 2 - newLogoWatermark.height / 2)
            FFmpegWrapper.instance.addWatermark(sourcePath, targetPath, 4_000_000, newLogoWatermark, object : FFmpegWrapper.FFmpegCallback<Any>() {
                override fun onProgress(progress: Int) {
                    super.onProgress(progress)
                    downloadViewModel?.setDownloadState(DownloadStatus.Progressing(progress))
                }

                override fun onFinish(success: Boolean, result: Any?) {
                    ConsoleLog.e(TAG, "onFinish: $success")
                    // The result is passed on before the watermark file is removed.
                    callback.invoke(success)
                    FileSystem.delete(newLogoWatermark.path)
                }

                override fun onCancelled() {
                    ConsoleLog.e(TAG, "onCancelled")
                }
            })
        } catch (e: IOException) {
            // Only IOException from building the watermark is caught; it is reported as failure
            // straight away, before any FFmpeg work starts.
            e.printStackTrace()
            callback.invoke(false)
        }
    }
}
