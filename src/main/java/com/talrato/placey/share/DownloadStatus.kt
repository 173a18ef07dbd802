/*
 * Closed set of download states; Progressing carries an Int and Error a message.
 */
package com.talrato.placey.share

sealed class DownloadStatus {
    object Downloading: DownloadStatus()

    object Init: DownloadStatus()

    data class Progressing(val progress: Int): DownloadStatus()

    object Complete: DownloadStatus()

    data class Error(val errorMessage: String): DownloadStatus()
}
