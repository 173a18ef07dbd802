/*
 * Receives one page of posts for a ShowroomPostsBasePage and tags each post with a fresh local id.
 * Once the page is added, it appends the posts, stops the spinner and the list's loading state,
 * and clears the page's hasMore flag so the next bottom scroll may fetch again.
 */
package com.talrato.placey.ui.profile.showroom.edit

import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.stream.Stream
import com.talrato.placey.R
import com.talrato.placey.model.post.Post
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

class ShowroomPostsLoadCallback(private val page: ShowroomPostsBasePage) : ApiCallback<List<Post>>() {

    override fun onCompleted(showroomPosts: List<Post>) {
        // Ids are assigned before the added check, so the posts are tagged even when the page is
        // gone.
        Stream.of(showroomPosts)
            .forEach(PostLocalIdAssigner)

        page.runWhenAdded {
            page.requireView().findViewById<AppSwipeRefreshLayout>(R.id.showroomPostLayout).isRefreshing = false
            page.hasMore = false

            page.postsAdapter!!.addPosts(showroomPosts)
            // The boundary comes from the ids of all loaded posts, not only this page, and is
            // skipped while the adapter is empty.
            if (page.postsAdapter!!.getPosts().isNotEmpty()) page.pagination.updateBoundary(page.postsAdapter!!.getPosts(), PostIdExtractor)
            // A page at least as long as the pagination size keeps paging open. For a size of 30,
            // 30 posts allow another fetch and 29 end paging.
            page.pagination.setHasMore(showroomPosts.size >= page.pagination.size())
            page.requireView().findViewById<RecyclerView>(R.id.showroomPostList).also { RecyclerViewKit.setLoading(it, false) }
        }
    }

    /**
     * A failed page stops the spinner and ends the loading state, so a later scroll asks again.
     */
    override fun onError(e: ResponseException) {
        super.onError(e)
        page.runWhenAdded {
            page.requireView().findViewById<AppSwipeRefreshLayout>(R.id.showroomPostLayout).isRefreshing = false
            page.hasMore = false
            page.requireView().findViewById<RecyclerView>(R.id.showroomPostList).also { RecyclerViewKit.setLoading(it, false) }
        }
    }
}
