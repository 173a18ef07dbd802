package com.talrato.placey.map.renderer

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.talrato.placey.map.PoiClusterManager
import com.talrato.placey.map.model.PointOfInterest

/**
 * A minor marker renderer whose [isItemVisible] depends on the page's state (zoom, panels): it
 * draws every point, hiding those not visible now, and [refilter] shows or hides them again.
 */
open class FilteredMinorMarkerRenderer(context: Context?, map: GoogleMap, clusterManager: PoiClusterManager) : MinorMarkerRenderer(context, map, clusterManager) {
    override fun shouldDraw(item: PointOfInterest): Boolean = true

    override fun createMarkerOptions(item: PointOfInterest): MarkerOptions = super.createMarkerOptions(item).visible(isItemVisible(item))

    fun refilter() {
        for (item in getItems()) getMarker(item).isVisible = isItemVisible(item)
    }
}
