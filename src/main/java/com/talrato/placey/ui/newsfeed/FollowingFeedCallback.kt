package com.talrato.placey.ui.newsfeed

import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.model.post.Post
import com.talrato.sdk.ApiCallback

// Following-feed callback of NewNewsFeedPage. Joins the posts of all non-empty pages
// into one list and hands it to the callback.
internal class FollowingFeedCallback(
    private val callback: (List<Post>) -> Unit
) : ApiCallback<List<FollowingFeedInfo>>() {
    override fun onCompleted(pages: List<FollowingFeedInfo>) {
        val posts = mutableListOf<Post>()
        // Pages keep their order and posts keep their order within a page; pages with no posts add
        // nothing.
        pages.forEachIndexed { _, page ->
            if (page.postList.isNotEmpty()) {
                // Every post of the following feed gets placement "10"
                page.postList.forEach { post ->
                    post.placement = "10"
                }
                posts.addAll(page.postList)
            }
        }
        // Runs even when every page is empty, then with an empty list.
        callback(posts)
    }
}
