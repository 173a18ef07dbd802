/*
 * Handles a tap on a reply's like button. Once the login-and-terms check passes, it flips the
 * button's selected state and sets the reply's like status and count to match. It then refreshes
 * the count label and passes the reply to the adapter's button listener.
 */
package com.talrato.placey.ui.post.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.util.UserUtils

internal class ReplyLikeClickListener(private val itemView: View, private val adapter: CommentsView.CommentAdapter, private val reply: Reply) : View.OnClickListener {
    override fun onClick(v: View?) {
        val context = itemView.context
        val fragment = adapter.commentsView.parentFragment!!
        // If the check invokes this lambda, it clicks the like button again and so re-enters this
        // handler.
        val result = UserUtils.checkLoginTermsOkWithAction(context, fragment, { itemView.findViewById<ImageButton>(R.id.likeButton).performClick() })
        if (!result) {
            Logger.log(CommentsView.CommentAdapter.TAG, "checkLoginTerms false")
            return
        }
        // The new selected state sets the direction: selecting sets status 1 and adds one,
        // deselecting sets 0 and subtracts one, so a count of 7 becomes 8 or 6.
        itemView.findViewById<ImageButton>(R.id.likeButton).isSelected = !itemView.findViewById<ImageButton>(R.id.likeButton).isSelected
        if (itemView.findViewById<ImageButton>(R.id.likeButton).isSelected) {
            reply.like.status = 1
            reply.like.count++
        } else {
            reply.like.status = 0
            reply.like.count--
        }
        // A count of zero or less shows a single space instead of a number.
        itemView.findViewById<TextView>(R.id.likesCountTextView).setText(if (reply.like.count > 0) formatCompactNumber(reply.like.count) else " ")
        adapter.onButtonClickListener.onLikeClick(reply)
    }
}
