package com.talrato.placey.map.widget.marker

import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

/**
 * A view standing over a map position (on the check-in page): the page adds [view] over
 * its map (BaseMapPage.addMapOverlay) and [update] puts it centred above the position's point.
 */
class ViewMarker(private val map: GoogleMap?, private var position: LatLng?, val view: View) {

    fun getPosition(): LatLng? = position

    fun setPosition(position: LatLng?) {
        this.position = position
        update()
    }

    /** Moves the view to the position's point on the map's current projection (its bottom centre there). */
    fun update() {
        val target = position ?: return
        val point = map?.projection?.toScreenLocation(target) ?: return
        view.x = point.x - view.layoutParams.width / 2f
        view.y = point.y - view.layoutParams.height.toFloat()
    }
}
