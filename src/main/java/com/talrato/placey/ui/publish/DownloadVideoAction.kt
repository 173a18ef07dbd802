package com.talrato.placey.ui.publish

import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.widget.LoadingIndicator

class DownloadVideoAction(val page: BasePublishPage, val task: PublishTask) : () -> Unit {
    override fun invoke() {
        // The FFmpeg engine ships with the app (FFmpegWrapper has nothing to download), so
        // scaling starts straight away.
        page.scaleVideo(task)
    }
}
