/*
 * Downloads remote files into local files through per-type FIFO queues, with all queue changes
 * serialized on the worker handler's message loop. enqueueDownload posts WHAT_ENQUEUE, and
 * addToQueue stores the task. A WHAT_EXECUTE for the type then makes downloadNextIfPossible move
 * the head task into inFlightTasks and start an OkHttp call. The response callback streams into a
 * temp file, copies it over the target and posts WHAT_COMPLETE, which frees the slot and pulls the
 * next task of that type. Errors end in WHAT_FAIL, which retries after a backoff delay, fails over
 * once, or aborts. While offline, a non-empty local file is accepted as the result.
 */
package com.talrato.placey.service.file

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Message
import android.util.Pair
import com.talrato.app.base.HttpManager
import com.talrato.app.log.Logger
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.util.NetworkUtils
import com.talrato.sdk.StorageClient
import com.google.common.collect.LinkedListMultimap
import com.google.common.io.Files
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Singleton worker; the private constructor forces callers through getOrCreate, and handleMessage
 * processes the messages for TransferTask work.
 */
class FileDownloader private constructor(context: Context): WorkerHandler<TransferTask>(context, TAG) {

    companion object {
        private val TAG = FileDownloader::class.java.simpleName

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var cachedInstance: FileDownloader? = null

        /**
         * Double-checked locking: only the first caller's context is used, and later calls ignore
         * their argument.
         */
        @JvmStatic
        fun getOrCreate(context: Context): FileDownloader {
            var fd: FileDownloader? = cachedInstance
            if (fd == null) {
                synchronized(this) {
                    fd = cachedInstance
                    if (fd == null) {
                        fd = FileDownloader(context.applicationContext)
                        cachedInstance = fd
                    }
                }
            }
            // fd is non-null here because both the fast path and the locked path assign it.
            return fd!!
        }

        /**
         * Message codes handled by handleMessage; the values only need to be distinct.
         */
        private const val WHAT_ENQUEUE = 0
        private const val WHAT_EXECUTE = 1
        private const val WHAT_COMPLETE = 2
        private const val WHAT_FAIL = 3
        private const val WHAT_PROGRESS = 4
        private const val WHAT_RELOAD: Int = 10

        /**
         * Sets a type as suspended, so downloadNextIfPossible skips it until a WHAT_RELOAD names
         * that type.
         */
        private const val WHAT_SUSPEND_FOR_RETRY = 9

        private const val WHAT_CLEAR_QUEUE = 5
        private const val WHAT_CANCEL = 7
        private const val WHAT_CANCELLED = 8
        private const val WHAT_STORAGE_FULL = 6

        /**
         * Bit in storageFullFlags; nothing in this class clears it, so the storage-full dialog is
         * posted at most once per instance.
         */
        private const val STORAGE_FULL_NOTIFIED = 1
    }
    private var storageFullFlags = 0

    private lateinit var httpClient: OkHttpClient
    /**
     * Pending tasks per type, in FIFO order. The inner LinkedList queues are created lazily by
     * addToQueue and are changed only under the instance lock.
     */
    private val tasksByType = ConcurrentHashMap<String, Queue<TransferTask>>()
    /**
     * Tasks whose HTTP call has started, keyed by type; the size of each key's list is checked
     * against the limit in isInFlightQueueFull.
     */
    private val inFlightTasks = LinkedListMultimap.create<String, TransferTask>()

    private val suspendedTypes = ArrayList<String>()

    /**
     * Updates connected from the "connected" extra (false when absent); on reconnect it posts
     * WHAT_RELOAD with no obj, which restarts every type.
     */
    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            connected = intent.getBooleanExtra("connected", false)

            if (connected) {
                handler.obtainMessage(WHAT_RELOAD).sendToTarget()
            }
        }
    }

    /**
     * Initialized before init registers the receiver, so onReceive never runs before this holds a
     * value.
     */
    private var connected: Boolean = NetworkUtils.isConnected(context)

    init {
        try {
            // Timeouts are 30 s to connect and 90 s per read or write; TLS uses HttpManager's
            // trust manager and its matching socket factory.
            val trustManager = HttpManager.createTrustManager()
            httpClient = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .writeTimeout(90, TimeUnit.SECONDS)
                    .sslSocketFactory(HttpManager.createSSLSocketFactory(trustManager), trustManager)
                    .build()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Registered last, after the client and connected exist, because a broadcast can post
        // WHAT_RELOAD straight away.
        LocalBroadcast.register(context, broadcastReceiver, "ev.NetworkStateChanged")
    }

    /**
     * Resolves bucket/from to a URL through StorageClient's resolver, then enqueues it with no
     * retry policy and a fresh backoff.
     */
    fun enqueueFromBucket(type: String,
                            bucket: String,
                            from: String,
                            to: File,
                            d: FileDownloadCallback<TransferTask>?) {
        val client = StorageClient.getInstance(context)
        val url = client.resolver().resolve(bucket, from)
        enqueueDownload(type, url, to, d, null, BackoffPolicy())
    }

    /**
     * Formats an HTTP date in UTC with English day and month names, e.g. 0L -> "Thu, 01 Jan 1970
     * 00:00:00 GMT". A new formatter per call means no SimpleDateFormat instance is shared between
     * threads.
     */
    private fun addModifiedTimestamp(builder: Request.Builder, time: Long) {
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val timestamp = sdf.format(Date(time))
        // Lets the server answer 304 when the remote copy is not newer; download treats that as
        // completion, and checkModified treats it as unchanged.
        builder.header("If-Modified-Since", timestamp)
        Logger.info(TAG, "addModifiedTimestamp: $time -> $timestamp")
    }

    /**
     * Matches by URL only, in both the pending and in-flight lists; locked like handleMessage, so
     * it sees a state between messages.
     */
    @Synchronized
    fun hasPendingOrInFlight(type: String, from: String): Boolean {
        if (tasksByType[type]?.any { it.url == from } == true)
            return true
        if (inFlightTasks[type]?.any { it.url == from } == true)
            return true
        return false
    }

    /**
     * Expects the caller to have already put task into inFlightTasks. Results come back through
     * handler messages or onTaskError, because the OkHttp callbacks run on dispatcher threads.
     */
    private fun download(task: TransferTask) {
        Logger.warn(TAG, "download : $task")

        // When the client's executor is shut down, no call can run, so it returns without any
        // callback.
        if (httpClient.dispatcher.executorService.isShutdown)
            return

        val httpUrl = task.url.toHttpUrlOrNull()
        if (httpUrl == null) {
            Logger.warn(TAG, "httpUrl null")
            // An unparsable URL is reported with the same 403 code that network failures use.
            return onTaskError(task, 403)
        }

        val builder = Request.Builder().url(httpUrl)

        // An existing target gets If-Modified-Since set from its mtime, so an unchanged remote
        // file ends in 304 and keeps the local copy.
        if (task.file.exists()) {
            addModifiedTimestamp(builder, task.file.lastModified())
        }

        if (httpClient.dispatcher.executorService.isShutdown)
            return

        try {
            // The call is stored on task.call so that WHAT_CANCEL can cancel it; enqueueing goes
            // through Firebase Performance's OkHttp wrapper.
            FirebasePerfOkHttpClient.enqueue(
                    httpClient.newCall(builder.build()).also { task.call = it },
                    object: Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.warn(TAG, "onFailure @ ${task.url}: ${e.message}")
                            // Every IOException from the call, such as a timeout or DNS error, is
                            // reported as 403.
                            onTaskError(task, 403)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            if (!response.isSuccessful) {
                                task.statusCode = response.code

                                // check http.status (304: already available locally)
                                if (response.code == 304) {
                                    val lastModified = response.header("Last-Modified")
                                    Logger.warn(TAG, String.format(Locale.ENGLISH, "onResponse (not_modified: %s) @ %s", lastModified, task.url))
                                    handler.obtainMessage(WHAT_COMPLETE, task).sendToTarget()
                                }
                                else {
                                    Logger.warn(TAG, String.format(Locale.ENGLISH, "onResponse (err) @ %s: %d", task.url, response.code))
                                    onTaskError(task, response.code)
                                }
                                response.close()
                                return
                            }

                            val body = response.body!!
                            // -1 when the server sends no Content-Length; that disables progress
                            // and the length check below.
                            val contentLength = body.contentLength()
                            Logger.warn(TAG, String.format(Locale.ENGLISH, "onResponse @ %s: %d, %d (bytes)", task.url, response.code, contentLength))

                            val buffer = ByteArray(8 * 1024)

                            // Bytes go to a temp file first, so a broken transfer never overwrites
                            // task.file; the copy happens only after the length check.
                            val tempFile = FileSystem.createTempFile()
                            try {
                                tempFile.sink().buffer().use { sink ->
                                    var received = 0
                                    task.callback()?.onOpened(task)

                                    val stream = response.body!!.byteStream()
                                    var bytes = stream.read(buffer)
                                    while (bytes != -1) {
                                        sink.write(buffer, 0, bytes)
                                        received += bytes

                                        // Progress needs a known length. Example: 40960 of 102400
                                        // bytes gives 40960*100/102400 = 40, and updateProgress
                                        // fires only when the percent rises above task.progress.
                                        if (contentLength > 0 && task.callback() != null) {
                                            task.callback()!!.onBytesTransferred(task, bytes)

                                            // The Long multiply keeps received*100 from
                                            // overflowing Int once received passes about 21.4
                                            // million bytes.
                                            val progress = (received.toLong() * 100 / contentLength).toInt()
                                            if (progress > task.progress) {
                                                updateProgress(task, progress)
                                            }
                                        }

                                        bytes = stream.read(buffer)
                                    }
                                    Logger.warn(TAG, "onResponse @ ${task.url}, $tempFile > completed")

                                    task.callback()?.onClosed(task)

                                    sink.flush()

                                    // The copy is accepted when the received byte count equals
                                    // Content-Length or the length is unknown; for example, 900 of
                                    // 1000 bytes fails with -101.
                                    if (tempFile.exists() && ((received.toLong() == contentLength) || contentLength <= 0L)) {
                                        Files.copy(tempFile, task.file)
                                        handler.obtainMessage(WHAT_COMPLETE, task).sendToTarget()
                                    }
                                    else {
                                        onTaskError(task, -101)
                                    }
                                }
                            } catch (e: Exception) {
                                Logger.logException(e)
                                // A task missing from inFlightTasks was removed by WHAT_CANCEL, so
                                // the exception comes from the cancelled call; it is reported as
                                // cancelled, not as an error.
                                if (!inFlightTasks.containsEntry(task.type(), task)) {
                                    return handler.obtainMessage(WHAT_CANCELLED, task).sendToTarget()
                                }

                                // Every IOException message is forwarded, and WHAT_STORAGE_FULL
                                // acts only on those that contain ENOSPC.
                                if (e is IOException) {
                                    handler.obtainMessage(WHAT_STORAGE_FULL, e.message).sendToTarget()
                                }
                                onTaskError(task, -100)
                                // Rethrown after reporting; finally still deletes the temp file
                                // and closes the response.
                                throw e
                            } finally {
                                // The temp file is removed on every path, including after a
                                // successful copy.
                                tempFile.delete()
                                response.close()
                            }
                        }
                    }
            )
        } catch(e: Exception) {
            Logger.error(TAG, e.toString(), e)
        }
    }

    /**
     * Starts at most one task per type; each WHAT_COMPLETE pulls in further tasks one at a time.
     */
    private fun downloadNextForAllTypes() {
        tasksByType.keys.forEach { downloadNextIfPossible(it) }
    }

    /**
     * Starts at most one task, and only if the type is below its limit, has pending work and is
     * not suspended. The task enters inFlightTasks before download, so the limit counts it.
     */
    private fun downloadNextIfPossible(type: String) {
        val size = tasksByType[type]?.size ?: 0

        Logger.debug(TAG, "downloadNextIfPossible { type: %s, size: %d(%b), pending: %d, connected: %b, suspend: %b }".format(type, inFlightTasks[type].size, isInFlightQueueFull(type), size, connected, suspendedTypes.contains(type)))
        if (!isInFlightQueueFull(type) && size > 0 && !suspendedTypes.contains(type)) {
            val task = tasksByType[type]?.poll()
            if (task != null) {
                inFlightTasks.put(task.type(), task)
                download(task)
            }
        }
    }

    /**
     * Creates the type's queue on first use and appends the task unless it is already pending;
     * returns false when rejected, so no WHAT_EXECUTE is posted.
     */
    private fun addToQueue(task: TransferTask): Boolean {
        if (!tasksByType.containsKey(task.type()))
            tasksByType[task.type()] = LinkedList<TransferTask>()

        return if (tasksByType[task.type()]?.contains(task) == false && !inFlightTasks.containsEntry(task.type(), task.url))
            tasksByType[task.type()]?.offer(task) ?: false
        else {
            Logger.warn(TAG, "cannot enqueue duplicate task: $task")
            false
        }
    }

    /**
     * Concurrency per type: "text", "photo" and "webp" allow 5 calls at once and every other type
     * allows 1. Example: "photo" with 5 in flight is full.
     */
    private fun isInFlightQueueFull(type: String): Boolean {
        val max = when(type) {
            "text", "photo", "webp" -> 5
            else -> 1
        }

        Logger.debug(TAG, "isInFlightQueueFull { type: $type, in_flight: ${inFlightTasks[type]} }")
        return (inFlightTasks[type]?.size ?: 0) >= max
    }

    /**
     * Every queue change happens here under the instance lock that getProgress and
     * hasPendingOrInFlight share; returning true marks each message handled.
     */
    @Synchronized
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            WHAT_ENQUEUE -> {
                if (msg.obj is TransferTask) {
                    val task = msg.obj as TransferTask
                    Logger.debug(TAG, "ACTION_ENQUEUE : $task")
                    if (addToQueue(task)) {
                        // Posting the type, not the task, routes the start through
                        // downloadNextIfPossible, so the in-flight limit and suspension apply.
                        handler.obtainMessage(WHAT_EXECUTE, task.type()).sendToTarget()
                    }
                }
                else if (msg.obj is List<*>) {
                    // A list is taken to hold tasks of one type, since only the first task's type
                    // gets a WHAT_EXECUTE; an empty list makes first() throw.
                    var anyEnqueued = false
                    val tasks = msg.obj as List<TransferTask>
                    val firstTask = tasks.first()
                    Logger.debug(TAG, "ACTION_ENQUEUE { type: ${firstTask.type()}, pending: ${tasksByType[firstTask.type()]}, enqueue: ${tasks.size} }")
                    tasks.forEach {
                        if (addToQueue(it)) {
                            anyEnqueued = true
                        }
                    }
                    if (anyEnqueued) {
                        handler.obtainMessage(WHAT_EXECUTE, firstTask.type()).sendToTarget()
                    }
                }
            }
            WHAT_EXECUTE -> {
                if (msg.obj is TransferTask) {
                    val task = msg.obj as TransferTask
                    Logger.debug(TAG, "ACTION_EXECUTE : $task")

                    // Used by retry and fail-over: the task re-enters inFlightTasks and downloads
                    // at once, without the limit or suspension check.
                    inFlightTasks.put(task.type(), task)
                    download(task)
                }
                else if (msg.obj is String) {
                    val type = msg.obj as String
                    Logger.debug(TAG, "ACTION_EXECUTE { $type, pending: ${tasksByType[type]?.size} }")

                    downloadNextIfPossible(type)
                }
            }
            WHAT_RELOAD -> {
                // A suspended type name resumes only that type; any other obj, including the
                // receiver's null, restarts all types.
                if (msg.obj is String && suspendedTypes.contains(msg.obj)) {
                    // reload suspended type
                    val key = msg.obj as String
                    suspendedTypes.remove(key)
                    downloadNextIfPossible(key)
                }
                else {
                    // reload all types
                    downloadNextForAllTypes()
                }
            }
            WHAT_SUSPEND_FOR_RETRY -> {
                if (!suspendedTypes.contains(msg.obj))
                    suspendedTypes.add(msg.obj as String)
            }
            WHAT_COMPLETE -> {
                val task = msg.obj as TransferTask

                // Resets the backoff after a success, so a later failure starts from the first
                // attempt again.
                task.backoff().reset()

                Logger.debug(TAG, "ACTION_COMPLETE { ${task.type()}/${task.url}, pending: ${tasksByType[task.type()]?.size} }")

                inFlightTasks.remove(task.type(), task)
                onTaskCompleted(task)

                // request next task (same type)
                downloadNextIfPossible(task.type())
            }
            WHAT_FAIL -> {
                val task = msg.obj as TransferTask
                val errCode = msg.arg1
                // Removed first, so a retry's WHAT_EXECUTE does not add a second entry and the
                // slot is free for the next task.
                inFlightTasks.remove(task.type(), task)

                if (connected) {
                    // The retry policy decides from the attempt count; a retry is a WHAT_EXECUTE
                    // delayed by the backoff's current delay.
                    var abort = if ((task.retryPolicy()?.shouldRetry(task.backoff().attempts()) == true)) {
                        val msgForRetry = handler.obtainMessage(WHAT_EXECUTE, task)
                        handler.sendMessageDelayed(msgForRetry, task.backoff().delayMillis())
                        Logger.debug(TAG, "ACTION_FAIL [RETRY] : ${task.url}")
                        false
                    } else true

                    // Fail-over happens at most once per task: the flag is set, the backoff is
                    // reset and the task runs again at once.
                    if (abort && !task.isFailOver() && (task.retryPolicy()?.canFailOver(task) == true)) {
                        abort = false
                        task.setFailOver(true)
                        task.backoff().reset()
                        handler.obtainMessage(WHAT_EXECUTE, task).sendToTarget()
                        Logger.debug(TAG, "ACTION_FAIL [FAIL_OVER] : ${task.url}")
                    }
                    if (abort) {
                        Logger.debug(TAG, "ACTION_FAIL [ABORT] : ${task.url}, in_flight: ${inFlightTasks[task.type()]}")
                        onTaskAborted(task, errCode)
                        downloadNextIfPossible(task.type())
                    }
                }
                // offline: fall back to the existing local file if there is one
                else if (task.file.exists() && task.file.length() > 0) {
                    Logger.debug(TAG, "ACTION_FAIL [USE_LOCAL_INSTEAD] : ${task.url}")
                    onTaskCompleted(task)
                    downloadNextIfPossible(task.type())
                }
                else {
                    Logger.debug(TAG, "ACTION_FAIL [ABORT] : ${task.url}, in_flight: ${inFlightTasks[task.type()]}")
                    onTaskAborted(task, errCode)
                    downloadNextIfPossible(task.type())
                }
            }
            WHAT_PROGRESS -> {
                onTaskProgress(msg.obj as TransferTask, msg.arg1)
            }
            WHAT_CANCEL -> {
                // android.util.Pair of type (first) and URL (second).
                val type_url = msg.obj as Pair<String, String>
                Logger.debug(TAG, "ACTION_CANCEL : $type_url")

                // Removed before cancel(), so the streaming catch in download sees the task
                // missing and posts WHAT_CANCELLED.
                inFlightTasks[type_url.first].find { it.url == type_url.second }?.let {
                    Logger.warn(TAG, "try to cancel ... ${it.url}")
                    inFlightTasks.remove(type_url.first, it)
                    it.call?.cancel()
                }

                // A pending match is dropped, and WHAT_CANCELLED then starts the next task of that
                // type.
                tasksByType[type_url.first]?.find { it.url == type_url.second }?.let {
                    tasksByType[type_url.first]?.remove(it)
                    handler.obtainMessage(WHAT_CANCELLED, it).sendToTarget()
                }
            }
            WHAT_CANCELLED -> {
                val task = msg.obj as TransferTask
                Logger.debug(TAG, "ACTION_CANCELLED : $task")
                downloadNextIfPossible(task.type())
            }
            WHAT_CLEAR_QUEUE -> {
                val key = msg.obj as String
                Logger.debug(TAG, "ACTION_CLEAR_QUEUE : $key")
                if (tasksByType.containsKey(key))
                    // Clears only the pending tasks; calls already in flight run to completion.
                    tasksByType[key]!!.clear()
            }
            WHAT_STORAGE_FULL -> {
                val errorMessage = msg.obj as? String
                if (errorMessage?.contains("ENOSPC") == true) {
                    if ((storageFullFlags and STORAGE_FULL_NOTIFIED) == 0) {
                        storageFullFlags = storageFullFlags or STORAGE_FULL_NOTIFIED
                        // Posted to ApplicationLoader.handler, not run on this handler's thread.
                        ApplicationLoader.handler.post(StorageFullNotifier)
                    }
                }
            }
        }
        return true
    }

    /**
     * Returns at once; the task is built here and queued later on the handler, where duplicates
     * are logged and dropped.
     */
    fun enqueueDownload(type: String,
                        from: String,
                        to: File,
                        d: FileDownloadCallback<TransferTask>? = null,
                        r: RetryPolicy? = null,
                        backoff: BackoffPolicy = BackoffPolicy()) {
        handler.obtainMessage(WHAT_ENQUEUE, TransferTask(this, type, from, to, d, r, backoff)).sendToTarget()
    }

    /**
     * Runs asynchronously through WHAT_CLEAR_QUEUE, so a clear only affects tasks enqueued before
     * it.
     */
    fun clearQueue(key: String) {
        handler.obtainMessage(WHAT_CLEAR_QUEUE, key).sendToTarget()
    }

    /** The percent done of the download of [bucket]/[path], -1 when it isn't queued or running. */
    @Synchronized
    fun getProgress(type: String, bucket: String, path: String): Int {
        val url = StorageClient.getInstance(context).resolver().resolve(bucket, path)
        // In-flight tasks report their stored percent, and pending ones report 0 because they have
        // not started.
        inFlightTasks[type]?.find { it.url == url }?.let { return it.progress }
        if (tasksByType[type]?.any { it.url == url } == true) return 0
        return -1
    }

    /**
     * Asks the storage whether [bucket]/[path] changed after [lastModified] (ms): [callback] gets
     * true unless the answer is 304. A failed request counts as modified.
     */
    fun checkModified(bucket: String, path: String, lastModified: Long, callback: (Boolean) -> Unit) {
        val url = StorageClient.getInstance(context).resolver().resolve(bucket, path).toHttpUrlOrNull()
        if (url == null) return callback(true)
        val builder = Request.Builder().url(url).head()
        addModifiedTimestamp(builder, lastModified)
        // The callback runs on an OkHttp dispatcher thread, not on the worker handler.
        httpClient.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(true)

            override fun onResponse(call: Call, response: Response) {
                response.close()
                callback(response.code != 304)
            }
        })
    }
}
