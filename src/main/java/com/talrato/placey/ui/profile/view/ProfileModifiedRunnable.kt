/*
 * Runs on the profile view after a profile change: it redraws the header, applies the uid and
 * password flags carried as intent extras, then refreshes prompts for personal profiles or reloads
 * claimed places for business ones.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.sdk.UserConfig

internal class ProfileModifiedRunnable /* package */(val action: ProfileModifiedAction) : Runnable {

    override fun run() {
        action.receiver.profileView.invalidateHeader(false)
        // The picture flag is read before any of the updates below, so updatePrompts gets the
        // value from when the runnable started.
        val readyHostFlag = action.receiver.profileView.prefs.hasProfilePicture()
        // The block runs only if the extra is present and true; it reloads the profile from
        // UserConfig and refreshes the head and about-me items.
        if (action.intent.hasExtra("uidModified") && action.intent.getBooleanExtra("uidModified", true)) {
            action.receiver.profileView.updateProfile(UserConfig.getUserProfile())
            action.receiver.profileView.setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
            action.receiver.profileView.setAdapterItemChanged(ProfileAdapter.ItemId.ABOUT_ME)
            // The flag is set on both the view's profile and the receiver's profile so both read
            // the same state.
            action.receiver.profileView.profile.privateInfo.uidModified = true
            action.receiver.profile.profile.privateInfo.uidModified = true
        }
        if (action.intent.hasExtra("passwordModified") && action.intent.getBooleanExtra("passwordModified", true)) {
            action.receiver.profileView.profile.privateInfo.passwordModified = true
            action.receiver.profile.profile.privateInfo.passwordModified = true
        }
        if (!action.receiver.profileView.user.isBiz) action.receiver.profileView.updatePrompts(readyHostFlag)
        else action.receiver.profileView.queryClaimedPlaces()
    }
}
