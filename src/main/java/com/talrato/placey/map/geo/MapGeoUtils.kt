package com.talrato.placey.map.geo

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.LatLngBounds
import java.math.BigDecimal
import java.math.RoundingMode

/** Geometry between the map's screen and the globe, for the map pages. */
object MapGeoUtils {
    /** The area of the map under rect (screen px): its bottom-left and top-right corners. */
    @JvmStatic
    fun getVisibleBounds(projection: Projection, rect: Rect): LatLngBounds {
        val southWest = projection.fromScreenLocation(Point(rect.left, rect.bottom))
        val northEast = projection.fromScreenLocation(Point(rect.right, rect.top))
        return LatLngBounds(southWest, northEast)
    }

    /** value rounded half-up to the given number of decimals: roundTo(14.25, 1) = 14.3. */
    @JvmStatic
    fun roundTo(value: Double, decimals: Int): Float =
        BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toFloat()
}
