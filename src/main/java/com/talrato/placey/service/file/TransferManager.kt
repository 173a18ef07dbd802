/*
 * Each upload() resolves the storage URL, wraps it in a TransferTask with its own RetryPolicy and
 * BackoffPolicy, and queues send() on one worker thread. send() runs put(), treats any 2xx status
 * as success, and otherwise either reschedules itself on the same executor after the backoff delay
 * or reports the failure. The task carries the shared state between tries: the last status code,
 * the highest progress reported, and the backoff's attempt count.
 */
package com.talrato.placey.service.file

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.talrato.app.log.Logger
import com.talrato.sdk.StorageClient
import com.talrato.sdk.UserConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Uploads files to the file storage, one at a time in order: [bucket]/[key] gets the file's bytes
 * by HTTP PUT (with the session token). A failed upload is tried again with a growing delay, as
 * the settings allow; the callback hears progress, completion and failure on the main thread.
 */
class TransferManager private constructor(private val context: Context) {

    /** A file to upload, gathered before the uploads start. */
    class UploadRequest(val bucket: String, private val path: String, val file: File) {
        fun path(): String = path
    }

    /**
     * A waiting retry is a scheduled task, not a blocked thread, so uploads queued after it can
     * run before it.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    fun upload(bucket: String, key: String, file: File, settings: TransferSettings,
               callback: FileDownloadCallback<TransferTask>?): TransferTask {
        val url = StorageClient.getInstance(context).resolver().resolve(bucket, key)
        // Only the first delay comes from the settings; the cap stays at 60 s. With the defaults
        // (3 retries, 1000 ms), the retries wait 1 s, 2 s and 4 s, so a file is PUT at most four
        // times.
        val task = TransferTask(this, "upload", url, file, callback, RetryPolicy(settings.maxRetries),
            BackoffPolicy(settings.retryDelayMillis), bucket, key)
        executor.execute { send(task) }
        return task
    }

    fun upload(bucket: String, key: String, file: File, callback: FileDownloadCallback<TransferTask>?): TransferTask =
        upload(bucket, key, file, TransferSettings.DEFAULT, callback)

    fun upload(request: UploadRequest, callback: FileDownloadCallback<TransferTask>?): TransferTask =
        upload(request.bucket, request.path(), request.file, TransferSettings.DEFAULT, callback)

    private fun send(task: TransferTask) {
        val code = try {
            put(task)
        } catch (e: Exception) {
            // Any exception, such as a timeout or a failed connection, counts as a failure with
            // code -100, so the retry path handles it like a bad status.
            Logger.warn(TAG, "upload ${task.url}: $e")
            -100
        }
        if (code in 200..299) {
            main.post { task.callback()?.onComplete(task) }
            return
        }
        task.statusCode = code
        val retry = task.retryPolicy()
        // The attempt count is read before delayMillis() raises it. Attempts 0, 1 and 2 retry; at
        // 3 the failure goes to the callback.
        if (retry != null && retry.shouldRetry(task.backoff().attempts())) {
            val delay = task.backoff().delayMillis()
            // The count shown here has already been raised, so the first retry logs as #1.
            Logger.debug(TAG, "upload ${task.url} failed ($code): retry #${task.backoff().attempts()} in $delay ms")
            executor.schedule({ send(task) }, delay, TimeUnit.MILLISECONDS)
        } else {
            main.post { task.callback()?.onFailed(task, code) }
        }
    }

    /** Sends the file; the HTTP status, or -1 when the file is missing. */
    private fun put(task: TransferTask): Int {
        val file = task.file
        if (!file.exists()) return -1
        val length = file.length()
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                file.source().use { source ->
                    var sent = 0L
                    while (true) {
                        // Each read moves at most 8192 bytes into the sink's buffer, and emit()
                        // pushes them on. Progress therefore follows bytes handed to the
                        // connection.
                        val n = source.read(sink.buffer, 8192)
                        if (n == -1L) break
                        sink.emit()
                        sent += n
                        // For a 20000-byte file, the first 8192 bytes give 40%. An empty file
                        // reports 100% at once.
                        val progress = if (length > 0) (sent * 100 / length).toInt() else 100
                        // A retry reads the file from the start, but task.progress keeps its peak.
                        // Callbacks resume only once the new try passes the earlier percentage.
                        if (progress > task.progress) {
                            task.progress = progress
                            main.post { task.callback()?.onProgressChanged(task, progress) }
                        }
                    }
                }
            }
        }
        val request = Request.Builder().url(task.url).put(body)
        // Without a session token, the request is sent without an Authorization header.
        UserConfig.accessToken?.let { request.header("Authorization", it) }
        // Only the status code is used. use() closes the response and discards its body.
        client.newCall(request.build()).execute().use { return it.code }
    }

    companion object {
        private val TAG = TransferManager::class.java.simpleName

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: TransferManager? = null

        @JvmStatic
        fun getInstance(context: Context): TransferManager =
            instance ?: synchronized(this) {
                instance ?: TransferManager(context.applicationContext).also { instance = it }
            }
    }
}
