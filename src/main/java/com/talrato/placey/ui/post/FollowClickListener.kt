/*
 * Handles a tap on the follow button. Once the login-and-terms check passes, it logs analytics
 * events chosen by the post's campaign status and by the page's current entry and placement. It
 * then asks the page to follow the post's user through the tapped view.
 */
package com.talrato.placey.ui.post

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.util.Analytics

internal class FollowClickListener(
    private val page: PostPage<*>,
    private val post: Post,
    private val user: User,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The retry lambda looks up followButton again when it runs and clicks it, doing nothing
        // if the view is not found.
        val trigger: () -> Unit = { (page.findViewCached(R.id.followButton) as ImageButton?)?.performClick() }
        if (!page.checkLoginTermsOk(trigger)) {
            Logger.log(PostPage.tag, "checkLoginTerms false")
            return
        }

        // A post whose campaign is active logs the AdPost events, with an extra web-upload event
        // before them when the campaign was uploaded from the web. Every other post logs a single
        // Post event.
        if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
            if (post.campaign.uploadFromWeb()) {
                Analytics.logEvent("AdPost_WebUploaded_Follow")
            }
            Analytics.logEvent("AdPost_FollowUser")
        } else {
            Analytics.logEvent("Post_FollowUser")
        }
        Logger.log(PostPage.tag, "followButton click entry:${page.currentPost!!.entry} placement:${page.currentPost!!.placement}")
        // Entry is checked first, so a post with entry 3 and placement "13" logs only the
        // HomeMapPost event.
        if (page.currentPost!!.entry == 3) {
            Analytics.logEvent("Post_HomeMapPost_Follow")
        } else if (page.currentPost!!.placement == "13") {
            Analytics.logEvent("Post_TrendingPost_Follow")
        }
        // The view must be an ImageView, or the cast throws.
        page.followUser(view as ImageView, user)
    }
}
