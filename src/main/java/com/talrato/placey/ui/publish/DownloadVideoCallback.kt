/*
 * When called, hides the loading indicator and posts PublishAfterDownload to the page, which then
 * scales the action's task.
 */
package com.talrato.placey.ui.publish

import com.talrato.app.function.Callback
import com.talrato.placey.widget.LoadingIndicator

class DownloadVideoCallback(val action: DownloadVideoAction) : Callback {
    override fun call() {
        LoadingIndicator.hide()
        action.page.postAction(PublishAfterDownload(this))
    }
}
