/*
 * Routes method calls from one Flutter method channel to video and image routines in
 * FFmpegWrapper, VideoUtils and BitmapUtils, and answers each call with a map from
 * getCallbackResult. initMethod registers a single handler. For each call it reads typed arguments
 * by key, answers with an error when a required argument is null or the source file is absent, and
 * otherwise moves the work onto a plain Thread or an IO coroutine. FFmpegWrapper jobs report back
 * through FFmpegCallback objects whose onFinish and onCancelled post the reply through the
 * activity, while VideoUtils and BitmapUtils calls run synchronously on the worker.
 * FFmpegWrapper.instance is shared by every handler, so the cancel method and the headshot-video
 * crop can stop a job that another call started.
 */
package com.talrato.placey.channel

import android.app.Activity
import android.media.MediaScannerConnection
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.base.FileSystem
import com.talrato.placey.util.BitmapUtils
import com.talrato.placey.util.VideoUtils
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * This handles the "com.talrato.placey/ffmpeg" Flutter channel. Every status reply is a map built by
 * getCallbackResult. Long work runs off the main thread, and replies are mostly posted back
 * through runOnUiThread, because MethodChannel.Result is meant to be answered on the platform main
 * thread.
 */
object MethodChannelFFmpeg {

    /**
     * Width and height pairs handed to the scaling and thumbnail routines. convertVideo scales to
     * 720 by 1280, makeVideoAllImages writes 720x1280, 360x640 and 240x240 images, and the
     * headshot crops are scaled to 256 and 640 squares.
     */
    private const val OUTPUT_VIDEO_WIDTH = 720
    private const val OUTPUT_VIDEO_HEIGHT = 1280
    private const val THUMB_WIDTH = 240
    private const val THUMB_HEIGHT = 240
    private const val COVER_WIDTH = 720
    private const val COVER_HEIGHT = 1280
    private const val SMALL_COVER_WIDTH = 360
    private const val SMALL_COVER_HEIGHT = 640
    private const val HEAD_SHOT_THUMB_SIZE = 256
    private const val HEAD_SHOT_LARGE_THUMB_SIZE = 640
    private const val HEAD_SHOT_VIDEO_SIZE = 320

    /**
     * Keys of every reply map: result holds a boolean that is true only for SUCCESS, and status
     * holds CallbackStatus.value.
     */
    private const val CALLBACK_STATUS = "status"
    private const val CALLBACK_RESULT = "result"

    /**
     * Keys looked up with call.argument; the text must match the caller's argument map exactly. A
     * key the caller leaves out reads as null, which trips the null check of any handler that
     * needs it.
     */
    private const val ARGUMENT_SOURCE_PATH = "source_path"
    private const val ARGUMENT_TARGET_PATH = "target_path"
    private const val ARGUMENT_START_TRIM_POSITION = "start_trim_pos"
    private const val ARGUMENT_END_TRIM_POSITION = "end_trim_pos"
    private const val ARGUMENT_WIDTH = "width"
    private const val ARGUMENT_HEIGHT = "height"
    private const val ARGUMENT_COVER_PATH = "cover_path"
    private const val ARGUMENT_SMALL_COVER_PATH = "small_cover_path"
    private const val ARGUMENT_THUMBNAIL_PATH = "thumbnail_path"
    private const val ARGUMENT_LARGE_THUMBNAIL_PATH = "large_thumbnail_path"
    private const val ARGUMENT_TOP = "top"
    private const val ARGUMENT_LEFT = "left"
    private const val ARGUMENT_ROTATION = "rotation"
    private const val ARGUMENT_ROTATE_TIMES = "rotate_times"
    private const val ARGUMENT_MUTE = "mute"

    /**
     * Names matched against call.method; any other name reaches the else branch and is answered
     * with result.notImplemented().
     */
    private const val METHOD_MAKE_THUMBNAIL = "makeThumbnail"
    private const val METHOD_MAKE_VIDEO_ALL_IMAGES = "makeVideoAllImages"
    private const val METHOD_TRIM_VIDEO = "trimVideo"
    private const val METHOD_CONVERT_MP4 = "convertMp4"
    private const val METHOD_ROTATE_VIDEO = "rotateVideo"
    private const val METHOD_ROTATE_AND_TRIM_VIDEO = "rotateAndTrimVideo"
    private const val METHOD_CROP_HEADSHOT_IMAGE = "cropHeadshotImage"
    private const val METHOD_CROP_HEADSHOT_VIDEO = "cropHeadshotVideo"
    private const val METHOD_CONVERT_VIDEO = "convertVideo"
    private const val METHOD_SAVE_TO_ALBUM = "saveToAlbum"
    private const val METHOD_CANCEL = "cancel"
    private const val METHOD_FLIP_HORIZONTAL_VIDEO = "flipHorizontalVideo"

    /**
     * Registers the handler for the channel name; a later call with the same messenger replaces
     * this handler. The activity is captured by every branch and is used for runOnUiThread and for
     * the media scanner.
     */
    @JvmStatic
    fun initMethod(activity: Activity, binaryMessenger: BinaryMessenger) {
        // Each branch first reads and null-checks its arguments; return@setMethodCallHandler
        // leaves only this lambda, so after a failed check no file is opened and no worker is
        // started.
        MethodChannel(binaryMessenger, "com.talrato.placey/ffmpeg").setMethodCallHandler { call, result ->
            when (call.method) {
                // Grabs one frame with VideoUtils.makeThumbnail on a plain Thread; that call's
                // boolean becomes SUCCESS or FAIL.
                METHOD_MAKE_THUMBNAIL -> {
                    val sourcePath = call.argument<String>(ARGUMENT_SOURCE_PATH)
                    val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)
                    val trimPos = call.argument<Int>(ARGUMENT_START_TRIM_POSITION)
                    val width = call.argument<Int>(ARGUMENT_WIDTH)
                    val height = call.argument<Int>(ARGUMENT_HEIGHT)

                    // All five arguments are required, and a single null ends the call with the
                    // NULL error.
                    if (sourcePath == null || targetPath == null ||
                        trimPos == null || width == null || height == null
                    ) {
                        // result.error reaches the Dart caller as a PlatformException with code
                        // NULL rather than as a status map, unlike every outcome of the work
                        // itself.
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                        return@setMethodCallHandler
                    }

                    val sourceFile = File(sourcePath)

                    // A source path that does not exist gets the same NULL code and message as a
                    // null argument, so the caller cannot tell the two cases apart from the reply.
                    if (sourceFile.exists()) {
                        Thread {
                            // The last argument, 0, sits in the position where makeVideoAllImages
                            // passes rotateTimes.
                            val success = VideoUtils.makeThumbnail(
                                sourcePath, targetPath, trimPos,
                                width, height, 0
                            )
                            // The reply is sent only after makeThumbnail has returned on this
                            // worker thread.
                            activity.runOnUiThread {
                                val status = if (success) CallbackStatus.SUCCESS else CallbackStatus.FAIL
                                result.success(getCallbackResult(status))
                            }
                        }.start()
                    } else {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                    }
                }
                // Trims with one FFmpegWrapper job. The Int positions are widened with toLong(),
                // which cannot overflow; for example, 1500 becomes 1500L.
                METHOD_TRIM_VIDEO -> {
                    val sourcePath = call.argument<String>(ARGUMENT_SOURCE_PATH)
                    val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)
                    val startTrimPos = call.argument<Int>(ARGUMENT_START_TRIM_POSITION)
                    val endTrimPos = call.argument<Int>(ARGUMENT_END_TRIM_POSITION)

                    if (sourcePath == null || targetPath == null ||
                        startTrimPos == null || endTrimPos == null
                    ) {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                        return@setMethodCallHandler
                    }

                    val sourceFile = File(sourcePath)

                    if (sourceFile.exists()) {
                        GlobalScope.launch(Dispatchers.IO) {
                            // The wrapper may invoke these callbacks from its own thread, so each
                            // reply goes through runOnUiThread. onProgress is empty, so progress
                            // is never sent over the channel.
                            FFmpegWrapper.instance.trimVideo(sourcePath, targetPath, startTrimPos.toLong(), endTrimPos.toLong(), object : FFmpegWrapper.FFmpegCallback<Any>() {
                                override fun onFinish(success: Boolean, data: Any?) {
                                    activity.runOnUiThread {
                                        val status = if (success) CallbackStatus.SUCCESS else CallbackStatus.FAIL
                                        result.success(getCallbackResult(status))
                                    }
                                }

                                override fun onProgress(progress: Int) {

                                }

                                // A job stopped through the cancel method ends here. The caller
                                // then gets a third outcome, result false with status
                                // CANCEL.value, which it can tell apart from FAIL only by the
                                // status key.
                                override fun onCancelled() {
                                    activity.runOnUiThread {
                                        result.success(getCallbackResult(CallbackStatus.CANCEL))
                                    }
                                }
                            })
                        }.start()
                    } else {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                    }
                }
                // Re-encodes with convertVideo, passing 4000000 as its third argument. There is no
                // rotation, trim, scale or mute step here, unlike convertVideo below.
                METHOD_CONVERT_MP4 -> {
                    val sourcePath = call.argument<String>(ARGUMENT_SOURCE_PATH)
                    val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)

                    if (sourcePath == null || targetPath == null) {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                        return@setMethodCallHandler
                    }

                    val sourceFile = File(sourcePath)

                    if (sourceFile.exists()) {
                        GlobalScope.launch(Dispatchers.IO) {
                            // Same callback pattern as trimVideo: finish maps the flag to SUCCESS
                            // or FAIL, and cancel answers CANCEL.
                            FFmpegWrapper.instance.convertVideo(sourcePath, targetPath, 4000000, object : FFmpegWrapper.FFmpegCallback<Any>() {
                                override fun onFinish(success: Boolean, data: Any?) {
                                    activity.runOnUiThread {
                                        val status = if (success) CallbackStatus.SUCCESS else CallbackStatus.FAIL
                                        result.success(getCallbackResult(status))
                                    }
                                }

                                override fun onProgress(progress: Int) {

                                }

                                override fun onCancelled() {
                                    activity.runOnUiThread {
                                        result.success(getCallbackResult(CallbackStatus.CANCEL))
                                    }
                                }
                            })
                        }.start()
                    } else {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                    }
                }
                // Chains up to three FFmpegWrapper jobs, each started from the onFinish of the one
                // before, with intermediate output in temp files from FileSystem.getTempFile. With
                // mute false, the source goes to tempA (rotated and trimmed), tempA is scaled into
                // targetPath, and tempA is deleted. With mute true, the path is source, tempA,
                // tempB, targetPath, and both temps are deleted.
                METHOD_CONVERT_VIDEO -> {
                    val sourcePath = call.argument<String>(ARGUMENT_SOURCE_PATH)
                    val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)
                    val rotation = call.argument<Int>(ARGUMENT_ROTATION)
                    val startTrimPos = call.argument<Int>(ARGUMENT_START_TRIM_POSITION)
                    val endTrimPos = call.argument<Int>(ARGUMENT_END_TRIM_POSITION)
                    val mute = call.argument<Boolean>(ARGUMENT_MUTE)

                    // All six arguments are required, including mute, which is read as a Boolean.
                    if (sourcePath == null || targetPath == null ||
                        rotation == null || startTrimPos == null || endTrimPos == null ||
                        mute == null
                    ) {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                        return@setMethodCallHandler
                    }

                    val sourceFile = File(sourcePath)

                    if (sourceFile.exists()) {
                        Thread {
                            // Made before the first job. The failure branch of step 1 and every
                            // outcome of steps 2 and 3 delete it.
                            val rotationTempFile = FileSystem.getTempFile("", ".mp4")
                            /**
                             * Step 1: Rotate and trim video
                             */
                            FFmpegWrapper.instance
                                .rotateAndTrimVideo(
                                    sourcePath,
                                    rotationTempFile.absolutePath,
                                    startTrimPos.toLong(),
                                    endTrimPos.toLong(),
                                    rotation,
                                    object : FFmpegWrapper.FFmpegCallback<Any>() {
                                        override fun onFinish(success: Boolean, data: Any?) {
                                            // Requires both the reported success and an output
                                            // file on disk, so a job that reports success without
                                            // writing anything leads to FAIL.
                                            if (success && rotationTempFile.exists()) {
                                                // When mute is true, the scale result goes to a
                                                // second temp file because step 3 writes targetPath.
                                                // When mute is false, step 2 writes targetPath
                                                // directly and step 3 is skipped.
                                                val convertTempFile =
                                                    if (mute) FileSystem.getTempFile("", ".mp4")
                                                    else File(targetPath)
                                                /**
                                                 * Step 2: Scale video to specific width and height
                                                 */
                                                FFmpegWrapper.instance
                                                    .scaleVideoNoRestrictionOnDirection(
                                                        rotationTempFile.absolutePath,
                                                        convertTempFile.absolutePath,
                                                        OUTPUT_VIDEO_WIDTH,
                                                        OUTPUT_VIDEO_HEIGHT,
                                                        4000000,
                                                        object : FFmpegWrapper.FFmpegCallback<Any>() {
                                                            override fun onFinish(success: Boolean, data: Any?) {
                                                                // With mute false, convertTempFile is
                                                                // File(targetPath), so this check tests the final
                                                                // output itself.
                                                                if (success && convertTempFile.exists()) {
                                                                    if (!mute) {
                                                                        rotationTempFile.delete()
                                                                        // Asks the media scanner to index targetPath so
                                                                        // other apps can see the video. The null mime types
                                                                        // and null callback mean nothing waits for the scan
                                                                        // to end.
                                                                        MediaScannerConnection.scanFile(activity, arrayOf(targetPath), null, null)
                                                                        activity.runOnUiThread {
                                                                            result.success(getCallbackResult(CallbackStatus.SUCCESS))
                                                                        }
                                                                        // Leaves only this onFinish. Without it, step 3
                                                                        // would run with targetPath as both input and
                                                                        // output, and result would be answered a second
                                                                        // time.
                                                                        return
                                                                    }
                                                                    /**
                                                                     * Step 3: Mute video
                                                                     */
                                                                    FFmpegWrapper.instance
                                                                        .muteVideo(
                                                                            convertTempFile.absolutePath,
                                                                            targetPath,
                                                                            object : FFmpegWrapper.FFmpegCallback<Any>() {
                                                                                // Both temp files are removed and targetPath is
                                                                                // scanned whatever step 3 reports; only the reply
                                                                                // status follows its success flag.
                                                                                override fun onFinish(success: Boolean, data: Any?) {
                                                                                    rotationTempFile.delete()
                                                                                    convertTempFile.delete()
                                                                                    MediaScannerConnection.scanFile(activity, arrayOf(targetPath), null, null)
                                                                                    activity.runOnUiThread {
                                                                                        val status = if (success) CallbackStatus.SUCCESS else CallbackStatus.FAIL
                                                                                        result.success(getCallbackResult(status))
                                                                                    }
                                                                                }

                                                                                override fun onProgress(progress: Int) {

                                                                                }

                                                                                override fun onCancelled() {
                                                                                    rotationTempFile.delete()
                                                                                    convertTempFile.delete()
                                                                                    activity.runOnUiThread {
                                                                                        result.success(getCallbackResult(CallbackStatus.CANCEL))
                                                                                    }
                                                                                }
                                                                            }
                                                                        )
                                                                } else {
                                                                    // Step 2 failed or wrote nothing. When mute is
                                                                    // false, convertTempFile is targetPath, so this
                                                                    // delete removes whatever the scale left at the
                                                                    // target.
                                                                    rotationTempFile.delete()
                                                                    convertTempFile.delete()
                                                                    activity.runOnUiThread {
                                                                        result.success(getCallbackResult(CallbackStatus.FAIL))
                                                                    }
                                                                }
                                                            }

                                                            override fun onProgress(progress: Int) {

                                                            }

                                                            override fun onCancelled() {
                                                                // Same cleanup on cancel: with mute false, the
                                                                // delete of convertTempFile removes any partial
                                                                // targetPath.
                                                                rotationTempFile.delete()
                                                                convertTempFile.delete()
                                                                activity.runOnUiThread {
                                                                    result.success(getCallbackResult(CallbackStatus.CANCEL))
                                                                }
                                                            }
                                                        }
                                                    )
                                            } else {
                                                // Step 1 failed, so rotationTempFile is the only
                                                // file made so far, and it is removed before FAIL is
                                                // sent.
                                                rotationTempFile.delete()
                                                activity.runOnUiThread {
                                                    result.success(getCallbackResult(CallbackStatus.FAIL))
                                                }
                                            }
                                        }

                                        override fun onProgress(progress: Int) {

                                        }

                                        // Step 1 was cancelled, so no later step starts.
                                        override fun onCancelled() {
                                            activity.runOnUiThread {
                                                result.success(getCallbackResult(CallbackStatus.CANCEL))
                                            }
                                        }
                                    }
                                )
                        }.start()
                    } else {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                    }
                }
                // Rotates in one FFmpegWrapper job, passing the Int rotation on exactly as
                // received.
                METHOD_ROTATE_VIDEO -> {
                    val sourcePath = call.argument<String>(ARGUMENT_SOURCE_PATH)
                    val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)
                    val rotation = call.argument<Int>(ARGUMENT_ROTATION)

                    if (sourcePath == null || targetPath == null ||
                        rotation == null
                    ) {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                        return@setMethodCallHandler
                    }

                    val sourceFile = File(sourcePath)

                    if (sourceFile.exists()) {
                        GlobalScope.launch(Dispatchers.IO) {
                            FFmpegWrapper.instance.rotateVideo(sourcePath, targetPath, rotation, object: FFmpegWrapper.FFmpegCallback<Any>() {
                                override fun onFinish(success: Boolean, data: Any?) {
                                    activity.runOnUiThread {
                                        val status = if (success) CallbackStatus.SUCCESS else CallbackStatus.FAIL
                                        result.success(getCallbackResult(status))
                                    }
                                }

                                override fun onProgress(progress: Int) {

                                }

                                override fun onCancelled() {
                                    activity.runOnUiThread {
                                        result.success(getCallbackResult(CallbackStatus.CANCEL))
                                    }
                                }

                            })
                        }.start()
                    } else {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                    }
                }
                // Builds three images from one frame position on an IO coroutine and sends one
                // combined status. No target_path is read; the three outputs go to the cover,
                // small cover and thumbnail paths.
                METHOD_MAKE_VIDEO_ALL_IMAGES -> {
                    val sourcePath = call.argument<String>(ARGUMENT_SOURCE_PATH)
                    val coverPath = call.argument<String>(ARGUMENT_COVER_PATH)
                    val smallCoverPath = call.argument<String>(ARGUMENT_SMALL_COVER_PATH)
                    val thumbnailPath = call.argument<String>(ARGUMENT_THUMBNAIL_PATH)
                    val startTrimPos = call.argument<Int>(ARGUMENT_START_TRIM_POSITION)
                    val rotateTimes = call.argument<Int>(ARGUMENT_ROTATE_TIMES)

                    if (sourcePath == null || coverPath == null ||
                        smallCoverPath == null || thumbnailPath == null ||
                        startTrimPos == null || rotateTimes == null
                    ) {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                        return@setMethodCallHandler
                    }

                    val sourceFile = File(sourcePath)

                    if (sourceFile.exists()) {
                        GlobalScope.launch(Dispatchers.IO) {
                            // Runs synchronously on the coroutine's IO thread; the reply waits for
                            // all three images or for the first failure.
                            val success = makeVideoAllImages(sourcePath, coverPath, smallCoverPath, thumbnailPath, startTrimPos, rotateTimes)
                            activity.runOnUiThread {
                                val status = if (success) CallbackStatus.SUCCESS else CallbackStatus.FAIL
                                result.success(getCallbackResult(status))
                            }
                        }.start()
                    } else {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                    }
                }
                // The crop rectangle arrives as four Doubles and goes to BitmapUtils.cropBitmap
                // unconverted. The one crop is scaled twice, to 256x256 and to 640x640, and each
                // copy is written to its own path.
                METHOD_CROP_HEADSHOT_IMAGE -> {
                    val sourcePath = call.argument<String>(ARGUMENT_SOURCE_PATH)
                    val thumbnailPath = call.argument<String>(ARGUMENT_THUMBNAIL_PATH)
                    val largeThumbnailPath = call.argument<String>(ARGUMENT_LARGE_THUMBNAIL_PATH)
                    val top = call.argument<Double>(ARGUMENT_TOP)
                    val left = call.argument<Double>(ARGUMENT_LEFT)
                    val width = call.argument<Double>(ARGUMENT_WIDTH)
                    val height = call.argument<Double>(ARGUMENT_HEIGHT)

                    if (sourcePath == null || thumbnailPath == null ||
                            largeThumbnailPath == null || top == null ||
                            left == null || width == null || height == null
                    ) {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                        return@setMethodCallHandler
                    }

                    val sourceFile = File(sourcePath)

                    if (sourceFile.exists()) {
                        Thread {
                            // Any exception while decoding, cropping, scaling or saving lands in
                            // the catch and becomes FAIL, so past the file check the caller never
                            // gets an error code.
                            try {
                                val bitmap = BitmapUtils.getImage(sourcePath)
                                val cropBitmap = BitmapUtils.cropBitmap(bitmap, left, top, width, height)
                                val resizeThumbBitmap = BitmapUtils.scaleBitmap(cropBitmap, HEAD_SHOT_THUMB_SIZE, HEAD_SHOT_THUMB_SIZE)
                                val resizeLargeThumbBitmap = BitmapUtils.scaleBitmap(cropBitmap, HEAD_SHOT_LARGE_THUMB_SIZE, HEAD_SHOT_LARGE_THUMB_SIZE)
                                BitmapUtils.saveBitmap(resizeThumbBitmap, thumbnailPath)
                                BitmapUtils.saveBitmap(resizeLargeThumbBitmap, largeThumbnailPath)
                                // Recycling waits until both saves are done, because both scaled
                                // copies come from cropBitmap; recycling it before the second
                                // scaleBitmap would leave that call reading a recycled bitmap.
                                bitmap.recycle()
                                cropBitmap.recycle()
                                resizeThumbBitmap.recycle()
                                resizeLargeThumbBitmap.recycle()
                                activity.runOnUiThread {
                                    result.success(getCallbackResult(CallbackStatus.SUCCESS))
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                activity.runOnUiThread {
                                    result.success(getCallbackResult(CallbackStatus.FAIL))
                                }
                            }
                        }.start()
                    } else {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                    }
                }
                // Writes a 256x256 thumbnail from a grabbed frame first, then crops the video
                // itself into targetPath with an FFmpegWrapper job.
                METHOD_CROP_HEADSHOT_VIDEO -> {
                    val sourcePath = call.argument<String>(ARGUMENT_SOURCE_PATH)
                    val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)
                    val thumbnailPath = call.argument<String>(ARGUMENT_THUMBNAIL_PATH)
                    val top = call.argument<Double>(ARGUMENT_TOP)
                    val left = call.argument<Double>(ARGUMENT_LEFT)
                    val width = call.argument<Double>(ARGUMENT_WIDTH)
                    val height = call.argument<Double>(ARGUMENT_HEIGHT)

                    if (sourcePath == null || targetPath == null ||
                        thumbnailPath == null || top == null ||
                        left == null || width == null || height == null
                    ) {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                        return@setMethodCallHandler
                    }

                    val sourceFile = File(sourcePath)

                    if (sourceFile.exists()) {
                        Thread {
                            try {
                                // getVideoFrame is called with 0 as its second argument. A null
                                // bitmap answers FAIL below without any FFmpeg job starting.
                                val bitmap = BitmapUtils.getVideoFrame(sourcePath, 0)
                                if (bitmap != null) {
                                    // The frame crop uses the Double rectangle, while the video
                                    // crop below uses the same values truncated by toInt(). For
                                    // example, left 12.7 becomes 12 and width 100.9 becomes 100,
                                    // so the two crops can differ by less than one unit on each
                                    // edge.
                                    val cropBitmap = BitmapUtils.cropBitmap(bitmap, left, top, width, height)
                                    val resizeBitmap = BitmapUtils.scaleBitmap(cropBitmap, HEAD_SHOT_THUMB_SIZE, HEAD_SHOT_THUMB_SIZE)
                                    // Saved before the video job starts, so this thumbnail stays
                                    // on disk even if the video crop later fails or is cancelled.
                                    BitmapUtils.saveBitmap(resizeBitmap, thumbnailPath)
                                    bitmap.recycle()
                                    cropBitmap.recycle()
                                    resizeBitmap.recycle()
                                    // onProgress is not overridden here, so FFmpegCallback's own
                                    // onProgress applies. The status is computed before posting,
                                    // but the reply still goes out on the UI thread.
                                    val listener = object: FFmpegWrapper.FFmpegCallback<Any>() {
                                        override fun onFinish(success: Boolean, data: Any?) {
                                            val status = if (success) CallbackStatus.SUCCESS else CallbackStatus.FAIL
                                            activity.runOnUiThread {
                                                result.success(getCallbackResult(status))
                                            }
                                        }

                                        override fun onCancelled() {
                                            activity.runOnUiThread {
                                                result.success(getCallbackResult(CallbackStatus.CANCEL))
                                            }
                                        }
                                    }
                                    // The wrapper is shared, so a job started by another call may
                                    // still be running. cancel(true) is asked to stop it, and the
                                    // crop starts from cancel's completion lambda rather than
                                    // alongside the running job. That other call is then answered
                                    // through its own onCancelled.
                                    if (FFmpegWrapper.instance.isProcessing) {
                                        // Interrupt the running job before cropping
                                        FFmpegWrapper.instance.cancel(true) {
                                            FFmpegWrapper.instance.cropVideoImmediately(sourcePath, targetPath, left.toInt(), top.toInt(), width.toInt(), height.toInt(), true, listener)
                                        }
                                    } else {
                                        FFmpegWrapper.instance.cropVideoImmediately(sourcePath, targetPath, left.toInt(), top.toInt(), width.toInt(), height.toInt(), true, listener)
                                    }
                                } else {
                                    activity.runOnUiThread {
                                        result.success(getCallbackResult(CallbackStatus.FAIL))
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                activity.runOnUiThread {
                                    result.success(getCallbackResult(CallbackStatus.FAIL))
                                }
                            }
                        }.start()
                    } else {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                    }
                }
                // Runs the same job as step 1 of convertVideo, but writes straight to targetPath
                // with no scaling or muting.
                METHOD_ROTATE_AND_TRIM_VIDEO -> {
                    val sourcePath = call.argument<String>(ARGUMENT_SOURCE_PATH)
                    val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)
                    val rotation = call.argument<Int>(ARGUMENT_ROTATION)
                    val startTrimPos = call.argument<Int>(ARGUMENT_START_TRIM_POSITION)
                    val endTrimPos = call.argument<Int>(ARGUMENT_END_TRIM_POSITION)

                    if (sourcePath == null || targetPath == null ||
                        rotation == null || startTrimPos == null || endTrimPos == null
                    ) {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                        return@setMethodCallHandler
                    }

                    val sourceFile = File(sourcePath)

                    if (sourceFile.exists()) {
                        GlobalScope.launch(Dispatchers.IO) {
                            FFmpegWrapper.instance.rotateAndTrimVideo(sourcePath, targetPath, startTrimPos.toLong(), endTrimPos.toLong(), rotation, object: FFmpegWrapper.FFmpegCallback<Any>() {
                                override fun onFinish(success: Boolean, data: Any?) {
                                    activity.runOnUiThread {
                                        val status = if (success) CallbackStatus.SUCCESS else CallbackStatus.FAIL
                                        result.success(getCallbackResult(status))
                                    }
                                }

                                override fun onProgress(progress: Int) {

                                }

                                override fun onCancelled() {
                                    activity.runOnUiThread {
                                        result.success(getCallbackResult(CallbackStatus.CANCEL))
                                    }
                                }

                            })
                        }.start()
                    } else {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                    }
                }
                // Reads no arguments. The SUCCESS reply confirms the cancel request once
                // cancel(true) calls its completion lambda. The job that was stopped answers its
                // own pending call separately through its onCancelled.
                METHOD_CANCEL -> {
                    Thread {
                        FFmpegWrapper.instance.cancel(true) {
                            activity.runOnUiThread {
                                result.success(getCallbackResult(CallbackStatus.SUCCESS))
                            }
                        }
                    }.start()
                }
                // Reads no arguments and answers SUCCESS at once on the handler's thread;
                // runOnUiThread is not needed because nothing runs elsewhere.
                METHOD_SAVE_TO_ALBUM -> {
                    result.success(getCallbackResult(CallbackStatus.SUCCESS))
                }
                // Uses a positive null check instead of an early return; a null path and a missing
                // source file both end in the same NULL error.
                METHOD_FLIP_HORIZONTAL_VIDEO -> {
                    val sourcePath = call.argument<String>(ARGUMENT_SOURCE_PATH)
                    val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)

                    if (sourcePath != null && targetPath != null) {
                        val sourceFile = File(sourcePath)

                        if (sourceFile.exists()) {
                            GlobalScope.launch(Dispatchers.IO) {
                                // No onProgress override here, so FFmpegCallback's own onProgress
                                // applies, as in the headshot crop.
                                FFmpegWrapper.instance.flipHorizontalVideo(sourcePath, targetPath, object: FFmpegWrapper.FFmpegCallback<Any>() {
                                    override fun onFinish(success: Boolean, data: Any?) {
                                        activity.runOnUiThread {
                                            result.success(getCallbackResult(if (success) CallbackStatus.SUCCESS else CallbackStatus.FAIL))
                                        }
                                    }

                                    override fun onCancelled() {
                                        activity.runOnUiThread {
                                            result.success(getCallbackResult(CallbackStatus.CANCEL))
                                        }
                                    }

                                })
                            }
                        } else {
                            result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                        }
                    } else {
                        result.error("NULL", "Argument has null.", "Check that a argument may be a null value.")
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Writes three images from the same position and rotateTimes, in order cover 720x1280, small
     * cover 360x640 and thumbnail 240x240, and stops at the first false. For example, if the small
     * cover fails, the cover file already written stays, the thumbnail is never tried, and false
     * is returned. Runs synchronously on the caller's thread.
     */
    @JvmStatic
    private fun makeVideoAllImages(source: String, cover: String, smallCover: String, thumb: String, startTrimPos: Int, rotateTimes: Int): Boolean {
        if (!VideoUtils.makeThumbnail(
                source,
                cover,
                startTrimPos,
                COVER_WIDTH,
                COVER_HEIGHT,
                rotateTimes
            )) { // Make Cover
            return false
        }
        if (!VideoUtils.makeThumbnail(
                source,
                smallCover,
                startTrimPos,
                SMALL_COVER_WIDTH,
                SMALL_COVER_HEIGHT,
                rotateTimes
                )) { // Make Small Cover
            return false
        }
        // The third call's boolean is returned directly, so true means all three images were
        // written.
        return VideoUtils.makeThumbnail(source, thumb, startTrimPos, THUMB_WIDTH, THUMB_HEIGHT, rotateTimes) // Make thumbnail
    }

    @JvmStatic
    fun getCallbackResult(status: CallbackStatus, arguments: MutableMap<String, Any?> = mutableMapOf()): MutableMap<String, Any?> {
        // Only SUCCESS yields true; FAIL and CANCEL both give false, so only the status entry
        // tells those two apart.
        arguments[CALLBACK_RESULT] = status == CallbackStatus.SUCCESS
        arguments[CALLBACK_STATUS] = status.value
        return arguments
    }
}
