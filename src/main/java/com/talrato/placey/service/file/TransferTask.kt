package com.talrato.placey.service.file

import okhttp3.Call
import java.io.File

/**
 * One file moving between the device and the file storage: a download of [url] into [file]
 * (queued by [type]), or an upload of [file] to [bucket]/[key].
 */
class TransferTask(
    private val owner: Any?,
    private val type: String,
    val url: String,
    val file: File,
    private val callback: FileDownloadCallback<TransferTask>?,
    private val retryPolicy: RetryPolicy?,
    private val backoff: BackoffPolicy = BackoffPolicy(),
    val bucket: String = "",
    val key: String = ""
) {
    @Volatile
    var call: Call? = null
    var statusCode = 0
    var progress = 0
    private var failOver = false

    fun type(): String = type
    fun callback(): FileDownloadCallback<TransferTask>? = callback
    fun backoff(): BackoffPolicy = backoff
    fun retryPolicy(): RetryPolicy? = retryPolicy
    fun isFailOver(): Boolean = failOver
    fun setFailOver(failOver: Boolean) {
        this.failOver = failOver
    }

    override fun toString(): String = "TransferTask { type: $type, url: $url, file: $file, progress: $progress }"
}
