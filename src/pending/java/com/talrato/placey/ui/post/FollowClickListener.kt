package com.talrato.placey.ui.post

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.talrato.app.log.AppLogger
import com.talrato.placey.R
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.util.Analytics

internal class FollowClickListener(
    private val page: PostPage,
    private val post: Post,
    private val user: User,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val trigger: () -> Unit = { (page.findCachedViewById(R.id.followButton) as ImageButton?)?.performClick() }
        if (!PostPage.checkLoginTerms(page, trigger)) {
            AppLogger.log(PostPage.tag, "checkLoginTerms false")
            return
        }

        if (post.cmpStatus == 2) {
            if (post.campaign.uploadFromWeb()) {
                Analytics.track("AdPost_WebUploaded_Follow")
            }
            Analytics.track("AdPost_FollowUser")
        } else {
            Analytics.track("Post_FollowUser")
        }
        // Entry and placement come from the page's current post, not the post this listener was
        // built with. getCurrentPost() must be non-null here.
        AppLogger.log(PostPage.tag, "followButton click entry:${page.getCurrentPost()!!.entry} placement:${page.getCurrentPost()!!.placement}")
        // Entry 3 is checked first, so a post that also has placement "13" logs only the home-map
        // event.
        if (page.getCurrentPost()!!.entry == 3) {
            Analytics.track("Post_HomeMapPost_Follow")
        } else if (page.getCurrentPost()!!.placement == "13") {
            Analytics.track("Post_TrendingPost_Follow")
        }
        // The clicked view must be an ImageView (ImageButton qualifies), or the cast throws.
        page.onUserAvatarClicked(view as ImageView, user)
    }
}
