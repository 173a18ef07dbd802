/*
 * Downloads videos into local files through FileDownloader and prunes the local video folder.
 * Callers reach it through the lazy singleton instance; downloadVideoById first resolves a storage
 * URL from the id with getVideoUrl, while downloadVideo takes a URL directly, and both go through
 * downloadFile with a callback. Those callbacks ignore progress and hand the outcome, with the id,
 * to an optional VideoDownloadListener by posting to ApplicationLoader.handler. deleteOldFiles
 * works on its own over FileSystem's video folder, ranking files by last-modified time.
 */
package com.talrato.placey.service.video

import android.content.Context
import com.talrato.app.function.Consumer
import com.talrato.app.stream.Stream
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.base.FileSystem
import com.talrato.placey.service.file.TransferTask
import com.talrato.placey.service.file.FileDownloadCallback
import com.talrato.placey.service.file.FileDownloader
import com.talrato.placey.util.TimeFormatter
import com.talrato.sdk.StorageClient
import com.google.common.base.Predicate
import java.io.File

class VideoDownloader private constructor() {

    /**
     * Reports only the end of a download; opened, progress and closed events are ignored, and when
     * listener is null nothing is reported.
     */
    class VideoIdCallback(private val listener: VideoDownloadListener?, private val id: String) : FileDownloadCallback<TransferTask>() {

        override fun onOpened(task: TransferTask) {

        }

        override fun onBytesTransferred(task: TransferTask, bytes: Int) {

        }

        override fun onClosed(task: TransferTask) {

        }

        /**
         * Posted rather than called directly, so onResult runs on the thread of
         * ApplicationLoader.handler, not the one that delivered the download event.
         */
        override fun onComplete(task: TransferTask) {
            listener?.let {
                ApplicationLoader.handler.post(SuccessNotifier(it, this))
            }
        }

        /**
         * errorCode is dropped; the listener only learns success = false.
         */
        override fun onFailed(task: TransferTask, errorCode: Int) {
            listener?.let {
                ApplicationLoader.handler.post(FailureNotifier(it, this))
            }
        }

        /**
         * Reads id from the callback when run, reporting the id the callback was built with.
         */
        private class SuccessNotifier(
                private val listener: VideoDownloadListener,
                private val callback: VideoIdCallback
        ) : Runnable {
            override fun run() {
                listener.onResult(callback.id, true)
            }
        }

        private class FailureNotifier(
                private val listener: VideoDownloadListener,
                private val callback: VideoIdCallback
        ) : Runnable {
            override fun run() {
                listener.onResult(callback.id, false)
            }
        }
    }

    /**
     * Reports the same way as VideoIdCallback; downloadVideo uses it, where the URL came from the
     * caller.
     */
    class VideoUrlCallback(private val listener: VideoDownloadListener?, private val id: String) : FileDownloadCallback<TransferTask>() {

        override fun onOpened(task: TransferTask) {

        }

        override fun onBytesTransferred(task: TransferTask, bytes: Int) {

        }

        override fun onClosed(task: TransferTask) {

        }

        override fun onComplete(task: TransferTask) {
            listener?.let {
                ApplicationLoader.handler.post(UrlSuccessNotifier(it, this))
            }
        }

        override fun onFailed(task: TransferTask, errorCode: Int) {
            listener?.let {
                ApplicationLoader.handler.post(UrlFailureNotifier(it, this))
            }
        }

        private class UrlSuccessNotifier(
                private val listener: VideoDownloadListener,
                private val callback: VideoUrlCallback
        ) : Runnable {
            override fun run() {
                listener.onResult(callback.id, true)
            }
        }

        private class UrlFailureNotifier(
                private val listener: VideoDownloadListener,
                private val callback: VideoUrlCallback
        ) : Runnable {
            override fun run() {
                listener.onResult(callback.id, false)
            }
        }
    }

    interface VideoDownloadListener {
        fun onResult(id: String?, success: Boolean)
    }

    companion object {
        private val TAG = VideoDownloader::class.java.simpleName

        val instance: VideoDownloader by lazy { VideoDownloader() }

        /**
         * Builds the storage path "vdo/<id>.mp4", e.g. id "abc" gives "vdo/abc.mp4", and lets the
         * storage resolver turn it into a URL.
         */
        fun getVideoUrl(context: Context, id: String): String {
            val resolver = StorageClient.getInstance(context).getStorage()
            val filename = String.format("vdo/%s.mp4", id)
            return resolver.getUrl(filename)
        }
    }

    // Above 100 files, the oldest are deleted so that 50 remain; otherwise files at least a day old are deleted.
    fun deleteOldFiles() {
        // listFiles returns null when the folder is missing or cannot be read, and then nothing is
        // deleted.
        val files = FileSystem.getVideoFolder().listFiles()
        files ?: return

        // Paths are unique within one folder, so the map keeps one entry per file; sorting puts
        // the oldest first.
        val modifiedMap = files.map { it.path to it.lastModified() }.toMap()
        val entries = modifiedMap.entries.sortedWith(LastModifiedComparator)

        // Example: 130 files give extra = 80, deleting the 80 oldest and leaving 50; exactly 100
        // files give 0, so the age rule runs instead.
        val extra = if (files.size > 100) files.size - 50 else 0

        if (extra > 0) {
            val paths = entries.map { it.key }
            // This branch ignores age: the oldest files go even if they are less than a day old.
            for (i in 0 until extra)
                FileSystem.delete(paths[i])
        } else {
            // Keeps files for which TimeFormatter.getDaysAgo reports under 1; map order does not
            // matter on this path.
            Stream.of<Map.Entry<String, Long>>(modifiedMap.entries)
                    .filter(EntryValuePredicate)
                    .forEach(EntryPathDeleter)
        }
    }

    /**
     * Queues under the fixed tag "video"; callback may be null and is passed on unchanged.
     */
    fun downloadFile(context: Context, url: String, file: File, callback: FileDownloadCallback<TransferTask>?) {
        FileDownloader.getOrCreate(context).enqueueDownload("video", url, file, callback)
    }

    fun downloadVideoById(context: Context, id: String, file: File, listener: VideoDownloadListener?) {
        val url = getVideoUrl(context, id)
        downloadFile(context, url, file, VideoIdCallback(listener, id))
    }

    fun downloadVideo(context: Context, id: String, url: String, file: File, listener: VideoDownloadListener?) {
        downloadFile(context, url, file, VideoUrlCallback(listener, id))
    }

    /**
     * Orders entries by ascending last-modified time, the same result as comparing the Long values
     * directly.
     */
    private object LastModifiedComparator : Comparator<Map.Entry<String, Long>> {
        override fun compare(o1: Map.Entry<String, Long>, o2: Map.Entry<String, Long>): Int {
            val value1 = o1.value
            val value2 = o2.value
            return if (value1 < value2) -1 else if (value1 == value2) 0 else 1
        }
    }

    private object EntryValuePredicate : Predicate<Map.Entry<String, Long>> {
        override fun apply(entry: Map.Entry<String, Long>?): Boolean {
            // The entry is not null when called from deleteOldFiles, since the entries come from a
            // map built from the folder's files.
            val days = TimeFormatter.getDaysAgo(entry!!.value)
            return days >= 1
        }
    }

    private object EntryPathDeleter : Consumer<Map.Entry<String, Long>> {
        override fun accept(valueEntry: Map.Entry<String, Long>) {
            FileSystem.delete(valueEntry.key)
        }
    }
}
