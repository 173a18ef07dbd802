package com.talrato.placey.map.geo

import android.graphics.Point
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * Web-Mercator tile math for the map pages: a zoom gives a tile level (its whole part, 0..21), and
 * a level splits the world into 2^level x 2^level tiles, x growing east from 180W, y growing south
 * from the top of the Mercator square (about 85.05N).
 */
object MapTileCalculator {
    const val MAX_LEVEL = 21
    const val MAX_LATITUDE = 85.05112878

    @JvmStatic
    fun getLevel(zoom: Float): Int = floor(zoom.toDouble()).toInt().coerceIn(0, MAX_LEVEL)

    @JvmStatic
    fun getTilePoint(level: Int, latitude: Double, longitude: Double): Point {
        val n = 1 shl level.coerceIn(0, MAX_LEVEL)
        val lat = Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        val x = floor((longitude + 180.0) / 360.0 * n).toInt()
        val y = floor((1.0 - ln(tan(lat) + 1.0 / Math.cos(lat)) / PI) / 2.0 * n).toInt()
        return Point(x.coerceIn(0, n - 1), y.coerceIn(0, n - 1))
    }
}
