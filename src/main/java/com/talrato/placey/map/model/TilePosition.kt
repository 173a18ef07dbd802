package com.talrato.placey.map.model

import android.graphics.Point

/**
 * Where the camera is in the tile grid: the tile level (from the zoom) and the tile (x, y) at that
 * level that holds the camera target. A page keeps the last one to tell when a camera move
 * crossed into another tile or level.
 */
class TilePosition(var level: Int = -1, var position: Point = Point(0, 0)) {
    override fun toString(): String = "TilePosition(level=$level, x=${position.x}, y=${position.y})"
}
