/*
 * Marks the head item changed for the QueryUserCallback's view, with no check on geoInfos.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.ui.profile.adapter.ProfileAdapter

internal class ShowHeaderAction(private val callback: QueryUserCallback) : () -> Unit {

    override fun invoke() {
        callback.profileView.setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
    }
}
