/*
 * Removes the sub-reply from the comment adapter under its parent reply. It passes
 * ReplySelectedAction, which refreshes that reply on the comment view.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.placey.model.post.SubReply

class ReplyRemovalRunnable(
    val callback: ReplyRemovalCallback,
    private val subReply: SubReply
) : Runnable {

    override fun run() {
        callback.listener.commentView.mAdapter
            .removeSubReply(
                callback.listener.reply, subReply,
                ReplySelectedAction(this)
            )
    }
}
