package com.talrato.placey.map

import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.map.renderer.MinorMarkerRenderer
import com.talrato.placey.map.utils.clustering.Cluster
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

/**
 * The points of interest of one map layer: groups them by zoom (see [ClusterConfig]) and routes a
 * tap on one of its markers: a cluster below the last clustering zoom goes to
 * [OnClickListener.onClusterClick] (the page zooms into it), a single point to
 * [OnClickListener.onItemClick]. Markers are known by their id (Marker.getId()).
 */
class PoiClusterManager(val config: ClusterConfig) {
    interface OnClickListener {
        fun onClusterClick(cluster: Cluster<PointOfInterest>): Boolean
        fun onItemClick(item: PointOfInterest): Boolean
    }

    private val items = LinkedHashSet<PointOfInterest>()
    private val markers = HashMap<String, Cluster<PointOfInterest>>()
    var onClickListener: OnClickListener? = null
    private var renderer: MinorMarkerRenderer? = null

    /** Orders the items, heaviest (the one a cluster shows) first. */
    var sorter: (Collection<PointOfInterest>) -> List<PointOfInterest> = { PointOfInterest.sort(it) }

    /** What draws this manager's markers, when the page set one. */
    fun getRenderer(): MinorMarkerRenderer? = renderer

    fun setRenderer(renderer: MinorMarkerRenderer?) {
        this.renderer = renderer
    }

    fun getItems(): List<PointOfInterest> = ArrayList(items)

    /** Adds the items; an item equal to one already held replaces it (its newer data wins). */
    fun addItems(list: Collection<PointOfInterest>) {
        for (item in list) {
            items.remove(item)
            items.add(item)
        }
    }

    fun clearItems() {
        items.clear()
        markers.clear()
    }

    /** The markers to show at this zoom, heaviest leader first. */
    fun cluster(zoom: Float): List<Cluster<PointOfInterest>> {
        val sorted = sorter(items)
        if (zoom >= config.maxClusterZoom) return sorted.map { Cluster(listOf(it)) }
        val worldSize = 256.0 * 2.0.pow(zoom.toDouble())
        val cells = LinkedHashMap<Pair<Long, Long>, MutableList<PointOfInterest>>()
        for (item in sorted) {
            val position = item.position
            val x = (position.longitude + 180.0) / 360.0 * worldSize
            val siny = sin(Math.toRadians(position.latitude.coerceIn(-85.05112878, 85.05112878)))
            val y = (0.5 - ln((1 + siny) / (1 - siny)) / (4 * PI)) * worldSize
            val cell = Pair(floor(x / config.gridSize).toLong(), floor(y / config.gridSize).toLong())
            cells.getOrPut(cell) { ArrayList() }.add(item)
        }
        val clusters = ArrayList<Cluster<PointOfInterest>>()
        for (group in cells.values) {
            if (group.size >= config.minClusterSize) clusters.add(Cluster(group))
            else group.forEach { clusters.add(Cluster(listOf(it))) }
        }
        return clusters.sortedWith(Comparator { a, b -> PointOfInterest.WEIGHT_COMPARATOR.compare(a.leader, b.leader) })
    }

    /** Remembers which cluster the marker with this id shows (the markers of the last render). */
    fun bindMarker(markerId: String, cluster: Cluster<PointOfInterest>) {
        markers[markerId] = cluster
    }

    fun clearMarkers() = markers.clear()

    fun findCluster(markerId: String): Cluster<PointOfInterest>? = markers[markerId]

    /** Routes a tap on the marker; false when the marker is not one of this manager's. */
    fun onMarkerClick(markerId: String, zoom: Float): Boolean {
        val cluster = markers[markerId] ?: return false
        val listener = onClickListener ?: return true
        return if (cluster.size > 1 && zoom < config.maxClusterZoom) listener.onClusterClick(cluster)
        else listener.onItemClick(cluster.leader)
    }

    /** The map area on screen when the camera last stopped (see CameraIdleRunnable). */
    private var visibleBounds: LatLngBounds? = null

    fun getVisibleBounds(): LatLngBounds? = visibleBounds

    fun setVisibleBounds(bounds: LatLngBounds?) {
        visibleBounds = bounds
    }
}
