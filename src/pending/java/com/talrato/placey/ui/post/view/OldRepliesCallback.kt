package com.talrato.placey.ui.post.view

import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.sdk.ApiCallback

internal class OldRepliesCallback(private val commentsView: CommentsView) : ApiCallback<MutableList<Reply>>() {
    public override fun onCompleted(replies: MutableList<Reply>) {
        // Read before appending, so oldCount is the position of the first appended reply; that
        // position goes to m1.
        val oldCount = commentsView.adapter.itemCount
        commentsView.runOnUiThread {
            commentsView.adapter.appendReplyList(replies)
            (commentsView.getChildView(R.id.recyclerView) as RecyclerView).scrollToPosition(oldCount)

            (commentsView.getChildView(R.id.swipeRefreshLayout) as AppSwipeRefreshLayout).setRefreshing(
                    false)
        }
    }
}
