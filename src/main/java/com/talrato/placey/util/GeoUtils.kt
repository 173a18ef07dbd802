package com.talrato.placey.util

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.placey.model.Viewport
import org.json.JSONObject

/**
 * Positions and map areas as the API sends them.
 */
object GeoUtils {

    /** The area as the API's viewport: {"NEy","NEx","SWy","SWx"} (y = latitude, x = longitude). */
    @JvmStatic
    fun toViewport(bounds: LatLngBounds): JSONObject =
        Viewport(bounds.northeast.latitude, bounds.northeast.longitude,
            bounds.southwest.latitude, bounds.southwest.longitude, null).toJSONObject()

    @JvmStatic
    fun toLatLng(location: Location): LatLng = LatLng(location.latitude, location.longitude)

    /** The distance between two positions in meters (along the earth's surface). */
    @JvmStatic
    fun distanceBetween(from: LatLng, to: LatLng): Double {
        val result = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result)
        return result[0].toDouble()
    }

    /** A geocoder result as one display line: its address lines joined with ", ", "" if none. */
    @JvmStatic
    fun formatAddress(address: android.location.Address): String =
        (0..address.maxAddressLineIndex).mapNotNull { address.getAddressLine(it) }.joinToString(", ")

    /** Sorts the places in the list (in place) nearest to [from] first. */
    @JvmStatic
    fun sortByDistance(list: List<com.talrato.placey.model.poi.GeoInfo>, from: LatLng) {
        (list as MutableList<com.talrato.placey.model.poi.GeoInfo>).sortBy { distanceBetween(from, it.position) }
    }

    /** A real position: not (0, 0) and within the latitude/longitude ranges. */
    @JvmStatic
    fun isValid(latLng: LatLng?): Boolean =
        latLng != null && !(latLng.latitude == 0.0 && latLng.longitude == 0.0) &&
            latLng.latitude in -90.0..90.0 && latLng.longitude in -180.0..180.0

    /** The square of half-side [meters] around [center]. */
    @JvmStatic
    fun boundsAround(center: LatLng, meters: Double): LatLngBounds {
        val dLat = meters / 111320.0
        val dLng = meters / (111320.0 * Math.cos(Math.toRadians(center.latitude)))
        return LatLngBounds(LatLng(center.latitude - dLat, center.longitude - dLng), LatLng(center.latitude + dLat, center.longitude + dLng))
    }

    /** The two points coincide (both differences below 1e-6 degrees). */
    @JvmStatic
    fun isSamePosition(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Boolean =
        Math.abs(lat1 - lat2) < 1e-6 && Math.abs(lng1 - lng2) < 1e-6
}
