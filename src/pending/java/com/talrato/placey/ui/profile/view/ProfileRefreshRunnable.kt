package com.talrato.placey.ui.profile.view

import com.talrato.placey.base.prefs.UserPrefs as PrefsHost
internal class ProfileRefreshRunnable /* package */(val action: HeadShotChangedAction) : Runnable {

    override fun run() {
        // Business profiles request claimed places only while hasShownPrompt is false. Other
        // profiles always reapply prompts with true.
        val readyHostFlag = PrefsHost.UserPrefs.getInstance(action.context).hasShownPrompt()
        action.receiver.profileView.prefs.setHeadshotChanged(true)
        ProfileView.getAdapter(action.receiver.profileView).refreshHeadshot()
        if (!action.receiver.profileView.user.isBiz)
            ProfileView.applyPrompts(action.receiver.profileView, true)
        else
            if (!readyHostFlag)
                action.receiver.profileView.requestClaimedPlaces()
    }
}
