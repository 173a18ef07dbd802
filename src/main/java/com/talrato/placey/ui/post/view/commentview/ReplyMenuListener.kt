/*
 * Dialog click handler that removes a sub-reply. It shows the loading indicator and starts removal
 * through PostUtils, with ReplyRemovalCallback dismissing the indicator and updating the list. The
 * clicked item index is ignored.
 */
package com.talrato.placey.ui.post.view.commentview

import android.content.DialogInterface
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.widget.LoadingIndicator

class ReplyMenuListener(
    val commentView: NewCommentView,
    val reply: Reply,
    private val subReply: SubReply
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        LoadingIndicator.show(commentView.context)
        PostUtils.removeSubReply(commentView.context, commentView.mPost, reply, subReply)
            .then(ReplyRemovalCallback(this))
    }
}
