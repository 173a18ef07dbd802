/*
 * Rebuilds the head and prompts items for the view held by PromptsCallback, then finishes a
 * pending business upgrade.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.ui.profile.adapter.ProfileAdapter

internal class ApplyPromptsLayoutAction(private val callback: PromptsCallback) : () -> Unit {

    override fun invoke() {
        val profileView = callback.profileView

        if (!profileView.geoInfos.isEmpty()) {
            profileView.setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
        }

        // Removing first means a still-needed card is always re-added after updatePrompts.
        profileView.mAdapter.removeItem(ProfileAdapter.ItemId.PROMPTS)
        if (profileView.verificationInfo.needVerify()) {
            profileView.mAdapter.updatePrompts()
            profileView.addAndSortItem(ProfileAdapter.ItemId.PROMPTS)
        }

        // adsHintShown is set by the upgrade_biz broadcast. Clearing it before checkCreateAdsHint
        // shows the welcome dialog once per such broadcast.
        if (profileView.adsHintShown) {
            profileView.showWelcomeBizDialog()
            profileView.adsHintShown = false
            profileView.checkCreateAdsHint()
        }
    }
}
