package com.talrato.placey.ui.profile.view

import com.talrato.placey.ui.profile.adapter.ProfileAdapter

/**
 * Updates the own-profile layout for business users after their queries finish.
 */
internal class ApplyBizProfileLayoutAction(private val callback: BizProfileCallback) : () -> Unit {

    override fun invoke() {
        val profileView = callback.query.profileView

        profileView.refreshNotificationBadge()
        profileView.refreshHeader()
        // Everything after the badge and header refresh applies to business accounts only.
        if (profileView.user.isBiz) {
            if (!profileView.geoInfos.isEmpty()) {
                profileView.notifyItemChanged(ProfileAdapter.ItemId.HEAD)
            }
            // The prompts card stays while verification is needed and is removed otherwise.
            if (profileView.verificationInfo.needVerify()) {
                profileView.adapter.updatePrompts()
                profileView.addItem(ProfileAdapter.ItemId.PROMPTS)
            } else {
                profileView.adapter.removeItem(ProfileAdapter.ItemId.PROMPTS)
            }
            profileView.scheduleCreateAdsHint()
        }
    }
}
