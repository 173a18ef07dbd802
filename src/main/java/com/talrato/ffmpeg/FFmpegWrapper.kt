/*
 * Wraps a native FFmpeg library for the app's video editing. Each editing method builds an ffmpeg
 * argument list and hands it, through execute, to the native command runner with a TextCallback.
 * Results come back through a chain. The native side reports text lines and one finish, then
 * wrapTextCallback clears the shared processing flag and fires any pending cancel callback. The
 * attach* adapters turn those events into FFmpegCallback progress, cancel and finish calls. The
 * companion loads the native library and exposes the raw video-handle calls, and initCodec passes
 * the encoder's preferred YUV layout to the native side once.
 */
package com.talrato.ffmpeg

import android.util.Size
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import com.talrato.app.base.ConsoleLog
import com.talrato.app.base.DispatchQueue
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.placey.ApplicationLoader
import com.google.common.base.MoreObjects
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Locale

/**
 * Instance state is just _isProcessing and mCancelCallback, which cancel and wrapTextCallback
 * coordinate; the companion's static calls bypass both.
 */
class FFmpegWrapper {

    /**
     * Set by cancel while a run is active; read and cleared in wrapTextCallback's onFinish, so a
     * stored callback fires once.
     */
    internal var mCancelCallback: Callback? = null

    /**
     * True from the moment execute or executeImmediately hands a command over until that command's
     * wrapped onFinish has run the caller's callback.
     */
    val isProcessing: Boolean
        get() = _isProcessing

    // 是否正在處理
    @Volatile
    internal var _isProcessing: Boolean = false

    /**
     * Becomes true in initCodec's finally block, so it is also true after probing threw an
     * IOException or found no matching codec.
     */
    val isInitial: Boolean
        get() = _isInitial

    // 是否初始化完畢
    @Volatile
    private var _isInitial: Boolean = false

    /**
     * Serial queue used here only for deferred native cancels; cancel empties it before posting a
     * new one.
     */
    private val mQueue = DispatchQueue("FFmpeg")

    /**
     * Raw channel from the native runner. The adapters below check isCancelled first and report
     * isSuccess only when it is false.
     */
    interface TextCallback {
        fun onProgress(message: String)
        fun onFinish(isCancelled: Boolean, isSuccess: Boolean)
    }

    /**
     * onProgress defaults to a no-op so listeners that want only the outcome can skip it; result
     * is non-null only through attachFileCallback on success.
     */
    abstract class FFmpegCallback<T> {
        open fun onProgress(progress: Int) {}
        abstract fun onCancelled()
        abstract fun onFinish(success: Boolean, result: T?)
    }

    /**
     * left and top are the pixel offsets of the logo's top-left corner within the source frame,
     * used as overlay x and y; width and height only appear in toString.
     */
    open class WatermarkOverlay(val path: String, val width: Int, val height: Int) {

        var left: Int = 0

        var top: Int = 0

        override fun toString(): String {
            return MoreObjects.toStringHelper(this)
                    .add("path", path)
                    .add("width", width)
                    .add("height", height)
                    .add("left", left)
                    .toString()
        }
    }

    companion object {
        /**
         * initCodec calls this with 0 before probing the encoder.
         */
        @JvmStatic fun setDebug(debug: Int): Int = FFmpegNative.setDebug(debug)

        @JvmStatic fun cmd(cmd: String, log: TextCallback?): Int = FFmpegNative.cmd(cmd, log)

        /**
         * Takes arguments already split into elements; every command builder here uses it except
         * mergeWithMusic, which sends one string through cmd.
         */
        @JvmStatic fun cmdFromArray(cmd: Array<out String>, log: TextCallback?): Int = FFmpegNative.cmdFromArray(cmd, log)

        /**
         * Goes straight to native and ignores mCancelCallback; the instance cancel(immediately,
         * callback) builds on it.
         */
        @JvmStatic fun cancel(): Int = FFmpegNative.cancel()

        @JvmStatic fun getVideoWidth(videoHandleId: Int): Int = FFmpegNative.getVideoWidth(videoHandleId)

        @JvmStatic fun getVideoHeight(videoHandleId: Int): Int = FFmpegNative.getVideoHeight(videoHandleId)

        @JvmStatic fun getVideoAngle(videoHandleId: Int): Int = FFmpegNative.getVideoAngle(videoHandleId)

        @JvmStatic fun getVideoFrameRate(videoHandleId: Int): Float = FFmpegNative.getVideoFrameRate(videoHandleId)

        @JvmStatic fun getVideoDuraction(videoHandleId: Int): Int = FFmpegNative.getVideoDuraction(videoHandleId)

        @JvmStatic fun getVideoDuractionFrame(videoHandleId: Int): Int = FFmpegNative.getVideoDuractionFrame(videoHandleId)

        @JvmStatic fun getVideoDuractionMS(videoHandleId: Int): Int = FFmpegNative.getVideoDuractionMS(videoHandleId)

        @JvmStatic fun openVideo(videoHandleId: Int, filename: String, playSound: Boolean): Int = FFmpegNative.openVideo(videoHandleId, filename, playSound)

        /**
         * Returns a handle id without setting up decoding; openVideo(path) below wraps that id.
         */
        @JvmStatic fun openVideoWithoutDecode(filename: String): Int = FFmpegNative.openVideoWithoutDecode(filename)

        @JvmStatic fun getVideoImageToBuffer(videoHandleId: Int, width: Int, height: Int, rotation: Int, byteBuffer: ByteBuffer): Int = FFmpegNative.getVideoImageToBuffer(videoHandleId, width, height, rotation, byteBuffer)

        @JvmStatic fun closeVideo(videoHandleId: Int) = FFmpegNative.closeVideo(videoHandleId)

        @JvmStatic fun seekVideo(videoHandleId: Int, seektime: Long) = FFmpegNative.seekVideo(videoHandleId, seektime)

        /**
         * The defaults let Kotlin callers advance one frame without drawing to a texture or
         * recording.
         */
        @JvmStatic fun updateOneFrame(videoHandleId: Int, isDrawToTexture: Boolean = false, isRecord: Boolean = false): Int = FFmpegNative.updateOneFrame(videoHandleId, isDrawToTexture, isRecord)

        @JvmStatic fun captureVideoToBitmap(videoId: Int): Bitmap = FFmpegNative.captureVideoToBitmap(videoId)

        @JvmStatic fun setVideoFrameByFrameSeek(videoHandleId: Int, isEnable: Boolean): Int = FFmpegNative.setVideoFrameByFrameSeek(videoHandleId, isEnable)

        /**
         * Runs on first use of the companion, before any native call made from here; any Throwable
         * from loadLibrary, such as UnsatisfiedLinkError, falls back to FFmpegNative.load with the
         * application context.
         */
        init {
            try {
                System.loadLibrary("ffmpegwrapper")
            } catch (error: Throwable) {
                FFmpegNative.load(ApplicationLoader.applicationContext())
            }
        }

        private val TAG = FFmpegWrapper::class.java!!.getSimpleName()

        /**
         * Software H.264 encoder named by every re-encoding command; stream-copy commands (trim,
         * mute, rotate) do not use it.
         */
        private val V_CODEC = "libopenh264"
        const val BITRATE_MEDIUM = 4 * 1000 * 1000 // 4Mbps
        private val DEFAULT_FPS = 30.0f

        /**
         * Kotlin's default lazy mode is synchronized, so concurrent first reads of instance still
         * build a single wrapper.
         */
        private val instanceDelegate = lazy { FFmpegWrapper() }

        @JvmStatic
        val instance: FFmpegWrapper
            get() = instanceDelegate.value

        /**
         * The explicit JvmName keeps this one-argument overload visible to Java as openVideo; the
         * returned handle wraps the id from openVideoWithoutDecode.
         */
        @JvmName("openVideo")
        @JvmStatic fun openVideo(path: String): FFmpegFileHandle = FFmpegFileHandle(openVideoWithoutDecode(path))
    }

    open fun initCodec() {
        // Locking on the instance plus the early return means probing happens once; a concurrent
        // second caller waits, then returns at once.
        synchronized(this) {
            if (_isInitial) return

            var encoder: MediaCodec? = null
            try {
                setDebug(0)

                // The encoder is created only to learn the device's default AVC encoder name and
                // is released in finally.
                encoder = MediaCodec.createEncoderByType("video/avc")

                var codec: MediaCodecInfo
                var types: Array<String>
                var codecCount = MediaCodecList.getCodecCount()
                for (codecId in 0 until codecCount) {
                    codec = MediaCodecList.getCodecInfoAt(codecId)

                    // Only the codec list entry whose name matches that encoder is inspected.
                    if (codec.name != encoder!!.name) continue
                    types = codec.supportedTypes
                    for (j in types.indices) {
                        val capabilities = codec.getCapabilitiesForType(types[j])
                        capabilities.getAudioCapabilities()
                        // Types without video capabilities are skipped, and the first type that
                        // has them decides. Semi-planar wins over planar, so an encoder listing
                        // both gets init(COLOR_FormatYUV420SemiPlanar).
                        val videoCapabilities = capabilities.getVideoCapabilities() ?: continue
                        if (capabilities.colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                            init(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            return
                        } else if (capabilities.colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                            init(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                            return
                        }
                        // 0 is sent when that first video type lists neither YUV420 layout.
                        init(0)
                        return
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Set even on failure or when no entry matched, so later calls never retry the
                // probe.
                _isInitial = true
                encoder?.release()
            }
        }
    }

    /**
     * Sends the color format as a "-init" argument pair through the static runner with no
     * callback, so _isProcessing is not touched.
     */
    open fun init(colorFormat: Int) {
        ConsoleLog.e(TAG, "init = $colorFormat")
        val init = arrayOf("-init", colorFormat.toString())
        cmdFromArray(init, null)
    }

    private fun execute(command: String, textCallback: TextCallback?) {
        ConsoleLog.v(TAG, "execute = $command")
        // Set before the native call so that a cancel made during the run stores its callback
        // instead of firing it at once.
        _isProcessing = true
        cmd(command, wrapTextCallback(textCallback))
    }

    private fun execute(command: Array<out String>, textCallback: TextCallback?) {
        ConsoleLog.v(TAG, "execute = ${Arrays.toString(command)}")
        _isProcessing = true
        cmdFromArray(command, wrapTextCallback(textCallback))
    }

    /**
     * Same steps as execute with the string form; neither variant goes through mQueue.
     */
    private fun executeImmediately(command: String, textCallback: TextCallback?) {
        ConsoleLog.e(TAG, "executeImmediately = $command")
        _isProcessing = true
        cmd(command, wrapTextCallback(textCallback))
    }

    private fun executeImmediately(command: Array<out String>, textCallback: TextCallback?) {
        ConsoleLog.v(TAG, "executeImmediately = ${Arrays.toString(command)}")
        _isProcessing = true
        cmdFromArray(command, wrapTextCallback(textCallback))
    }

    /**
     * Queued work is dropped first, so nothing still waiting starts after the cancel. If nothing
     * is running, the callback fires at once. Otherwise it is kept and called from
     * wrapTextCallback when the run finishes. A second cancel before that
     * replaces the stored callback.
     */
    fun cancel(immediately: Boolean, callback: Callback) {
        ConsoleLog.e(TAG, "cancel { immediately: $immediately, processing: $_isProcessing }")
        mQueue.cleanupQueue()
        if (!isProcessing) {
            callback.call()
            return
        }
        mCancelCallback = callback
        // In both branches the stored callback is fired later by wrapTextCallback's onFinish, not
        // by this method.
        if (immediately) cancel()
        else mQueue.postRunnable(Runnable{ cancel() })
    }

    fun convertVideo(sourceFile: String, targetFile: String, bitrate: Int, callback: FFmpegCallback<*>) {
        // Re-encodes video at bitrate bits per second (BITRATE_MEDIUM gives 4000000) and copies
        // audio unchanged; faststart places the index at the file start, and "-threads 0" lets
        // ffmpeg choose the thread count.
        execute(arrayOf("FFmpeg", "-i", sourceFile, "-b:v", bitrate.toString(), "-y", "-f", "mp4", "-vcodec", V_CODEC, "-cpuflags", "neon", "-acodec", "copy", "-sws_flags", "fast_bilinear", "-threads", "0", "-movflags", "faststart", targetFile), attachProgressCallback(callback))
    }

    /**
     * Defaults isMute to false, so audio is copied.
     */
    fun scaleVideoNoRestrictionOnDirection(sourceFile: String, targetFile: String, width: Int, height: Int, bitrate: Int, callback: FFmpegCallback<*>) =
        scaleVideoNoRestrictionOnDirection(sourceFile, targetFile, width, height, bitrate, false, callback)

    /** As above; with isMute the audio is dropped instead of copied. */
    fun scaleVideoNoRestrictionOnDirection(sourceFile: String, targetFile: String, width: Int, height: Int, bitrate: Int, isMute: Boolean, callback: FFmpegCallback<*>) {
        val w = width
        val h = height
        val cmd = arrayListOf<String>()
        cmd.add("FFmpeg")
        cmd.add("-i")
        cmd.add(sourceFile)
        // Scales so the frame covers w by h while keeping display aspect, rounding each side up to
        // an even number. Example: 1920x1080 with sar 1, w=h=720 gives factor max(0.375,
        // 0.667)=0.667, so 1280x720. The \\, escapes commas inside the filter expression.
        val expr = "ceil((iw*sar)*max($w/(iw*sar)\\,$h/ih)/2)*2:ceil(ih*max($w/(iw*sar)\\,$h/ih)/2)*2"

        cmd.add("-vf")
        // A crop without x:y takes the window from the centre in ffmpeg, so 1280x720 becomes the
        // middle 720x720.
        cmd.add("[v1]scale=$expr[v2];[v2]crop=$w:$h")
        cmd.add("-y")
        cmd.add("-f")
        cmd.add("mp4")
        cmd.add("-b:v")
        cmd.add(bitrate.toString())
        cmd.add("-vcodec")
        cmd.add(V_CODEC)
        cmd.add("-threads")
        cmd.add("0")
        cmd.add("-cpuflags")
        cmd.add("neon")
        cmd.add("-movflags")
        cmd.add("faststart")
        if (isMute) {
            cmd.add("-an")
        } else {
            cmd.add("-acodec")
            cmd.add("copy")
        }
        cmd.add(targetFile)
        ConsoleLog.d("$TAG => scaleVideoNoRestrictionOnDirection() => cmd: ${cmd.joinToString(" ")}")
        execute(cmd.toTypedArray(), attachProgressCallback(callback))
    }

    /**
     * Crops the left/top/width/height rectangle, then scales it to a fixed 320x320 at 1200k with
     * crf 28, copying audio.
     */
    open fun cropVideoImmediately(sourceFile: String, targetFile: String, left: Int, top: Int, width: Int, height: Int, isMute: Boolean, callback: FFmpegCallback<*>?) {
        executeImmediately(arrayOf("ffmpeg", "-i", sourceFile,
                "-vf", "crop=$width:$height:$left:$top,scale=320:320", "-vcodec", V_CODEC, "-acodec", "copy",
                "-crf", "28", "-b:v", "1200k", "-y", targetFile), attachProgressCallback(callback))
    }

    /**
     * Like trimVideo, muteVideo, mergeWithMusic, rotateVideo and flipHorizontalVideo, this runs
     * through execute. isProcessing therefore stays true during it, and cancel calls its callback
     * on finish.
     */
    open fun rotateAndTrimVideo(sourceFile: String, targetFile: String, beginMS: Long, endMS: Long, rotate: Int, callback: FFmpegCallback<*>?) {
        // Example: beginMS 3723456 gives millis 456, seconds 3723, minutes 62, hour 1; after the
        // modulo steps startTime is "01:02:03.456".
        val begin = beginMS.toInt()
        val beginMillis = begin % 1000
        val beginSec = begin / 1000
        val beginMin = beginSec / 60
        val beginHour = beginMin / 60

        val beginMin2 = beginMin % 60
        val beginSec2 = beginSec % 60
        // -t takes the length, not the end time, so the end is subtracted from the begin first;
        // the same splitting then formats it.
        val durationMS = (endMS - beginMS).toInt()
        val durationMS2 = durationMS % 1000
        val durationSec = durationMS / 1000
        val durationMin = durationSec / 60
        val durationHour = durationMin / 60

        val durationMin2 = durationMin % 60
        val durationSec2 = durationSec % 60

        val startTime = String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d",
                beginHour,
                beginMin2, beginSec2, beginMillis)

        val duration = String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d",
                durationHour,
                durationMin2, durationSec2, durationMS2)

        // With "-c copy" nothing is re-encoded; the rotation is written only as a rotate metadata
        // tag on the first video stream.
        val cmd = arrayOf("ffmpeg", "-ss", startTime, "-t", duration, "-avoid_negative_ts", "1",
                "-accurate_seek", "-i", sourceFile, "-c", "copy", "-metadata:s:v:0", "rotate=$rotate","-threads","0", "-y", "-g", "30", "-async", "1", "-strict", "-2",
                targetFile)
        ConsoleLog.d("$TAG => rotateAndTrimVideo() => cmd: ${cmd.joinToString(" ")}")
        execute(cmd, attachProgressCallback(callback))
    }

    open fun trimVideo(sourceFile: String, targetFile: String, beginMS: Long, endMS: Long, callback: FFmpegCallback<*>?) {
        // Same time splitting as rotateAndTrimVideo, for example 90500 ms becoming "00:01:30.500";
        // the command only lacks the rotate tag.
        val begin = beginMS.toInt()
        val beginMillis = begin % 1000
        val beginSec = begin / 1000
        val beginMin = beginSec / 60
        val beginHour = beginMin / 60

        val beginMin2 = beginMin % 60
        val beginSec2 = beginSec % 60
        val durationMS = (endMS - beginMS).toInt()
        val durationMS2 = durationMS % 1000
        val durationSec = durationMS / 1000
        val durationMin = durationSec / 60
        val durationHour = durationMin / 60

        val durationMin2 = durationMin % 60
        val durationSec2 = durationSec % 60

        val startTime = String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d",
                beginHour,
                beginMin2, beginSec2, beginMillis)

        val duration = String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d",
                durationHour,
                durationMin2, durationSec2, durationMS2)

        val cmd = arrayOf("ffmpeg", "-ss", startTime, "-t", duration, "-avoid_negative_ts", "1",
                "-accurate_seek", "-i", sourceFile, "-c", "copy", "-threads","0", "-y", "-g", "30", "-async", "1", "-strict", "-2",
                targetFile)
        ConsoleLog.d("$TAG => trimVideo() => cmd: ${cmd.joinToString(" ")}")
        execute(cmd, attachProgressCallback(callback))
    }

    open fun muteVideo(sourceFile: String, taragetFile: String, callback: FFmpegCallback<*>) {
        // Copies every kept stream and drops audio; attachCallback means no progress is reported.
        val cmd = arrayOf("ffmpeg", "-i", sourceFile, "-c", "copy", "-an", taragetFile)
        ConsoleLog.d("$TAG => muteVideo() => cmd: ${cmd.joinToString(" ")}")
        execute(cmd, attachCallback(callback))
    }

    open fun mergeWithMusic(videoSource: String, musicSource: String?, outFile: String, callback: FFmpegCallback<*>) {
        val string: String
        // With music, video comes from the first input and audio from the second, and the video is
        // copied. Without music, only the video codec is set to copy.
        if (musicSource != null) {
            string = "ffmpeg -i " + videoSource +
                    " -i " + musicSource +
                    " -map 0:v -map 1:a" +
                    " -vcodec copy " +
                    outFile
        } else {
            string = "ffmpeg -i " + videoSource +
                    " -vcodec copy " +
                    outFile
        }

        execute(string, attachProgressCallback(callback))
    }

    open fun rotateVideo(sourceFile: String, taragetFile: String, rotate: Int, callback: FFmpegCallback<*>) {
        // Stream copy with only the rotate tag changed, so pixels are not touched.
        val cmd = arrayOf("ffmpeg", "-i", sourceFile, "-c", "copy", "-metadata:s:v:0", "rotate=$rotate", taragetFile)
        execute(cmd, attachCallback(callback))
    }

    open fun flipHorizontalVideo(sourceFile: String, targetFile: String, callback: FFmpegCallback<*>) {
        // Unlike rotateVideo this re-encodes: mirrored frames at 30 fps and 2000k, audio copied.
        val cmd = arrayOf("ffmpeg", "-i", sourceFile, "-vf", "hflip", "-vcodec", V_CODEC, "-b:v", "2000k", "-r", "30", "-crf", "18", "-c:a", "copy", targetFile)
        execute(cmd, attachCallback(callback))
    }

    open fun addWatermark(sourceFile: String, outputFile: String, bitrate: Int, newLogoOverlay: WatermarkOverlay, callback: FFmpegCallback<*>) {
        ConsoleLog.v(TAG, "addWatermark { source: $sourceFile, target: $outputFile,\nnewLogo: $newLogoOverlay }")
        // Example: left 20, top 40 gives "[0:v][1:v]overlay=x=20:y=40[bt1]"; the mapped [bt1] is
        // the video output, and "0:a?" adds source audio only if present.
        val expr = String.format(Locale.ENGLISH, "[0:v][1:v]overlay=x=%d:y=%d[bt1]", newLogoOverlay.left, newLogoOverlay.top)

        execute(arrayOf("FFmpeg", "-i", sourceFile, "-i", newLogoOverlay.path, "-filter_complex", expr, "-map", "[bt1]",
                "-map", "0:a?", "-vcodec", V_CODEC, "-acodec", "copy", "-b:v", bitrate.toString(), "-threads", "0", "-y", outputFile), attachProgressCallback(callback))
    }

    fun convertScaleAndReverse(sourceFile: String, targetFile: String, beginTimeSec: Float, durationTimeSec: Float, scale: Rect, bitrate: Int, callback: FFmpegCallback<*>) {

        // Example: beginTimeSec 75.5 gives hour 0, minute 1 and seconds 15.5, formatted as
        // "00:01:15.500000"; duration is split the same way.
        val startHour = beginTimeSec.toInt() / 3600
        val startMin = beginTimeSec.toInt() / 60 % 60

        val endHour = durationTimeSec.toInt() / 3600
        val endMin = durationTimeSec.toInt() / 60 % 60

        val ss = "-ss"
        val startTime = String.format(Locale.ENGLISH, "%02d:%02d:%02f", startHour, startMin, (beginTimeSec - startHour * 3600 - startMin * 60))
        val t = "-t"
        val duration = String.format(Locale.ENGLISH, "%02d:%02d:%02f", endHour, endMin, (durationTimeSec - endHour * 3600 - endMin * 60))
        val i = "-i"

        // The filter joins the clip with a reversed copy, so the output plays forward and then
        // backward; only the Rect's width and height set the output size.
        val cmd = arrayOf("ffmpeg", ss, startTime, t, duration, i, sourceFile, "-filter_complex", "[0:v]reverse,fifo[r];[0:v][r] concat=n=2:v=1 [v]", "-map", "[v]", "-s", "" + scale.width() + "x" + scale.height(), "-b:v", bitrate.toString(), "-c:v", V_CODEC, "-cpuflags", "neon", "-sws_flags", "fast_bilinear", "-y", "-threads", "0", targetFile)

        execute(cmd, attachProgressCallback(callback))
    }

    fun transposeVideo(sourceFile: String, taragetFile: String, transpose: Int, callback: FFmpegCallback<*>) {
        // transpose follows ffmpeg's numbering, where 1 turns 90 degrees clockwise; audio is
        // copied.
        execute(arrayOf("ffmpeg", "-i", sourceFile, "-vf", "transpose=$transpose", "-c:v", V_CODEC, "-cpuflags", "neon", "-sws_flags", "fast_bilinear", "-acodec", "copy", taragetFile), attachCallback(callback))
    }

    /**
     * Writes the video's first frame, turned clockwise by quarterTurns quarter turns (the caller
     * counts them from the display rotation, so the stream's own rotation tag is not applied) and
     * scaled to size, as an image to targetFile. On success the callback's result is targetFile.
     */
    fun extractFrame(sourceFile: String, targetFile: String, size: Size, quarterTurns: Int, callback: FFmpegCallback<String>) {
        // floorMod keeps the count in 0..3, so -1 becomes 3 clockwise turns and 5 becomes 1.
        val turns = List(Math.floorMod(quarterTurns, 4)) { "transpose=1" }
        // Example: quarterTurns 1 and size 320x240 give "transpose=1,scale=320:240"; scaling comes
        // last, so size applies to the turned frame.
        val filter = (turns + "scale=${size.width}:${size.height}").joinToString(",")
        execute(arrayOf("ffmpeg", "-noautorotate", "-i", sourceFile, "-frames:v", "1", "-vf", filter, "-y", targetFile), attachFileCallback(targetFile, callback))
    }

    /**
     * Writes the frame at timeMs, scaled to width x height, as an image to targetFile (format by its
     * extension; JPEG for a file without one, as the publisher's temp files are). On success the
     * callback's result is targetFile.
     */
    fun extractFrame(sourceFile: String, targetFile: String, timeMs: Long, width: Int, height: Int, callback: FFmpegCallback<String>) {
        // -ss before -i seeks in the input; timeMs 1500 becomes "1.500", and Locale.ENGLISH keeps
        // the dot as decimal mark.
        val cmd = arrayOf("ffmpeg", "-ss", String.format(Locale.ENGLISH, "%.3f", timeMs / 1000.0), "-i", sourceFile,
                "-frames:v", "1", "-s", "${width}x$height", "-f", "image2", "-y", targetFile)
        execute(cmd, attachFileCallback(targetFile, callback))
    }

    /** Progress lines are ignored; on success the result is the written file. */
    private fun attachFileCallback(targetFile: String, callback: FFmpegCallback<String>): TextCallback {
        return object : TextCallback {
            override fun onProgress(message: String) {}

            override fun onFinish(isCancelled: Boolean, isSuccess: Boolean) {
                // A cancel is reported only as onCancelled; on failure the result is null.
                if (isCancelled) callback.onCancelled()
                else callback.onFinish(isSuccess, if (isSuccess) targetFile else null)
            }
        }
    }

    /**
     * Progress lines are dropped, and the finish result is always null.
     */
    private fun attachCallback(callback: FFmpegCallback<*>): TextCallback {
        return object : TextCallback {
            override fun onProgress(message: String) {
                //nop
            }

            override fun onFinish(isCancelled: Boolean, isSuccess: Boolean) {
                if (isCancelled) callback.onCancelled()
                else callback.onFinish(isSuccess, null)
            }

        }
    }

    /**
     * One parser per command; every native line is logged and parsed, and any Int the parser emits
     * goes to callback.onProgress. With a null callback, lines and finish are only logged.
     */
    private fun attachProgressCallback(callback: FFmpegCallback<*>?): TextCallback {
        return object: TextCallback {
            var parser = FFMpegMessageParser()
            var parserCallback = Consumer<Int> { if (callback != null) callback.onProgress(it) }

            override fun onProgress(message: String) {
                ConsoleLog.v(TAG, message)
                parser.parse(message, parserCallback)
            }

            override fun onFinish(isCancelled: Boolean, isSuccess: Boolean) {
                ConsoleLog.v(TAG, "onFinish: isCancelled: $isCancelled, isSuccess: $isSuccess")
                if (isCancelled) callback?.onCancelled()
                else callback?.onFinish(isSuccess, null)
            }
        }
    }

    /**
     * Every execute path wraps its adapter here, so the shared flag and pending cancel are handled
     * the same way for all commands.
     */
    private fun wrapTextCallback(callback: TextCallback?): TextCallback {
        return object: TextCallback {
            override fun onProgress(message: String) {
                callback?.onProgress(message)
            }

            override fun onFinish(isCancelled: Boolean, isSuccess: Boolean) {
                callback?.onFinish(isCancelled, isSuccess)
                // Cleared only after the caller's onFinish, so inside it isProcessing still reads
                // true. A cancel made there stores its callback, which the next lines then fire at
                // once.
                _isProcessing = false
                if (mCancelCallback != null) {
                    mCancelCallback?.call()
                    mCancelCallback = null
                }
            }
        }
    }
}
