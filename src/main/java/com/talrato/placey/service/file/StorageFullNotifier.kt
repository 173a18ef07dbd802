/*
 * Builds and shows a dialog with the storage-full message; FileDownloader posts it at most once
 * when a download hits ENOSPC.
 */
package com.talrato.placey.service.file

import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.widget.DialogBuilder

internal object StorageFullNotifier: java.lang.Runnable {
    override fun run() {
        DialogBuilder.create(ApplicationLoader.instance).run {
            setMessage(R.string.storage_full)
            create()
            show()
        }
    }
}
