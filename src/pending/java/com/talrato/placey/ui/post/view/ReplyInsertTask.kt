package com.talrato.placey.ui.post.view

import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.widget.UserInputView

internal class ReplyInsertTask(private val commentsView: CommentsView, private val reply: Reply) : Runnable {

    override fun run() {
        (commentsView.getChildView(R.id.userInputView) as UserInputView).clearFocus()
        // The new reply goes to position 0, the top, and the same position is passed to m1.
        commentsView.adapter.addReply(0, reply)
        (commentsView.getChildView(R.id.recyclerView) as RecyclerView).scrollToPosition(0)
        // The replying state is cleared only after the row is in place.
        commentsView.setReplying(false)
    }
}
