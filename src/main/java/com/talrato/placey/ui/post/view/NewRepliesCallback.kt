/*
 * Handles a page of newer replies. It seeds the older-page boundary from them if it is unset, then
 * on the view's queue prepends them and clears the swipe-refresh loading state.
 */
package com.talrato.placey.ui.post.view

import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.sdk.ApiCallback

/**
 * Query newer replies
 */
internal class NewRepliesCallback(private val commentsView: CommentsView) : ApiCallback<List<Reply>>() {

    public override fun onCompleted(replies: List<Reply>) {
        if (commentsView.oldPagination.get() == null) {
            commentsView.oldPagination.updateBoundary(replies, CreatedAtExtractor.INSTANCE)
        }

        commentsView.post {
            commentsView.mAdapter.addReplyList(0, replies)
            // Example: a page of 7, with the post counting 40 replies and the adapter holding 30,
            // takes this branch and drops the more-markers.
            if (replies.size < 10 && commentsView.mPost.count.replies > commentsView.mAdapter.getTotalCount()) {
                commentsView.mAdapter.removeMoreMarkers()
            }

            commentsView.findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).setLoading(false)
        }
    }
}
