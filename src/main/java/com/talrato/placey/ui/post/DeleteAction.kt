package com.talrato.placey.ui.post

import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.util.Analytics

class DeleteAction(private val page: PostPage<*>) : () -> Unit {
    override operator fun invoke() {
        // Throws if page.currentPost is null; the delete event is logged only from the completion
        // callback.
        PostUtils.showDeleteDialog(page, page.currentPost!!) {
            page.videoController.setPaused(false)
            Analytics.logEvent("Post_More_Deleted")
            TalratoPlayers.getInstance().getPlayer().bindView(page.rootView)
        }
    }
}
