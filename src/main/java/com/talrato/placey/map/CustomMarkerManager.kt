package com.talrato.placey.map

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.talrato.placey.map.model.PointOfInterest

/**
 * The map's own markers outside the clusters: the places of posts
 * being uploaded and of posts just published, each group keeping which marker shows which point.
 */
class CustomMarkerManager(private val map: GoogleMap) {
    class MarkerGroup {
        private val markers = LinkedHashMap<PointOfInterest, Marker>()

        fun listItems(): List<PointOfInterest> = ArrayList(markers.keys)

        fun findMarker(item: PointOfInterest): Marker? = markers[item]

        fun put(item: PointOfInterest, marker: Marker) {
            markers.remove(item)?.remove()
            markers[item] = marker
        }

        fun remove(item: PointOfInterest) {
            markers.remove(item)?.remove()
        }

        fun clear() {
            markers.values.forEach { it.remove() }
            markers.clear()
        }

        fun forget() = markers.clear()
    }

    val uploadingMarkers = MarkerGroup()
    val newMarkers = MarkerGroup()

    /** Puts a marker for the point into the group. */
    fun addMarker(group: MarkerGroup, item: PointOfInterest): Marker? =
        map.addMarker(MarkerOptions().position(item.position).title(item.title))?.also { group.put(item, it) }

    /** The marker showing the point, in either group. */
    fun getMarker(item: PointOfInterest): Marker = uploadingMarkers.findMarker(item) ?: newMarkers.findMarker(item)!!

    /** Forgets both groups' markers (after the map was cleared). */
    fun forget() {
        uploadingMarkers.forget()
        newMarkers.forget()
    }
}
