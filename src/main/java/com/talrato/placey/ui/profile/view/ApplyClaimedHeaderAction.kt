/*
 * Redraws the profile head item after a claimed-places query that ran without a barrier, but only
 * when that query left at least one GeoInfo.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.ui.profile.adapter.ProfileAdapter

internal class ApplyClaimedHeaderAction(private val callback: ClaimedPlacesCallback) : () -> Unit {

    override fun invoke() {
        callback.profileView.let {
            if (!it.geoInfos.isEmpty()) {
                it.setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
            }
        }
    }
}
