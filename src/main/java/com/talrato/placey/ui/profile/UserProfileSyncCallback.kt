/*
 * On success, it passes the fetched profile, wrapped by Parceler, in an "ev.SyncUserProfile"
 * intent through the page's startActivitySafely, then clears the page's loading state. Errors fall
 * through to the ApiCallback default.
 */
package com.talrato.placey.ui.profile

import android.content.Intent
import com.talrato.placey.model.user.UserProfile
import com.talrato.sdk.ApiCallback
import org.parceler.Parcels

class UserProfileSyncCallback internal constructor(
    private val page: ProfilePageNew
) : ApiCallback<UserProfile>() {

    override fun onCompleted(userProfile: UserProfile) {
        page.startActivitySafely(
            Intent("ev.SyncUserProfile")
                .putExtra("userProfile", Parcels.wrap(userProfile))
        )
        page.updateLoadingState(false)
    }
}
