package com.talrato.placey.service.file

/**
 * What a caller hears about one transfer (download or upload): opened, bytes moved, progress in
 * percent, closed, then completed or failed with a reason (an HTTP status, or a negative code).
 */
abstract class FileDownloadCallback<T> {
    open fun onOpened(task: T) {}
    open fun onBytesTransferred(task: T, bytes: Int) {}
    open fun onProgressChanged(task: T, progress: Int) {}
    open fun onClosed(task: T) {}
    open fun onComplete(task: T) {}
    open fun onFailed(task: T, reason: Int) {}
}
