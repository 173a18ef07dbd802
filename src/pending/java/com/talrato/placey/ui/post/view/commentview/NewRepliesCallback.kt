/*
 * Puts the newest replies at the top once the view is attached, seeding oldPagination from their
 * createdAt when it is unset, then stops loading and posts a RefreshRepliesRunnable.
 */
package com.talrato.placey.ui.post.view.commentview

import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.sdk.ApiCallback

class NewRepliesCallback(private val view: NewCommentView) : ApiCallback<List<Reply>>() {
    override fun onCompleted(replies: List<Reply>) {
        if (view.oldPagination.value == null) {
            view.oldPagination.initialize<Reply>(replies) { it.createdAt }
        }

        view.postActionWhenAttached {
            view.commentAdapter.setReplies(0, replies)
            view.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
            // A page under 10 counts as short: 6 replies returned while the post counts 30 and the
            // adapter holds 6 triggers loading more, while a post counting 6 does not.
            if (replies.size < 10 && view.mPost.count.replies > view.commentAdapter.replyCount) {
                // load more replies
                view.commentAdapter.loadMoreReplies()
            }
            val swipeRefreshLayout = view.findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            swipeRefreshLayout.setLoading(false)

            view.post(NewCommentView.RefreshRepliesRunnable(this@NewRepliesCallback))
        }
    }
}
