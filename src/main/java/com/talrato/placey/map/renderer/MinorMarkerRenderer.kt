package com.talrato.placey.map.renderer

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.talrato.placey.map.PoiClusterManager
import com.talrato.placey.map.model.PointOfInterest

/**
 * Draws one marker per point of its [PoiClusterManager] on the map:
 * [render] replaces the markers it drew before with those of the points that pass [isItemVisible],
 * and keeps which marker shows which point ([getItems], [getMarker]).
 */
open class MinorMarkerRenderer(protected val context: Context?, protected val map: GoogleMap, protected val clusterManager: PoiClusterManager) {
    private val markers = LinkedHashMap<PointOfInterest, Marker>()

    /** Whether the point gets a marker; all do by default. */
    open fun isItemVisible(item: PointOfInterest): Boolean = true

    /** Whether [render] draws a marker for the point (the visible ones by default). */
    protected open fun shouldDraw(item: PointOfInterest): Boolean = isItemVisible(item)

    open fun createMarkerOptions(item: PointOfInterest): MarkerOptions = MarkerOptions().position(item.position).title(item.title)

    fun render(items: Collection<PointOfInterest>) {
        clear()
        for (item in items) {
            if (!shouldDraw(item)) continue
            bind(item, map.addMarker(createMarkerOptions(item)) ?: continue)
        }
    }

    /** Draws the manager's points. */
    fun render() = render(clusterManager.getItems())

    fun bind(item: PointOfInterest, marker: Marker) {
        markers[item] = marker
    }

    fun getItems(): List<PointOfInterest> = ArrayList(markers.keys)

    fun getMarker(item: PointOfInterest): Marker = markers[item]!!

    /** Removes this renderer's markers from the map. */
    fun clear() {
        markers.values.forEach { it.remove() }
        markers.clear()
    }

    /** Forgets the markers without touching the map (after the map was cleared). */
    fun forget() = markers.clear()

    /** Draws the point's marker again (a new marker in place of the one it had, if any). */
    fun refreshMarker(item: PointOfInterest) {
        markers.remove(item)?.remove()
        if (shouldDraw(item)) bind(item, map.addMarker(createMarkerOptions(item)) ?: return)
    }

    /** Brings the point's marker to the front and opens its info window (nothing for a point without one). */
    fun highlight(item: PointOfInterest?) {
        val marker = markers[item ?: return] ?: return
        marker.zIndex = 1f
        marker.showInfoWindow()
    }

    /** The point whose marker has this id (null: none of this renderer's). */
    fun findItem(markerId: String): PointOfInterest? = markers.entries.firstOrNull { it.value.id == markerId }?.key
}
