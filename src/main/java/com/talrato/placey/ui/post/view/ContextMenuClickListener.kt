/*
 * Dialog click listener that shows the loading indicator and asks PostUtils to remove one
 * sub-reply from the current post, chaining the result to ContextMenuCallback.
 */
package com.talrato.placey.ui.post.view

import android.content.DialogInterface
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.widget.LoadingIndicator

internal class ContextMenuClickListener(private val commentsView: CommentsView, private val reply: Reply, private val subReply: SubReply?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        LoadingIndicator.show(commentsView.getContext())
        // The constructor accepts a null subReply, but a click requires it to be set, or this line
        // throws.
        PostUtils.removeSubReply(commentsView.getContext(), commentsView.mPost, reply, subReply!!).then(ContextMenuCallback(commentsView, reply))
    }
}
