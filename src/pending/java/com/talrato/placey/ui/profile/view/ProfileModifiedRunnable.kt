package com.talrato.placey.ui.profile.view

import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.sdk.UserConfig

internal class ProfileModifiedRunnable /* package */(val action: ProfileModifiedAction) : Runnable {

    override fun run() {
        ProfileView.refreshHeader(action.receiver.profileView)
        // Captured before the updates below, and passed to applyPrompts for non-business profiles.
        val readyHostFlag = action.receiver.profileView.prefs.hasShownPrompt()
        // An absent extra is skipped. The flag is set on both the view's profile and the holder's
        // profile so both agree.
        if (action.intent.hasExtra("uidModified") && action.intent.getBooleanExtra("uidModified", true)) {
            ProfileView.applyProfile(action.receiver.profileView, UserConfig.getUserProfile())
            ProfileView.notifyItemChanged(action.receiver.profileView, ProfileAdapter.ItemId.HEAD)
            ProfileView.notifyItemChanged(action.receiver.profileView, ProfileAdapter.ItemId.ABOUT_ME)
            action.receiver.profileView.profile.privateInfo.uidModified = true
            action.receiver.profile.profile.privateInfo.uidModified = true
        }
        // Same rule as uidModified: only a present, true extra marks the password modified on both
        // profiles.
        if (action.intent.hasExtra("passwordModified") && action.intent.getBooleanExtra("passwordModified", true)) {
            action.receiver.profileView.profile.privateInfo.passwordModified = true
            action.receiver.profile.profile.privateInfo.passwordModified = true
        }
        if (!action.receiver.profileView.user.isBiz) ProfileView.applyPrompts(action.receiver.profileView, readyHostFlag)
        else action.receiver.profileView.requestClaimedPlaces()
    }
}
