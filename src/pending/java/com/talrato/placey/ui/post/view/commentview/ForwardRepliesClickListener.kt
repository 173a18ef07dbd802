/*
 * Click handler for the button that reveals a reply's newer sub-replies. If everything is loaded,
 * it promotes pending new replies and inserts the new, forward and backward lists below the
 * button. It then removes the button and rebuilds the marker rows. Otherwise it requests the next
 * page through newPagination and passes it, with the button index, to
 * ForwardSubRepliesLoadedCallback.
 */
package com.talrato.placey.ui.post.view.commentview

import android.view.View
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.model.post.SubReplyInfo
import com.talrato.placey.util.Analytics

class ForwardRepliesClickListener(
        val view: View, val adapter: NewCommentView.CommentAdapter, val info: SubReplyInfo,
        val reply: Reply,
        private val subReply: SubReply) : View.OnClickListener {
    override fun onClick(v: View) {
        val index = adapter.findMoreButtonPosition(reply, 4)
        Analytics.logEvent("Post_CommentViewMoreReply")
        if (info.isSublistLoadDone()) {
            info.newSubList.addAll(0, info.tempNewSubList)
            info.tempNewSubList.clear()
            // Each list goes in at index + 1, so the last one inserted ends up first: below the
            // button the order is newSubList, subForwardList, then subBackwardList.
            adapter.insertItems(index + 1, info.subBackwardList)
            adapter.insertItems(index + 1, info.subForwardList)
            adapter.insertItems(index + 1, info.newSubList)
            // Removing the button moves every inserted row up by one position.
            adapter.removeItemAt(index)

            adapter.removeSubRepliesFrom(index - 1)
            val replyIndex = adapter.findReplyPosition(reply.createdAt)
            var pos = replyIndex
            if (adapter.canShowBackwardButton(replyIndex)) {
                adapter.addItemAt(replyIndex, 5)
                pos += 1
            }
            if (adapter.hasMoreSubReplies(pos)) {
                adapter.addItemAt(pos - NewCommentView.CommentAdapter.findParentIndexOf(adapter, reply), 6)
            }
        } else {
            // Example: 4 remaining sets the page size to 4, while 10 or more leaves the
            // pagination's current size in place.
            var count = info.getShowMoreForwardCount()
            // Request only the remaining replies when fewer than a full page are left
            if (count < 10) info.newPagination.setPageSize(count)

            val post = NewCommentView.CommentAdapter.getPost(adapter)
            NewCommentView.CommentAdapter.loadSubRepliesOf(adapter, post, reply.createdAt, subReply.createdAt,
                    false, info.newPagination, ForwardSubRepliesLoadedCallback(this, index))
        }
    }
}
