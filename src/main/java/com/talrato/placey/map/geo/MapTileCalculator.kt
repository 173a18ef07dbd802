package com.talrato.placey.map.geo

import android.graphics.Point
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.atan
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

    /** The south-west and north-east corners of tile (x, y) at the level. */
    @JvmStatic
    fun getTileBounds(level: Int, tile: Point): LatLngBounds {
        val n = 1 shl level.coerceIn(0, MAX_LEVEL)
        fun lng(x: Int) = x.toDouble() / n * 360.0 - 180.0
        fun lat(y: Int) = Math.toDegrees(atan(Math.sinh(PI * (1 - 2.0 * y / n))))
        return LatLngBounds(LatLng(lat(tile.y + 1), lng(tile.x)), LatLng(lat(tile.y), lng(tile.x + 1)))
    }

    /** Every tile at the level that the bounds touch, row by row (west to east, north to south). */
    @JvmStatic
    fun getTilesIn(level: Int, bounds: LatLngBounds): List<Point> {
        val nw = getTilePoint(level, bounds.northeast.latitude, bounds.southwest.longitude)
        val se = getTilePoint(level, bounds.southwest.latitude, bounds.northeast.longitude)
        val n = 1 shl level.coerceIn(0, MAX_LEVEL)
        // Bounds crossing the antimeridian run east past the last column and wrap to column 0.
        val columns = if (se.x >= nw.x) (nw.x..se.x).toList() else (nw.x until n).toList() + (0..se.x).toList()
        val tiles = ArrayList<Point>()
        for (y in nw.y..se.y) for (x in columns) tiles.add(Point(x, y))
        return tiles
    }
}
