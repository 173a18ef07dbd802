/*
 * Click handler for the button that reveals a reply's older sub-replies. If SubReplyInfo reports
 * the sub-list fully loaded, it inserts the cached forward list at the button, drops the button
 * and re-adds the adapter's marker rows around the reply. Otherwise it loads a page anchored at
 * this sub-reply's createdAt through oldPagination. The result goes to
 * BackwardSubRepliesLoadedCallback together with the button index.
 */
package com.talrato.placey.ui.post.view.commentview

import android.view.View
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.model.post.SubReplyInfo
import com.talrato.placey.util.Analytics

class BackwardRepliesClickListener(
        val view: View,
        val adapter: NewCommentView.CommentAdapter,
        val reply: Reply,
        val info: SubReplyInfo,
        private val subReply: SubReply) : View.OnClickListener {
    override fun onClick(v: View) {
        Analytics.logEvent("Post_CommentViewMoreReply")
        // The index is captured at click time and carried into the asynchronous callback, where
        // new rows are inserted relative to it.
        val index = adapter.findMoreButtonPosition(reply, 3)
        if (info.isSublistLoadDone()) {
            adapter.insertItems(index, info.subForwardList)
            adapter.removeItemAt(index)
            val replyIndex = adapter.findReplyPosition(reply.createdAt)
            var pos = replyIndex
            // Adding a row at replyIndex shifts the later rows by one, so pos follows that shift
            // before the hasMoreSubReplies check.
            if (adapter.canShowBackwardButton(replyIndex)) {
                adapter.addItemAt(replyIndex, 5)
                pos += 1
            }
            if (adapter.hasMoreSubReplies(pos)) {
                adapter.addItemAt(pos - NewCommentView.CommentAdapter.findParentIndexOf(adapter, reply), 6)
            }
        } else {
            val post = NewCommentView.CommentAdapter.getPost(adapter)
            NewCommentView.CommentAdapter.loadSubRepliesOf(adapter, post, reply.createdAt, subReply.createdAt,
                    true, info.oldPagination, BackwardSubRepliesLoadedCallback(this, index))
        }
    }
}
