/*
 * Once the profile request completes, queues a ShowCampaignDialogAction to run when the profile
 * view is attached; that action reads this callback's receiver, intent and context.
 */
package com.talrato.placey.ui.profile.view

import android.content.Context
import android.content.Intent
import com.talrato.placey.model.user.UserProfile
import com.talrato.sdk.ApiCallback

internal class CampaignResultCallback /* package */(
    val receiver: MyBroadcastReceiver, val intent: Intent, val context: Context
) : ApiCallback<UserProfile>() {

    override fun onCompleted(userProfile: UserProfile) {
        receiver.profileView.postActionWhenAttached(ShowCampaignDialogAction(this))
    }
}
