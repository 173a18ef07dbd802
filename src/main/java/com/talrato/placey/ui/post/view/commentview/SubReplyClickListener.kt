/*
 * Handles a reply tap on a reply or sub-reply row. It checks login terms first, then forwards to
 * the adapter's button listener as a reply to the reply or to the sub-reply.
 */
package com.talrato.placey.ui.post.view.commentview

import android.content.Context
import android.view.View
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.util.UserUtils

class SubReplyClickListener(
    private val adapter: NewCommentView.CommentAdapter,
    private val textView: TextView,
    private val isSubReply: Boolean,
    private val reply: Reply,
    private val subReply: SubReply?
) : View.OnClickListener {

    override fun onClick(view: View) {
        val context: Context = adapter.context
        val fragment: LayerFragment = adapter.commentsView.parentFragment!!
        // The check is handed a ClickAfterLoginAction, which clicks the text view again when
        // invoked. If the check fails, this click stops here.
        if (!UserUtils.checkLoginTermsOkWithAction(
                context, fragment,
                ClickAfterLoginAction(textView)
            )
        ) {
            Logger.log(NewCommentView.CommentAdapter::class.java.simpleName, "checkLoginTerms false")
            return
        }
        if (isSubReply) {
            // subReply must be non-null for sub-reply rows, because a null one throws here.
            adapter.onButtonClickListener.onReplyToSubReply(reply, subReply!!)
        } else {
            adapter.onButtonClickListener.onReplyToReply(reply)
        }
    }
}
