/*
 * Handles a tap on a post's username. Every tap must pass the login-and-terms check. It then logs
 * analytics by campaign status and sends "401" with the same arguments the avatar listener uses.
 * Finally it opens the user's profile.
 */
package com.talrato.placey.ui.post

import android.view.View
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.util.Analytics
import com.talrato.sdk.api.EventApi2

internal class UidClickListener(
    private val page: PostPage<*>,
    private val post: Post,
    private val user: User,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The retry lambda clicks uidTextView again if the view can still be found.
        val trigger: () -> Unit = { (page.findViewCached(R.id.uidTextView) as TextView?)?.performClick() }

        if (!page.checkLoginTermsOk(trigger)) {
            Logger.log(PostPage.tag, "checkLoginTerms false")
            return
        }

        // The campaign id is kept only for an active campaign; an inactive one sends an empty
        // string.
        var code = post.cmpId
        if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
            if (post.campaign.uploadFromWeb()) {
                Analytics.logEvent("AdPost_WebUploaded_Username")
            }
            Analytics.logEvent("AdPost_UsernameClick")
        } else {
            code = ""
            Analytics.logEvent("Post_UserNameClick")
        }
        // The arguments are, in order: owner id, the string "401", post id, place id, campaign
        // code, the 1 or 0 follow flag, ad id and placement.
        EventApi2.logEvent(
            post.owner.id, "401",
            post.id, post.geo.place.id,
            code,
            if (post.owner.isFollowing) 1 else 0, post.adId, post.placement)
        page.openProfile(user)
    }
}
