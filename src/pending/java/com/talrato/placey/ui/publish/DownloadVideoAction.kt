package com.talrato.placey.ui.publish

import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.widget.LoadingIndicator

class DownloadVideoAction(val page: BasePublishPage, val task: PublishTask) : () -> Unit {
    override fun invoke() {
        val engine = FFmpegWrapper.engine
        // Scaling needs the FFmpeg engine, so fetch it first under a loading indicator; otherwise
        // scale straight away.
        if (engine.needsDownload()) {
            LoadingIndicator.show(page.context)
            engine.downloadEngine(true, DownloadVideoCallback(this))
        } else scaleVideoFor(page, task)
    }
}
