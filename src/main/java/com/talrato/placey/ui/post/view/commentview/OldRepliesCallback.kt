/*
 * Handles a page of older replies: sets loadingOld to whether the page came back empty, then
 * through postAction appends the replies, scrolls to the first added one and stops the refresh
 * spinner.
 */
package com.talrato.placey.ui.post.view.commentview

import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.sdk.ApiCallback

class OldRepliesCallback(val view: NewCommentView) : ApiCallback<List<Reply>>() {
    override fun onCompleted(replies: List<Reply>) {
        view.loadingOld = replies.isEmpty()

        // The count is read before appending, so with 20 items shown, position 20 is the first
        // added reply.
        val originalRelyCount = view.mAdapter.itemCount
        view.postAction {
            view.mAdapter.addReplies(replies)
            view.findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(originalRelyCount)
            view.findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setRefreshing(false)
        }
    }
}
