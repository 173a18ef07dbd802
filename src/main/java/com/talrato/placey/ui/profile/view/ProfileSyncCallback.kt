/*
 * On a loaded profile, hands the fragment's startActivitySafely an ev.SyncUserProfile intent with
 * the profile wrapped by Parceler under userProfile, then stops the view's refresh indicator.
 */
package com.talrato.placey.ui.profile.view

import android.content.Intent
import com.talrato.placey.model.user.UserProfile
import com.talrato.sdk.ApiCallback
import org.parceler.Parcels

internal class ProfileSyncCallback /* package */(val receiver: MyBroadcastReceiver) : ApiCallback<UserProfile>() {

    override fun onCompleted(userProfile: UserProfile) {
        receiver.fragment.startActivitySafely(Intent("ev.SyncUserProfile").putExtra("userProfile", Parcels.wrap(userProfile)))
        receiver.profileView.setRefreshing(false)
    }
}
