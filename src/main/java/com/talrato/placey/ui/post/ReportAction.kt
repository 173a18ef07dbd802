package com.talrato.placey.ui.post

import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.utils.PostUtils

class ReportAction(private val page: PostPage<*>) : () -> Unit {
    override operator fun invoke() {
        // Throws if page.currentPost is null; on completion resumes playback and rebinds the shared
        // player.
        PostUtils.showReportDialog(page, page.currentPost!!) {
            page.videoController.setPaused(false)
            TalratoPlayers.getInstance().getPlayer().bindView(page.rootView)
        }
    }
}
