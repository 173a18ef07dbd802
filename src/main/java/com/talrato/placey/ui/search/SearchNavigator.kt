package com.talrato.placey.ui.search

import com.talrato.placey.base.LayerFragment
import com.talrato.placey.map.SingleMapPage
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.util.FeedUtils

/** Where a place picked in the search tabs opens (used by SearchPlacesPage.onGeoInfoClick). */
object SearchNavigator {

    /** The place on its map page, with its info panel (SingleMapPage shows it for the place given). */
    @JvmStatic
    fun openMap(host: LayerFragment, info: GeoInfo, showInfo: Boolean) {
        SingleMapPage.showInfo(host, info)
    }

    /** The place's posts in the post cube, from the first one. */
    @JvmStatic
    fun openPosts(host: LayerFragment, info: GeoInfo) {
        val presenter = PostCubePresenters.openWithPlaceIds(host, null, listOf(info.place.id), info.place.id, emptyList(), "")
        FeedUtils.openPresenter(host, presenter)
    }
}
