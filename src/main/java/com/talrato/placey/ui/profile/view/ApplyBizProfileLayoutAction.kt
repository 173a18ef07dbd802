/*
 * Applies the own-profile layout after BizProfileCallback runs. Notification status and header are
 * always refreshed; the remaining steps run only for business users.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.ui.profile.adapter.ProfileAdapter

internal class ApplyBizProfileLayoutAction(private val callback: BizProfileCallback) : () -> Unit {

    override fun invoke() {
        val profileView = callback.query.profileView

        profileView.invalidateNotificationStatus()
        profileView.invalidateHeader(false)
        if (profileView.user.isBiz) {
            if (!profileView.geoInfos.isEmpty()) {
                profileView.setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
            }
            // The prompts card follows verificationInfo: it is refreshed and inserted in sorted
            // position while verification is needed, and removed otherwise.
            if (profileView.verificationInfo.needVerify()) {
                profileView.mAdapter.updatePrompts()
                profileView.addAndSortItem(ProfileAdapter.ItemId.PROMPTS)
            } else {
                profileView.mAdapter.removeItem(ProfileAdapter.ItemId.PROMPTS)
            }
            profileView.checkCreateAdsHint()
        }
    }
}
