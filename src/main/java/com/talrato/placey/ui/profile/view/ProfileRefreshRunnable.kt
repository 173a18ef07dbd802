/*
 * Refreshes the profile view after a headshot change: marks the headshot updated in prefs, resets
 * it in the adapter, then refreshes prompts or claimed places.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.base.prefs.UserPrefs
internal class ProfileRefreshRunnable /* package */(val action: HeadShotChangedAction) : Runnable {

    override fun run() {
        val readyHostFlag = UserPrefs.getInstance(action.context).hasProfilePicture()
        action.receiver.profileView.prefs.headshotUpdated = true
        action.receiver.profileView.mAdapter.resetHeadshot()
        if (!action.receiver.profileView.user.isBiz)
            action.receiver.profileView.updatePrompts(true)
        else
            if (!readyHostFlag)
                action.receiver.profileView.queryClaimedPlaces()
    }
}
