/*
 * Receives the announcement status response and sends both outcomes to the page as deferred
 * actions through runWhenAdded.
 */
package com.talrato.placey.ui.profile

import com.talrato.placey.util.Analytics
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

class AnnouncementStatusCallback(val page: ProfilePageNew) : ApiCallback<Boolean>() {

    override fun onCompleted(result: Boolean) = onStatusChanged(result)

    fun onStatusChanged(result: Boolean) = page.runWhenAdded(AnnouncementResultAction(this, result))

    override fun onError(e: ResponseException) {
        e.printStackTrace()
        // A failure is logged as an analytics event before the loading indicator is dismissed.
        Analytics.logEvent("SuggestanEdit_SubmitClick_F")
        page.runWhenAdded(DismissLoadingAction)
    }
}
