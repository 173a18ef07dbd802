/*
 * Routes a tap on the profile follow button to one page action, after a login-and-terms check.
 */
package com.talrato.placey.ui.profile

import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.BubbleTouchListener

internal class FollowButtonCallback(private val profilePage: ProfilePageNew) :
    BubbleTouchListener.Callback {
    override fun onClick() {
        // A false result ends the tap here; the lambda passed in looks up followText in the page's
        // view and clicks it, and does nothing if either is missing.
        if (!UserUtils.checkLoginTermsOkWithAction(
                profilePage.requireContext(),
                profilePage
            ) {
                val followText: TextView? = profilePage.view?.findViewById(R.id.followText)
                followText?.performClick()
            }) {
            Logger.d(ProfilePageNew.TAG, "checkLoginTerms false")
            return
        }

        // The checks run in order, so a blocked profile always goes to unblock before the
        // own-business case is tested.
        if (profilePage.isBlocked()) {
            profilePage.onUnblockClick()
        } else if (profilePage.user.isMe && profilePage.user.isBiz) {
            profilePage.onAdsBuilderClick()
        } else {
            // Analytics fires only for a follow attempt on someone else's not-yet-followed
            // profile; business accounts log the OBP event.
            if (!profilePage.user.isMe && !profilePage.user.isFollowing) {
                Analytics.logEvent(
                    if (profilePage.user.isBiz) "OBP_FollowButtonClick" else "OthersProfile_FollowButtonClick"
                )
            }
            profilePage.onFollowButtonClick()
        }
    }
}
