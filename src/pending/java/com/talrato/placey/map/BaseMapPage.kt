package com.talrato.placey.map

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.map.geo.MapGeoUtils
import com.talrato.placey.map.geo.MapTileCalculator
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.map.model.TilePosition
import com.talrato.placey.map.utils.clustering.Cluster
import com.talrato.placey.model.PlacePost
import com.talrato.placey.model.post.Post
import com.talrato.placey.widget.haptic.HapticActionBar

/**
 * Base of the map pages (written from the pages and helpers that use it). Its layout may hold a
 * `map_container` that gets a SupportMapFragment; once the map is ready ([onMapReady]) every
 * camera stop ([onCameraIdle]) checks which tile level and tile the camera is on, and when either
 * changed asks the page's [LocationProvider] for the visible area. The answer's points go to the
 * [PoiClusterManager], which groups them by zoom into the markers on the map; a tap on a marker
 * zooms into a cluster, or hands a single point to [onPoiClicked].
 */
abstract class BaseMapPage : LayerFragment(), OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
    GoogleMap.OnMarkerClickListener, PoiClusterManager.OnClickListener {

    /** What loading a point's posts came to: a marker, or the posts found for it. */
    class OnLoadPointOfInterestsResult @JvmOverloads constructor(
        val posts: List<Post> = emptyList(),
        val placePosts: List<PlacePost> = emptyList(),
        val nearbyPois: List<PointOfInterest> = emptyList()
    ) {
        companion object {
            @JvmField val SOURCE_NULL = OnLoadPointOfInterestsResult()
            @JvmField val GEO = OnLoadPointOfInterestsResult()
            @JvmField val FAIL = OnLoadPointOfInterestsResult()
            @JvmField val POST = OnLoadPointOfInterestsResult()
        }
    }

    @JvmField var actionBar: HapticActionBar? = null
    @JvmField var mapContainer: ViewGroup? = null
    @JvmField var mMapMaskView: View? = null

    private var googleMap: GoogleMap? = null
    var zoom = 0f
    val tileCoords = TilePosition()
    var lastQueryTime = 0L

    val clusterManager: PoiClusterManager by lazy { PoiClusterManager(createClusterConfig()).also { it.onClickListener = this } }
    val mapTileProvider: LocationProvider? by lazy { createLocationProvider() }

    /** Called with the point of a single marker that was tapped. */
    var onPoiClickCallback: Consumer<PointOfInterest>? = null

    fun getMap(): GoogleMap? = googleMap

    fun isMapReady(): Boolean = googleMap != null

    open fun createClusterConfig(): ClusterConfig = ClusterConfig()

    open fun createLocationProvider(): LocationProvider? = MapLocationProvider(this)

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        mapContainer?.let { container ->
            val fragment = SupportMapFragment.newInstance()
            childFragmentManager.beginTransaction().replace(container.id, fragment).commitNowAllowingStateLoss()
            fragment.getMapAsync(this)
        }
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.setOnCameraIdleListener(this)
        map.setOnMarkerClickListener(this)
    }

    /** The map's area on screen, in px: the whole page view. */
    open fun getVisibleRect(): Rect = Rect(0, 0, view?.width ?: 0, view?.height ?: 0)

    fun getVisibleBounds(): LatLngBounds? = googleMap?.let { MapGeoUtils.getVisibleBounds(it.projection, getVisibleRect()) }

    override fun onCameraIdle() {
        val map = googleMap ?: return
        val position = map.cameraPosition
        onCameraMoved(position.zoom, position.target.latitude, position.target.longitude, getVisibleBounds())
    }

    /**
     * Keeps the zoom and the camera's tile; queries the area when the tile level or the tile
     * changed, otherwise only redraws the markers for the new zoom. Returns whether it queried.
     */
    fun onCameraMoved(newZoom: Float, latitude: Double, longitude: Double, bounds: LatLngBounds?): Boolean {
        val level = MapTileCalculator.getLevel(newZoom)
        val tile = MapTileCalculator.getTilePoint(level, latitude, longitude)
        val changed = level != tileCoords.level || tile != tileCoords.position
        zoom = MapGeoUtils.roundTo(newZoom.toDouble(), 1)
        tileCoords.level = level
        tileCoords.position = tile
        Logger.debug(TAG, "onCameraMoved zoom:$zoom tile:$tileCoords changed:$changed")
        if (changed && bounds != null) {
            queryMapTiles(bounds)
        } else {
            renderMarkers()
        }
        return changed && bounds != null
    }

    fun queryMapTiles(bounds: LatLngBounds) {
        val provider = mapTileProvider ?: return
        lastQueryTime = System.currentTimeMillis()
        provider.query(bounds, LocationProvider.LocationCallback { result -> runOnMainThread(Runnable { onLocationResult(result) }) })
    }

    open fun onLocationResult(result: LocationProvider.LocationResult) {
        clusterManager.addItems(result.allPoints())
        renderMarkers()
    }

    /** Puts one marker per cluster of the current zoom on the map. */
    open fun renderMarkers() {
        val map = googleMap ?: return
        map.clear()
        clusterManager.clearMarkers()
        for (cluster in clusterManager.cluster(zoom)) {
            val marker: Marker = map.addMarker(MarkerOptions()
                .position(cluster.position)
                .title(cluster.leader.title)
                .snippet(if (cluster.size > 1) cluster.size.toString() else null)) ?: continue
            clusterManager.bindMarker(marker.id, cluster)
        }
    }

    override fun onMarkerClick(marker: Marker): Boolean = clusterManager.onMarkerClick(marker.id, zoom)

    /** Zooms two levels into the cluster, centred on its leader. */
    override fun onClusterClick(cluster: Cluster<PointOfInterest>): Boolean {
        moveCamera(CameraUpdateFactory.newLatLngZoom(cluster.position, zoom + 2f))
        return true
    }

    override fun onItemClick(item: PointOfInterest): Boolean = onPoiClicked(item)

    open fun onPoiClicked(item: PointOfInterest): Boolean {
        onPoiClickCallback?.accept(item)
        return true
    }

    open fun moveCamera(update: CameraUpdate) {
        googleMap?.animateCamera(update)
    }

    companion object {
        private const val TAG = "BaseMapPage"

        /** Set by screens that leave for a post; the map restores its last camera when true. */
        @JvmField var restoreFlag = false

        @JvmStatic fun getTag(): String = TAG
    }
}
