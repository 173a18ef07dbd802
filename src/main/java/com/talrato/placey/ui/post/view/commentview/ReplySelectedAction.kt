/*
 * Callback passed to the adapter's sub-reply removal that asks the comment view to refresh the
 * given reply.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.placey.model.post.Reply

class ReplySelectedAction internal constructor(private val runnable: ReplyRemovalRunnable) :
    (Reply) -> Unit {

    fun onReplySelected(reply: Reply) {
        runnable.callback.listener.commentView.refreshReply(reply)
    }

    override fun invoke(reply: Reply) {
        onReplySelected(reply)
    }
}
