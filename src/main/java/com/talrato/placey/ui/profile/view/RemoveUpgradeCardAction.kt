/*
 * Invokable action that removes the upgrade item from the profile adapter each time it is called.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.ui.profile.adapter.ProfileAdapter.ItemId

internal class RemoveUpgradeCardAction(private val profileView: ProfileView) : () -> Unit {

    override fun invoke() {
        removeUpgradeItem()
    }

    private fun removeUpgradeItem() {
        profileView.mAdapter.removeItem(ItemId.UPGRADE)
    }
}
