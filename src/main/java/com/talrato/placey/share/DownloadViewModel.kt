/*
 * Holds the latest DownloadStatus, starting at Init, for observers, with writes going through
 * setDownloadState.
 */
package com.talrato.placey.share

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DownloadViewModel : ViewModel() {
    private val _downloadState = MutableLiveData<DownloadStatus>(DownloadStatus.Init)

    fun setDownloadState(downloadStatus: DownloadStatus) {
        // postValue works from any thread; observers get the value later on the main thread, and
        // only the last of rapid posts.
        _downloadState.postValue(downloadStatus)
    }

    fun getToolbarState(): LiveData<DownloadStatus> {
        // Returned as read-only LiveData so callers can observe but not set it.
        return _downloadState;
    }
}
