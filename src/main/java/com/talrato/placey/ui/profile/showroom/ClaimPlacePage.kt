package com.talrato.placey.ui.profile.showroom

import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.widget.DialogBuilder

/**
 * Adding a place to the claimed ones (the "add a place" row of ClaimedPlaceManagementPage): a
 * place is claimed from its own panel on the map, so this tells the user how.
 */
object ClaimPlacePage {
    @JvmStatic
    fun start(host: LayerFragment, claimedPlaces: List<GeoInfo>) {
        host.showPopup(DialogBuilder.create(host.context).apply {
            setMessage(R.string.claim_place_by_clicking)
            addOkButton()
        })
    }
}
