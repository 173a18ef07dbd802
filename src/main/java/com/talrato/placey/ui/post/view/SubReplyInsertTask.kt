/*
 * Runnable that shows a newly posted sub-reply. It clears input focus, inserts the sub-reply under
 * the view's selected reply, and records it at the front of the given reply's tempNewSubList,
 * where SubReplyClickListener later merges it.
 */
package com.talrato.placey.ui.post.view

import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.widget.UserInputView

internal class SubReplyInsertTask(private val commentsView: CommentsView, private val subReply: SubReply, private val reply: Reply) : Runnable {

    override fun run() {
        commentsView.findViewById<UserInputView>(R.id.userInputView).clearFocus()
        // selectedReply must still be set when this runs, or the call throws.
        commentsView.mAdapter.insertSubReply(commentsView.selectedReply!!, subReply)
        reply.subReplayInfo.tempNewSubList.add(0, subReply)
        commentsView.resetSubReplyState(false)
    }
}
