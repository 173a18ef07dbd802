package com.talrato.placey.ui.search

import androidx.core.os.bundleOf
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.poi.GeoInfo
import org.parceler.Parcels

/**
 * The map of an administrative area picked in the search tabs (a city, a region: GeoInfo type 1),
 * opened from SearchPlacesPage.onGeoInfoClick: the search map page centred on the area.
 */
class SearchAdminMapPage : SearchMapPage() {

    companion object {
        /** Zoom at which an area of city size fills the screen. */
        private const val AREA_ZOOM = 11f

        @JvmStatic
        fun launch(host: LayerFragment, info: GeoInfo) {
            // The info goes under "data", which SearchMapPage.onCreate unwraps.
            host.startFragmentForResult(SearchAdminMapPage(), SearchMapPage.REQUEST_CODE,
                    bundleOf("data" to Parcels.wrap(info), "position" to info.position, "zoom" to AREA_ZOOM))
        }
    }
}
