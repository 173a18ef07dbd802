/*
 * Posts a ProfileModifiedRunnable to the profile view; the runnable reads this action's receiver
 * and intent extras.
 */
package com.talrato.placey.ui.profile.view

import android.content.Intent

internal class ProfileModifiedAction /* package */(val receiver: MyBroadcastReceiver, val intent: Intent) : () -> Unit {

    override fun invoke() {
        receiver.profileView.post(ProfileModifiedRunnable(this))
    }
}
