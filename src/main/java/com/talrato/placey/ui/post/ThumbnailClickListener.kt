/*
 * Handles a tap on a post author's avatar. Only the current user's own avatar requires the
 * login-and-terms check. Each tap that gets past it logs analytics by campaign status and sends
 * "401" through EventApi2 with post, place, campaign and follow details. It then opens the user's
 * profile.
 */
package com.talrato.placey.ui.post

import android.view.View
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.CircleImageView
import com.talrato.sdk.api.EventApi2

internal class ThumbnailClickListener(
    private val page: PostPage<*>,
    private val user: User,
    private val post: Post,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Taps on other users' avatars skip the check and go straight to logging and the profile.
        if (user.isMe) {
            val trigger: () -> Unit = { (page.findViewCached(R.id.thumbnailImageView) as CircleImageView?)?.performClick() }
            if (!page.checkLoginTermsOk(trigger)) {
                Logger.log(PostPage.tag, "checkLoginTerms false")
                return
            }
        }

        // The campaign id is sent only while the campaign is active; otherwise code becomes an
        // empty string.
        var code = post.cmpId
        if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
            if (post.campaign.uploadFromWeb()) {
                Analytics.logEvent("AdPost_WebUploaded_Headshot")
            }
            Analytics.logEvent("AdPost_PicClick")
        } else {
            code = ""
            Analytics.logEvent("Post_PtctureClick")
        }
        // The follow state is sent as 1 or 0, so a followed owner sends 1.
        EventApi2.logEvent(
            post.owner.id, "401",
            post.id, post.geo.place.id,
            code,
            if (post.owner.isFollowing) 1 else 0, post.adId, post.placement)
        page.openProfile(user)
    }
}
