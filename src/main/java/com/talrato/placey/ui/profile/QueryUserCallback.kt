package com.talrato.placey.ui.profile

import com.talrato.placey.model.user.UserProfile
import com.talrato.sdk.ApiCallback

/**
 * Takes a queried profile into the profile page and passes it on to the next handler.
 */
internal class QueryUserCallback(private val page: ProfilePageNew) : ApiCallback<UserProfile>() {
    override fun onCompleted(result: UserProfile) {
        page.setUserProfile(result)
        complete(result)
    }
}
