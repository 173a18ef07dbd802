/*
 * Applies a page of newer sub-replies on the view's thread. It advances newPagination by
 * createdAt, counts the page and drops replies already held as new. The rest go to the front of
 * subForwardList and into the rows just below the clicked button. When forwardCount is covered it
 * removes the button and rebuilds the marker rows; otherwise it relabels the button with the
 * remaining count.
 */
package com.talrato.placey.ui.post.view.commentview

import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.model.post.SubReply

class ForwardSubRepliesAppender(
        private val callback: ForwardSubRepliesLoadedCallback,
        private val subReplyList: List<SubReply>
) : Runnable {
    override fun run() {
        val listener = callback.listener
        val adapter = listener.adapter
        val info = listener.info

        info.newPagination.update(subReplyList, CreatedAtKeyExtractor)
        // Counts every received reply, including those filtered out below; e.g. forwardCount 12
        // with pages of 10 and 2 finishes on the second page.
        info.forwardLoadCount += subReplyList.size

        // Skip replies that are already shown as new replies
        val subList = subReplyList.toMutableList()
        val newList = mutableListOf<SubReply>()
        subList.forEach {
            if (!info.isNewSubReply(it)) newList.add(it)
        }
        // Prepending keeps the cache in the same order as the rows, which also go in directly
        // below the button.
        info.subForwardList.addAll(0, newList)
        adapter.insertItems(callback.clickIndex + 1, newList)

        if (info.forwardCount - info.forwardLoadCount <= 0) {
            // The button is still at clickIndex, because the new rows were inserted after it.
            adapter.removeItemAt(callback.clickIndex)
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
            view.text = adapter.getString2(R.string.reply_view_more_replies) + " (" + info.getShowMoreForwardCount() + ")"
        }
    }
}
