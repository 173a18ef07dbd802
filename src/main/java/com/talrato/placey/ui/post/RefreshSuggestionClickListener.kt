/*
 * Reloads the user suggestions shown under a post. A tap starts a spin animation on the refresh
 * icon, clears the controller's current suggestions and fetches new ones. When they arrive they
 * are stored on the post. Once the page is added, the post is redrawn and rebound and the spin
 * stops.
 */
package com.talrato.placey.ui.post

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.talrato.placey.R
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.util.Analytics
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.ProfileApi

internal class RefreshSuggestionClickListener(
    private val page: PostPage<*>,
    private val post: Post,
) : View.OnClickListener {
    override fun onClick(view: View) {
        Analytics.logEvent("Post_UserSuggestion_Refresh")

        val refreshButton = page.findViewCached(R.id.refresh_suggestion) as ImageView
        val animation = AnimationUtils.loadAnimation(page.context, R.anim.rorate_2000)
        refreshButton.startAnimation(animation)

        // Suggestions are cleared before the request, so the list stays empty until onCompleted
        // runs.
        page.videoController.clearSuggestions()
        ProfileApi.fetchSuggestions().then(object : ApiCallback<List<UserPosts>>() {
            override fun onCompleted(source: List<UserPosts>) {
                // The list is stored outside runWhenAdded, so the post holds it even before the
                // page is added.
                post.suggestUsers = source.toMutableList()

                // Redrawing, rebinding and stopping the animation wait until the page is added.
                page.runWhenAdded {
                    page.refreshPost(post)
                    page.videoController.bindPost(post)
                    (page.findViewCached(R.id.refresh_suggestion) as ImageView).clearAnimation()
                }
            }
        })
    }
}
