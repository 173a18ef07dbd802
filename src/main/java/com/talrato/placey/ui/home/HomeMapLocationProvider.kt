package com.talrato.placey.ui.home

import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.placey.map.MapLocationProvider
import com.talrato.placey.map.model.PointOfInterest

/**
 * The home map's provider: the places of the area like
 * [MapLocationProvider], split into major points (places with a post: bubbles) and minor points
 * (places without one: small markers); it keeps the explore filter the page reads back.
 */
class HomeMapLocationProvider(page: Fragment?) : MapLocationProvider(page) {
    private var filter = ""
    private var subFilters: List<String> = emptyList()

    /** The go-global place the user picked: shown as a bubble in every answer until [reset]. */
    var pointOfInterest: PointOfInterest? = null

    fun reset() {
        pointOfInterest = null
    }

    fun getCurrentFilter(): String = filter

    fun getSubFilters(): List<String> = subFilters

    fun setFilter(filter: String, subFilters: List<String>) {
        this.filter = filter
        this.subFilters = ArrayList(subFilters)
    }

    override fun onQueryTiles(bounds: LatLngBounds, callback: LocationCallback<LocationResult>) {
        super.onQueryTiles(bounds, LocationCallback { result ->
            val (majors, minors) = result.allPoints().partition { it.hasPost() }
            val picked = pointOfInterest
            val allMajors = if (picked == null) majors else listOf(picked) + majors.filter { it != picked }
            callback.accept(LocationResult.LocationResultBuilder().setMajors(allMajors).setMinors(minors).setExtraItems(result.extraItems).build())
        })
    }
}
