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
        // The old-replies cursor is seeded from this page only when it has none, so an existing
        // cursor is kept.
        if (commentsView.getOldPagination().getCursor() == null) {
            commentsView.getOldPagination().update(replies, CreatedAtExtractor.INSTANCE)
        }

        // The adapter and the refresh indicator change only inside runOnUiThread.
        commentsView.runOnUiThread {
            commentsView.adapter.addReplyList(0, replies)
            // Fewer than 10 replies while the post reports more than the adapter holds removes the
            // more markers.
            if (replies.size < 10 && commentsView.mPost.count.replies > commentsView.adapter.getReplyCount()) {
                commentsView.adapter.removeMoreMarkers()
            }

            (commentsView.getChildView(R.id.swipeRefreshLayout) as AppSwipeRefreshLayout).setLoading(false)
        }
    }
}
