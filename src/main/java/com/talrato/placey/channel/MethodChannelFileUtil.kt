/*
 * Exposes file and media operations to Dart over the "com.talrato.placey/fileUtil" method channel:
 * reporting the DCIM path, downloading a URL into a file, downloading a video and merging a
 * watermark into it, writing a downsampled and EXIF-rotated copy of an image, and asking the media
 * scanner to index a file. initMethod must be called with an activity and messenger before Dart
 * can reach any of these. Slow work runs in GlobalScope coroutines on Dispatchers.IO, and replies
 * are posted back on Dispatchers.Main. Most replies are maps from getCallbackResult carrying a
 * boolean under "result", but the watermark call replies with a bare Boolean.
 */
package com.talrato.placey.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.os.Environment
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.talrato.placey.base.FileSystem
import com.talrato.placey.util.BitmapUtils
import com.talrato.placey.util.WatermarkUtils

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.BufferedSink
import okio.buffer
import okio.sink

object MethodChannelFileUtil {
    private const val TAG = "MethodChannelFileUtil"
    /**
     * Every map built by getCallbackResult carries its success flag under this key, and
     * getExternalPath adds the directory under CALLBACK_PATH.
     */
    private const val CALLBACK_RESULT = "result"
    private const val CALLBACK_PATH = "path"
    private const val METHOD_GET_EXTERNAL_PATH = "getExternalPath"
    private const val METHOD_DOWNLOAD_VIDEO_URL_TO_ALBUM = "downloadVideoUrlToAlbum"
    /**
     * target_path is read by the album download, watermark, scaling and media-scan branches, so
     * Dart must use this same key for all four.
     */
    private const val ARGUMENT_SOURCE_PATH = "source_path"
    private const val ARGUMENT_TARGET_PATH = "target_path"
    private const val METHOD_DOWNLOAD_AND_ADD_WATERMARK = "downloadAndAddWatermark"
    private const val ARGUMENT_SOURCE_VIDEO_URL = "source_video_url"
    private const val METHOD_IMAGE_SCALED_DOWN = "imageScaledDown"
    private const val ARGUMENT_TARGET_WIDTH = "target_width"
    private const val ARGUMENT_TARGET_HEIGHT = "target_height"
    private const val METHOD_IMAGE_COMPRESS_IMAGE = "compressImage"
    private const val ARGUMENT_IS_DARK_MODE = "isDarkMode"
    private const val ARGUMENT_OWNER_UID = "ownerUid"
    private const val METHOD_MEDIA_SCAN = "mediaScan"

    /**
     * Writes the flag into the given map and returns that same map, so extra entries travel with
     * it. Kotlin evaluates the default map on each call, so getCallbackResult(false) yields a
     * fresh {"result": false} and replies never share state.
     */
    @JvmStatic
    fun getCallbackResult(
        isSuccess: Boolean = true,
        arguments: MutableMap<String, Any> = mutableMapOf()
    ): MutableMap<String, Any> {
        arguments[CALLBACK_RESULT] = isSuccess
        return arguments
    }

    @JvmStatic
    fun initMethod(activity: FragmentActivity, binaryMessenger: BinaryMessenger){
        // Registers a single handler that dispatches on call.method; each branch below replies
        // exactly once, and unknown names get notImplemented.
        MethodChannel(binaryMessenger, "com.talrato.placey/fileUtil")
            .setMethodCallHandler { call, result ->

                when (call.method) {
                    // Answers synchronously with the public DCIM directory, e.g. {"path":
                    // ".../DCIM", "result": true}.
                    METHOD_GET_EXTERNAL_PATH -> {
                        val callbackResult =
                            getCallbackResult(
                                true,
                                mutableMapOf(
                                    CALLBACK_PATH to Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DCIM
                                    ).absolutePath
                                )
                            )
                        result.success(callbackResult)
                    }
                    METHOD_DOWNLOAD_VIDEO_URL_TO_ALBUM -> {
                        // The blocking OkHttp call and file I/O need a background thread; `launch`
                        // inside this block uses the coroutine's own scope to hop to Main, where
                        // Flutter replies must be sent.
                        GlobalScope.launch(Dispatchers.IO) {
                            try {
                                val source = call.argument<String>(ARGUMENT_SOURCE_PATH)
                                val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)
                                // The "http" prefix check also accepts "https" URLs; a missing
                                // argument or any other scheme is answered with failure before a
                                // request is made.
                                if (source == null || targetPath == null || !source.startsWith(
                                        "http"
                                    )
                                ) {
                                    launch(Dispatchers.Main) { result.success(getCallbackResult(false)) }
                                    return@launch
                                }
                                var sink: BufferedSink? = null
                                val client = OkHttpClient()
                                val file = File(targetPath)
                                val request =
                                    Request.Builder()
                                        .url(source)
                                        .build()
                                // execute() blocks until headers arrive, which is why this branch
                                // runs on Dispatchers.IO; any network exception falls to the outer
                                // catch and is reported as failure.
                                val response = client.newCall(request).execute()
                                if (!response.isSuccessful) {
                                    response.close()
                                    launch(Dispatchers.Main) { result.success(getCallbackResult(false)) }
                                    // Failure is reported to Dart before returning, so the caller
                                    // still receives exactly one reply.
                                    return@launch
                                }
                                // The body is streamed straight into the target file; the finally
                                // closes the sink before the response, so the file is flushed even
                                // if writing throws.
                                sink = file.sink().buffer()
                                try {
                                    response.body?.source()?.let {
                                        sink.writeAll(it)
                                    }
                                } finally {
                                    sink.close()
                                    response.close()
                                }
                                // Only queues the file for indexing so it appears in the album;
                                // the null callback means success is reported without waiting for
                                // the scan.
                                MediaScannerConnection.scanFile(
                                    activity,
                                    arrayOf(file.path),
                                    null,
                                    null
                                )
                                launch(Dispatchers.Main) { result.success(getCallbackResult(true)) }
                            } catch (e: Exception) {
                                launch(Dispatchers.Main) { result.success(getCallbackResult(false)) }
                            }
                        }
                    }
                    METHOD_DOWNLOAD_AND_ADD_WATERMARK -> {
                        // Missing keys become empty strings rather than failing here; the
                        // unchecked cast assumes every argument value is a String.
                        val arguments = call.arguments as Map<String, String>
                        val source = arguments[ARGUMENT_SOURCE_VIDEO_URL] ?: ""
                        val videoPath = arguments[ARGUMENT_TARGET_PATH] ?: ""
                        val ownerUid = arguments[ARGUMENT_OWNER_UID] ?: ""
                        // downloadAndAddWatermark invokes its callback on Main, so result can be
                        // answered directly inside it.
                        downloadAndAddWatermark(activity.applicationContext, source, videoPath, ownerUid) {
                                isSuccess ->
                            result.success(isSuccess)

                        }
                    }
                    METHOD_IMAGE_SCALED_DOWN -> {
                        GlobalScope.launch(Dispatchers.IO) {
                            try {
                                val source = call.argument<String>(ARGUMENT_SOURCE_PATH)
                                val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)
                                val targetWidth = call.argument<Int>(ARGUMENT_TARGET_WIDTH)
                                val targetHeight = call.argument<Int>(ARGUMENT_TARGET_HEIGHT)

                                if (source == null || targetPath == null) {
                                    launch(Dispatchers.Main) { result.success(getCallbackResult(false)) }
                                    return@launch
                                }

                                // A missing width or height throws at !!, and an undecodable
                                // source throws too; the catch below turns both into a failure
                                // reply.
                                val resultBitmap = decodeSampledBitmapFromResource(
                                    source,
                                    targetWidth!!,
                                    targetHeight!!
                                )
                                // The scaled bitmap is saved first and only then recycled, since
                                // its pixels are unusable after recycle().
                                BitmapUtils.saveBitmap(resultBitmap, targetPath)
                                resultBitmap.recycle()
                                launch(Dispatchers.Main) { result.success(getCallbackResult(true)) }

                            } catch (e: Exception) {
                                launch(Dispatchers.Main) { result.success(getCallbackResult(false)) }
                            }
                        }
                    }
                    METHOD_MEDIA_SCAN -> {
                        try {
                            // Reads the path on IO and requests the scan; the reply is sent as
                            // soon as the request is queued, not when indexing finishes.
                            GlobalScope.launch(Dispatchers.IO) {
                                val targetPath = call.argument<String>(ARGUMENT_TARGET_PATH)

                                if (targetPath == null) {
                                    launch(Dispatchers.Main) { result.success(getCallbackResult(false)) }
                                    return@launch
                                }

                                val file = File(targetPath)
                                MediaScannerConnection.scanFile(
                                    activity,
                                    arrayOf(file.path),
                                    null,
                                    null
                                )
                                launch(Dispatchers.Main) { result.success(getCallbackResult(true)) }
                            }
                        } catch (e: Exception) {
                            result.success(getCallbackResult(false))
                        }
                    }
                    METHOD_IMAGE_COMPRESS_IMAGE -> {
                        result.success(getCallbackResult(false))
                    }
                    else -> result.notImplemented()
                }}
    }

    /**
     * Picks the power-of-two downsampling factor from the bounds that the first decode pass left
     * in options.outWidth and outHeight.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // An image already within the requested size keeps factor 1, so no upscaling or extra
        // reduction happens.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight &&
                halfWidth / inSampleSize >= reqWidth
            ) {
                inSampleSize *= 2
            }
        }

        // Example: a 4000x3000 image with 1000x750 requested gives halves 2000x1500; factor 2
        // leaves 1000x750, still not below the request, so it doubles to 4, and 4 would leave
        // 500x375, so 4 is returned and the decode yields about 1000x750.
        return inSampleSize
    }

    fun decodeSampledBitmapFromResource(
        sourcePath: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap {
        // If the EXIF read throws, degree keeps this starting value, which matches none of the
        // rotation cases below and so falls to the else branch without rotating.
        var degree = 10
        try {
            val exif = ExifInterface(sourcePath)
            degree = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        } catch (e: IOException) {
            e.printStackTrace()
        }
        // First decode with inJustDecodeBounds=true to check dimensions
        return BitmapFactory.Options().run {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels;
            // inSampleSize must be set before the second, real decode.
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(sourcePath, this)

            // Calculate inSampleSize
            inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            inJustDecodeBounds = false

            // If decoding fails, decodeFile returns null and the declared non-null type makes this
            // line throw, which the channel handler reports as failure.
            val bitmap: Bitmap = BitmapFactory.decodeFile(sourcePath, this)
            // Only the three pure-rotation EXIF values are applied; transpose, transverse, flips
            // and normal all return the decoded bitmap as-is.
            when(degree) {
                ExifInterface.ORIENTATION_UNDEFINED, ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE-> {
                    bitmap
                }
                ExifInterface.ORIENTATION_ROTATE_90-> {
                    rotateImage(bitmap, 90)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    rotateImage(bitmap, 180)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    rotateImage(bitmap, 270)
                }
                else -> {
                    bitmap
                }
            }

        }
    }

    /**
     * Builds a new bitmap through the rotation matrix, so a 90 or 270 turn swaps width and height;
     * the input bitmap is left as it was.
     */
    private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
    }

    /**
     * Downloads the video into a cache file, reads its dimensions, merges the watermark into
     * saveToPath, then deletes the cache file. callback always runs on Main with the outcome, and
     * on failure any partial output at saveToPath is removed.
     */
    @JvmStatic
    fun downloadAndAddWatermark(context: Context, videoUrl: String, saveToPath: String, ownerUid: String, callback: (Boolean) -> Unit) {
        val videoUrlCache: File = FileSystem.getVideoUrlCacheFile(videoUrl)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // download blocks on this IO coroutine and calls the lambda on the same thread
                // once the cache file is fully written.
                download(videoUrl, videoUrlCache.path) { file ->
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(file.path)
                        val heightValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        val widthValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        // Missing dimension metadata means the file cannot be watermarked, so the
                        // cache is removed and failure reported.
                        if (widthValue == null || heightValue == null) {
                            retriever.release()
                            launch(Dispatchers.Main) {
                                file.delete()
                                callback(false)
                            }
                        } else {
                            // A non-numeric metadata value throws here and reaches the inner
                            // catch, which cleans up both files.
                            val height: Int = heightValue.toInt()
                            val width: Int = widthValue.toInt()
                            retriever.release()
                            // The retriever is released before merging because only the width and
                            // height were needed from it.
                            WatermarkUtils.mergeWatermark(context, file.path, saveToPath, width, height, ownerUid, null) {
                                isSuccess ->
                                launch(Dispatchers.Main) {
                                    if (isSuccess) {
                                        MediaScannerConnection.scanFile(context, arrayOf(saveToPath), arrayOf("video/*"), null)
                                    } else {
                                        File(saveToPath).delete()
                                    }
                                    // Runs on both outcomes: the cached download is always deleted
                                    // once merging reports back.
                                    file.delete()
                                    callback(isSuccess)
                                }

                            }
                        }
                    } catch (e: Exception) {
                        // Any failure while reading metadata releases the retriever and deletes
                        // both the cache and any output before reporting false.
                        retriever.release()
                        launch(Dispatchers.Main) {
                            file.delete()
                            File(saveToPath).delete()
                            callback(false)
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached when the download itself throws; download has already deleted its own
                // partial file, so only the output path is cleared here.
                launch(Dispatchers.Main) {
                    File(saveToPath).delete()
                    callback(false)
                }
            }
        }
    }

    /**
     * Blocking download of url into path; it must run off the main thread. callback receives the
     * file only after a successful, fully closed write.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun download(url: String, path: String, callback: (File) -> Unit) {
        var sink: BufferedSink? = null
        val client = OkHttpClient()
        val file = File(path)
        val request =
            Request.Builder()
                .url(url)
                .build()
        val response = client.newCall(request).execute()
        // A non-2xx response deletes any file already at path and throws, so the callback never
        // sees stale content.
        if (!response.isSuccessful) {
            response.close()
            file.delete()
            throw RuntimeException("OkHttp failed for some reason")
        }
        // file.sink() creates or truncates the file at path before the body is copied in.
        sink = file.sink().buffer()
        try {
            response.body?.source()?.let {
                sink.writeAll(it)
            }
        }
        catch (e: Exception) {
            // Any write failure deletes the partial file and rethrows so the caller can report
            // failure.
            Log.d(TAG, "download SocketTimeoutException $e")
            file.delete()
            throw e
        }
        finally {
            // Runs on success and failure alike, releasing the file handle and the HTTP
            // connection.
            sink.close()
            response.close()
        }
        // Called outside the try, so an exception thrown by the callback is not treated as a
        // download failure and the file is not deleted here.
        callback(file)
    }
}
