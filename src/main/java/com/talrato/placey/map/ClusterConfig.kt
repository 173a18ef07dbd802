package com.talrato.placey.map

/**
 * How the map groups nearby items: items whose screen points fall in one square of gridSize px
 * (at the camera's zoom) share a marker once there are at least minClusterSize of them; from
 * maxClusterZoom on every item has its own marker.
 */
class ClusterConfig @JvmOverloads constructor(
    val gridSize: Int = 100,
    val minClusterSize: Int = 2,
    val maxClusterZoom: Float = 17f
)
