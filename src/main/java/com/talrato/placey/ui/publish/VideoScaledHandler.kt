/*
 * Handles scaling completion by ignoring the scaled flag and always scheduling VideoSavedHandler
 * once the page is added.
 */
package com.talrato.placey.ui.publish

import com.talrato.placey.service.publish.PublishTask

class VideoScaledHandler(val page: BasePublishPage, val task: PublishTask) : (Boolean) -> Unit {
    override fun invoke(scaled: Boolean) {
        page.runWhenAdded(VideoSavedHandler(this))
    }
}
