/*
 * Stores a loaded user profile on the page, reloads the page once it is added, then passes the
 * same result on through complete.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.log.Logger
import com.talrato.placey.model.user.UserProfile
import com.talrato.sdk.ApiCallback

/**
 * A [ApiCallback] to query user profile.
 */
internal class UserCallback(
    private val profilePage: ProfilePageNew
) : ApiCallback<UserProfile>() {
    override fun onCompleted(result: UserProfile) {
        Logger.log(ProfilePageNew.TAG, "queryUser: $result")
        profilePage.setUserProfile(result)
        profilePage.runWhenAdded { profilePage.reloadPage() }
        complete(result)
    }
}
