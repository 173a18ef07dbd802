/*
 * After scaling, shows the video-saved alert, clears the task's downloading flag, marks the page
 * dirty and calls onPostDone.
 */
package com.talrato.placey.ui.publish

import com.talrato.placey.R

class VideoSavedHandler(val owner: VideoScaledHandler) : () -> Unit {
    override fun invoke() {
        val page = owner.page
        val text = page.getString(R.string.video_saved)
        page.showAlert(text)
        owner.task.isDownloading = false
        page.dirty = true
        page.onPostDone()
    }
}
