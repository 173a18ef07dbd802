/*
 * Runnable that clears focus from the input view, puts the new reply at adapter position 0,
 * scrolls the list to the top and resets the sub-reply state.
 */
package com.talrato.placey.ui.post.view

import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.widget.UserInputView

internal class ReplyInsertTask(private val commentsView: CommentsView, private val reply: Reply) : Runnable {

    override fun run() {
        commentsView.findViewById<UserInputView>(R.id.userInputView).clearFocus()
        commentsView.mAdapter.addReplyAt(0, reply)
        commentsView.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        commentsView.resetSubReplyState(false)
    }
}
