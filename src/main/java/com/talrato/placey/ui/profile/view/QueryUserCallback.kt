package com.talrato.placey.ui.profile.view

import com.talrato.placey.model.user.UserProfile
import com.talrato.sdk.ApiCallback

/**
 * Takes in the queried profile of the shown user (ProfileView.queryUser), redraws the header and
 * passes the profile on to the next handler.
 */
class QueryUserCallback internal constructor(val profileView: ProfileView) : ApiCallback<UserProfile>() {

    override fun onCompleted(result: UserProfile) {
        profileView.updateProfile(result)
        profileView.headerLoaded = true
        profileView.postActionWhenAttached(ShowHeaderAction(this))
        complete(result)
    }
}
