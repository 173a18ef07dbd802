package com.talrato.placey.map.util

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sin

/** Zoom arithmetic of the Web Mercator map (256 px tiles). */
object MapZoomUtils {
    private const val TILE_SIZE = 256.0
    private const val MAX_ZOOM = 21.0

    /** Where the map looks when no place is known: the whole world is shown around it. */
    @JvmField val DEFAULT_CENTER = LatLng(0.0, 0.0)

    /** The largest whole zoom at which the bounds fit a view of width x height px. */
    @JvmStatic
    fun getZoomLevel(bounds: LatLngBounds, width: Int, height: Int): Int {
        val latFraction = (latRad(bounds.northeast.latitude) - latRad(bounds.southwest.latitude)) / PI
        val lngDiff = bounds.northeast.longitude - bounds.southwest.longitude
        val lngFraction = (if (lngDiff < 0) lngDiff + 360 else lngDiff) / 360
        val latZoom = zoom(height, latFraction)
        val lngZoom = zoom(width, lngFraction)
        return min(min(latZoom, lngZoom), MAX_ZOOM).toInt()
    }

    private fun latRad(lat: Double): Double {
        val s = sin(lat * PI / 180)
        val radX2 = ln((1 + s) / (1 - s)) / 2
        return radX2.coerceIn(-PI, PI) / 2
    }

    private fun zoom(px: Int, fraction: Double): Double =
        if (fraction <= 0.0 || px <= 0) MAX_ZOOM else floor(ln(px / TILE_SIZE / fraction) / ln(2.0))
}
