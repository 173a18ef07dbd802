/*
 * The receiver posts this on an upgrade_biz refresh when the adapter holds an upgrade card, and it
 * removes that card.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.ui.profile.adapter.ProfileAdapter

internal class UpgradeRequestedAction(private val receiver: MyBroadcastReceiver) : () -> Unit {

    override fun invoke() {
        onUpgradeRequested()
    }

    private fun onUpgradeRequested() {
        receiver.profileView.mAdapter.removeItem(ProfileAdapter.ItemId.UPGRADE)
    }
}
