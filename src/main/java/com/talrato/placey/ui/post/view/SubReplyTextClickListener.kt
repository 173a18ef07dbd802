/*
 * Handles a tap on a sub-reply's text. Once the login-and-terms check passes, it asks the
 * adapter's button listener to reply to the sub-reply under its parent reply; otherwise it logs
 * and returns.
 */
package com.talrato.placey.ui.post.view

import android.view.View
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.util.UserUtils

internal class SubReplyTextClickListener(private val itemView: View, private val adapter: CommentsView.CommentAdapter, private val subReply: SubReply, private val parentReply: Reply) : View.OnClickListener {
    override fun onClick(v: View?) {
        val context = itemView.context
        val fragment = adapter.commentsView.parentFragment!!
        // If the check invokes this lambda, it clicks subReplyTextView again and re-enters this
        // handler.
        val result = UserUtils.checkLoginTermsOkWithAction(context, fragment, { itemView.findViewById<TextView>(R.id.subReplyTextView).performClick() })
        if (!result) {
            Logger.log(CommentsView.CommentAdapter.TAG, "checkLoginTerms false")
            return
        }
        adapter.onButtonClickListener.onSubReplyClick(parentReply, subReply)
    }
}
