/*
 * Handles a tap on a reply's 'view more replies' row. If the sub-list has finished loading, it
 * shows the forward list and swaps out the row; otherwise it queries another page of older
 * sub-replies through SubReplyMoreLoadCallback.
 */
package com.talrato.placey.ui.post.view

import android.view.View
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.model.post.SubReplyInfo
import com.talrato.placey.util.Analytics

internal class SubReplyMoreClickListener(val itemView: View, val adapter: CommentsView.CommentAdapter, val reply: Reply, val info: SubReplyInfo, val subReply: SubReply) : View.OnClickListener {

    override fun onClick(v: View?) {
        Analytics.logEvent("Post_CommentViewMoreReply")
        val position = adapter.findMarkerIndex(reply, 3)
        if (info.isSublistLoadDone) {
            adapter.insertItems(position, info.subForwardList)
            // The insert pushes the row at position down by the inserted count, so inserting three
            // items at index 10 moves it to 13, and that index is the one removed.
            adapter.removeItemAt(position + info.subForwardList.size)
            var replyPos = adapter.indexOfReply(reply.createdAt)
            if (adapter.hasMultipleSubReplies(replyPos)) {
                adapter.addItemAt(replyPos, 5)
                replyPos++
            }
            if (adapter.hasMoreBackwardReplies(replyPos)) {
                adapter.addItemAt(replyPos - adapter.getParentReplyOffset(reply), 6)
            }
        } else {
            adapter.querySubReplies(adapter.post, reply.createdAt, subReply.createdAt, true, info.oldPagination, SubReplyMoreLoadCallback(this, position))
        }
    }
}
