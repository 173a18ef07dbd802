/*
 * Publishes the page's current post, if there is one, then hides the given view and invalidates
 * the feed content for the constructor's post, which can differ from currentPost.
 */
package com.talrato.placey.ui.post

import android.view.View
import com.talrato.placey.model.post.Post
import com.talrato.placey.service.publish.Publisher

class PublishClickListener(
    private val v: View,
    private val page: PostPage<*>,
    private val feedPost: Post
) : View.OnClickListener {
    override fun onClick(view: View?) {
        page.currentPost?.also { post ->
            Publisher.getInstance(page.requireContext()).publish(post.id)
        }
        v.visibility = View.GONE
        page.invalidateFeedContent(feedPost)
    }
}
