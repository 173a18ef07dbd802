/*
 * Logs a headshot-change event named for business or personal profiles, then posts a
 * ProfileRefreshRunnable to the profile view, which reads this action's receiver and context.
 */
package com.talrato.placey.ui.profile.view

import android.content.Context
import com.talrato.placey.util.Analytics

internal class HeadShotChangedAction /* package */(val receiver: MyBroadcastReceiver, val context: Context) : () -> Unit {

    override fun invoke() {
        Analytics.logEvent(if (receiver.profileView.user.isBiz) "BP_HeadShotChanged" else "Profile_HeadShotChanged")
        receiver.profileView.post(ProfileRefreshRunnable(this))
    }
}
