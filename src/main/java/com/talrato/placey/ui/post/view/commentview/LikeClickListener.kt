/*
 * Handles a like tap on a reply or sub-reply row. After the login-terms check passes, it toggles
 * the button, adjusts the like's status and count, refreshes the count text, and reports to the
 * adapter's button listener.
 */
package com.talrato.placey.ui.post.view.commentview

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Like
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.util.formatThousands
import com.talrato.placey.util.UserUtils

class LikeClickListener(
    private val adapter: NewCommentView.CommentAdapter,
    private val button: ImageButton,
    private val like: Like,
    private val countView: TextView,
    private val isSubReply: Boolean,
    private val reply: Reply,
    private val subReply: SubReply?
) : View.OnClickListener {

    override fun onClick(view: View) {
        val context: Context = adapter.context
        val fragment: LayerFragment = adapter.commentsView.parentFragment!!
        // once the login terms are accepted, the click is repeated
        if (!UserUtils.checkLoginTermsOkWithAction(
                context, fragment
            ) { button.performClick() }
        ) {
            Logger.log(NewCommentView.CommentAdapter::class.java.simpleName, "checkLoginTerms false")
            return
        }
        // The new selected state decides the update: selected sets status 1 and adds one, and
        // unselected sets status 0 and subtracts one. For example, a count of 4 becomes 5.
        button.setSelected(!button.isSelected())
        if (button.isSelected()) {
            like.status = 1
            like.count++
        } else {
            like.status = 0
            like.count--
        }
        // A count of zero or less shows a single space instead of a number.
        countView.text =
            if (like.count > 0) formatThousands(like.count) else " "
        if (isSubReply) {
            // Sub-reply rows need a non-null subReply, because a null one throws here.
            adapter.onButtonClickListener.onLikeSubReply(reply, subReply!!)
        } else {
            adapter.onButtonClickListener.onLikeReply(reply)
        }
    }
}
