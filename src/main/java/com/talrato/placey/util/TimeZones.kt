package com.talrato.placey.util

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import java.util.TimeZone

/**
 * The time zone at a place. No zone boundaries are kept on the device, so the zone is the
 * nominal one of the longitude: one hour per 15 degrees (e.g. 121.5 E -> GMT+8).
 */
class TimeZones private constructor(private val context: Context) {

    fun timeZoneAt(position: LatLng): TimeZone {
        val hours = Math.round(position.longitude / 15.0).toInt().coerceIn(-12, 14)
        return TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", hours))
    }

    companion object {
        @JvmStatic
        fun forContext(context: Context): TimeZones = TimeZones(context.applicationContext)
    }
}
