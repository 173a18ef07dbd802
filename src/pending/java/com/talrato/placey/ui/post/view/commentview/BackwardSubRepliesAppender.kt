/*
 * Applies a page of older sub-replies on the view's thread. It updates oldPagination, caches the
 * page in subBackwardList and inserts its rows at the clicked button's index. Once all backward
 * replies count as loaded, it removes the button and rebuilds the marker rows. Otherwise it
 * relabels the button with the number still hidden.
 */
package com.talrato.placey.ui.post.view.commentview

import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.model.post.SubReply

class BackwardSubRepliesAppender(
        private val callback: BackwardSubRepliesLoadedCallback,
        private val subReplyList: List<SubReply>
) : Runnable {
    override fun run() {
        val listener = callback.listener
        val adapter = listener.adapter
        val info = listener.info

        info.oldPagination.update(subReplyList, CreatedAtSortKeyExtractor)
        // Seeds the last key from the first reply when the update left none, so subReplyList must
        // be non-empty here.
        if (null == info.oldPagination.getLastKey()) info.oldPagination.setLastKey(subReplyList[0].createdAt)
        // Adds 10 per page whatever the page's real size; e.g. backwardCount 25 finishes on the
        // third load (25 - 30 <= 0).
        info.backwardLoadCount += 10

        // One mutable copy of the page is used by both the backward cache and the adapter
        // insertion.
        val items = subReplyList.toMutableList()
        info.subBackwardList.addAll(items)
        adapter.insertItems(callback.clickIndex, items)

        if (info.backwardCount - info.backwardLoadCount <= 0) {
            // Everything is loaded: drop the "more replies" button
            adapter.removeItemAt(adapter.findMoreButtonPosition(listener.reply, 3))
            val index = adapter.findReplyPosition(listener.reply.createdAt)
            var pos = index
            if (adapter.canShowBackwardButton(index)) {
                adapter.addItemAt(index, 5)
                pos += 1
            }
            if (adapter.hasMoreSubReplies(pos)) {
                adapter.addItemAt(pos - NewCommentView.CommentAdapter.findParentIndexOf(adapter, listener.reply), 6)
            }
        } else {
            val view = listener.view.findViewById(R.id.textview) as TextView
            // The label is rebuilt from the string resource plus the remaining backward count in
            // parentheses.
            view.text = adapter.getString2(R.string.reply_view_more_replies) + " (" + info.getShowMoreBackwardCount() + ")"
        }
    }
}
