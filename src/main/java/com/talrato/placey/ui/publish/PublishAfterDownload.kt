/*
 * Posted by DownloadVideoCallback; scales the video for the callback action's publish task.
 */
package com.talrato.placey.ui.publish

class PublishAfterDownload(private val owner: DownloadVideoCallback) : () -> Unit {
    override fun invoke() {
        val action = owner.action
        action.page.scaleVideo(action.task)
    }
}
