/*
 * Appends a page of older replies at the end of the adapter on the view's queue, scrolls to where
 * the list used to end and stops the swipe-refresh indicator.
 */
package com.talrato.placey.ui.post.view

import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.sdk.ApiCallback

internal class OldRepliesCallback(private val commentsView: CommentsView) : ApiCallback<MutableList<Reply>>() {
    public override fun onCompleted(replies: MutableList<Reply>) {
        // Read before posting. For example, 20 items before an append of 10 scrolls the list to
        // position 20, where the appended rows start.
        val oldCount = commentsView.mAdapter.itemCount
        commentsView.post {
            commentsView.mAdapter.addReplyList(commentsView.mAdapter.itemCount, replies)
            commentsView.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(oldCount)

            commentsView.findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(
                    false)
        }
    }
}
