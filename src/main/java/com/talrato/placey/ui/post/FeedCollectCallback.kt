/*
 * Copies the collect state returned by the server onto the cached post, then refreshes that post
 * once the page is added.
 */
package com.talrato.placey.ui.post

import com.talrato.placey.model.post.Post
import com.talrato.sdk.ApiCallback

class FeedCollectCallback(
    private val feedPost: Post,
    private val page: PostPage<*>
) : ApiCallback<Post>() {

    override fun onCompleted(post: Post) {
        feedPost.isCollect = post.isCollect
        page.runWhenAdded {
            page.refreshPost(feedPost)
        }
    }
}
