package com.talrato.placey.map

import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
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
import com.talrato.placey.model.PlacePostList
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.model.post.Post
import com.talrato.placey.widget.haptic.HapticActionBar
import com.google.android.gms.maps.model.LatLng
import com.talrato.app.function.Callback
import com.talrato.placey.map.renderer.FilteredMinorMarkerRenderer
import com.talrato.placey.map.renderer.MajorMarkerRenderer
import com.talrato.placey.map.renderer.MinorMarkerRenderer
import com.talrato.placey.map.widget.BaseVideoView
import com.talrato.placey.map.widget.MyLocationButton
import com.talrato.placey.map.widget.major.MajorVideoView
import com.talrato.placey.map.widget.major.MajorVideoViewManager
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.util.FeedUtils
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import android.view.ViewGroup.MarginLayoutParams
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.util.DisplayUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.Geo

/**
 * Base of the map pages. Its layout may hold a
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

    val clusterManager: PoiClusterManager by lazy { PoiClusterManager(createClusterConfig()).also { it.onClickListener = this; it.sorter = { items -> sortItems(items) } } }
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
            // the bubbles over the top markers go over the map, in its container
            majorVideoViewManager = MajorVideoViewManager(this, container)
        }
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.setOnCameraIdleListener(this)
        map.setOnMarkerClickListener(this)
        map.setOnCameraMoveStartedListener { reason ->
            onMapChanged(reason, 0)
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) onScrolled(0, 0)
        }
        map.setOnMapLoadedCallback { onMapLoaded() }
        map.setOnMapClickListener { onMapClick() }
        majorClusterManager = clusterManager.also { it.setRenderer(MajorMarkerRenderer(context, map, it)) }
        minorClusterManager = PoiClusterManager(createClusterConfig()).also { it.setRenderer(createMarkerRenderer(map, it)) }
        customMarkerManager = CustomMarkerManager(map)
        myLocationButton = createMyLocationButton()?.also { button ->
            button.onButtonClickListener = object : MyLocationButton.OnButtonClickListener {
                override fun onButtonClick(button: MyLocationButton, mode: Int) = onMyLocationButtonClick(button, mode)
            }
        }
        if (getMapStyleRes() != 0) map.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), getMapStyleRes()))
        onMapInitialized(map)
        setMapReady(true)
        val position = arguments?.getParcelable<LatLng>("position")
        if (position != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, arguments?.getFloat("zoom", 14.5f) ?: 14.5f))
            onInitialPositionLocated()
        } else if (autoLocate) locateMe()
        if (isResumed) onMapResumed()
    }

    /** The map's area on screen, in px: the whole page view. */
    open fun getVisibleRect(): Rect = Rect().also { getMapVisibleRect(it) }

    /** Puts the map's area on screen, in px, into the rect: the whole page view by default. */
    open fun getMapVisibleRect(visibleRect: Rect?) {
        visibleRect?.set(0, 0, view?.width ?: 0, view?.height ?: 0)
    }

    /** The screen area the map fits places into: the visible area by default. */
    open fun getPaddedBounds(): Rect = getVisibleRect()

    fun getVisibleBounds(): LatLngBounds? = googleMap?.let { MapGeoUtils.getVisibleBounds(it.projection, getVisibleRect()) }

    override fun onCameraIdle() {
        val map = googleMap ?: return
        val position = map.cameraPosition
        CameraIdleRunnable(this).run()
        (minorClusterManager?.getRenderer() as? FilteredMinorMarkerRenderer)?.refilter()
        onMapNavigated()
        onCameraIdle(position.hashCode().toLong())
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
        majorVideoViewManager?.markQueryTime()
        provider.query(bounds, LocationProvider.LocationCallback { result -> runOnMainThread(Runnable { onLocationResult(result) }) })
    }

    open fun onLocationResult(result: LocationProvider.LocationResult) {
        clusterManager.addItems(result.allPoints())
        minorClusterManager?.addItems(result.minors)
        renderMarkers()
        refreshMajorVideos()
        onTileLoaded(tileCoords, mapTileProvider?.hasPendingQuery() == true)
    }

    /** Puts one marker per cluster of the current zoom on the map. */
    open fun renderMarkers() {
        val map = googleMap ?: return
        if (journeyMode) return
        removeMarkers()
        for (cluster in clusterManager.cluster(zoom)) {
            val marker: Marker = map.addMarker(MarkerOptions()
                .position(cluster.position)
                .title(cluster.leader.title)
                .snippet(if (cluster.size > 1) cluster.size.toString() else null)) ?: continue
            clusterManager.bindMarker(marker.id, cluster)
            clusterManager.getRenderer()?.bind(cluster.leader, marker)
        }
        minorClusterManager?.getRenderer()?.render()
    }

    /** Takes every marker off the map (the points stay). */
    fun removeMarkers() {
        googleMap?.clear()
        clusterManager.clearMarkers()
        clusterManager.getRenderer()?.forget()
        minorClusterManager?.getRenderer()?.forget()
        customMarkerManager?.forget()
    }

    /** Forgets the points loaded so far; the next camera stop queries the area again. */
    fun clearPoiCache() {
        clusterManager.clearItems()
        minorClusterManager?.clearItems()
        placePosts.clear()
        tileCoords.level = -1
        onMapCleared()
    }

    /** Queries the visible area again. */
    fun refreshPois() {
        getVisibleBounds()?.let { queryMapTiles(it) }
    }

    override fun onMarkerClick(marker: Marker): Boolean = clusterManager.onMarkerClick(marker.id, zoom) || onMinorMarkerClick(marker)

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

    /** Animates the camera, then runs done (also when the animation is cut short). */
    fun animateCamera(update: CameraUpdate, done: () -> Unit) {
        val map = googleMap ?: return
        map.animateCamera(update, object : GoogleMap.CancelableCallback {
            override fun onFinish() = done()
            override fun onCancel() = done()
        })
    }

    fun moveCamera(position: LatLng?) {
        position?.let { moveCamera(CameraUpdateFactory.newLatLng(it)) }
    }

    open fun moveCameraTo(position: LatLng?) = moveCamera(position)

    // ---- the home map's hooks and helpers ----

    @JvmField var majorClusterManager: PoiClusterManager? = null
    @JvmField var minorClusterManager: PoiClusterManager? = null
    @JvmField var customMarkerManager: CustomMarkerManager? = null
    @JvmField var majorVideoViewManager: MajorVideoViewManager? = null
    @JvmField var myLocationButton: MyLocationButton? = null

    /** The points whose bubbles are shown now, and those of them already played. */
    val displayedPois: MutableList<PointOfInterest> = ArrayList()
    val playedPois: MutableList<PointOfInterest> = ArrayList()

    /** Posts known per place id (see [setPostsForPlace]). */
    private val placePosts = HashMap<String, List<Post>>()

    /** The index of the page shown in the page's pager (see [onPageIndexChanged]). */
    var pageIndex = 0
    private var autoLocate = true
    private var journeyMode = false
    private var mapReady = false
    private var mapLoaded = false
    private var pageActive = false
    private val mapReadyActions = ArrayList<() -> Unit>()

    /** The page's layout (0: none; layoutResId answers it). */
    open fun getLayoutId(): Int = 0

    override val layoutResId: Int
        get() = getLayoutId()

    /** The category filter of the map's query, and its sub-filters (none by default). */
    open fun getCurrentFilter(): String = ""

    open fun getSubFilters(): List<String> = emptyList()

    /** Which map this is, for the pages it opens. */
    open fun getMapSource(): String = ""

    /** The renderer of the small markers (points without a bubble). */
    open fun createMarkerRenderer(map: GoogleMap, clusterManager: PoiClusterManager): MinorMarkerRenderer = MinorMarkerRenderer(context, map, clusterManager)

    /** The location button over the map, if the page has one (none by default). */
    open fun createMyLocationButton(): MyLocationButton? = null

    /** Whether the camera moves to the user's location once the map is ready. */
    fun setAutoLocate(autoLocate: Boolean) {
        this.autoLocate = autoLocate
    }

    /** Moves the camera to the user's current location. */
    fun locateMe() {
        LocationService.getService(requireContext()).getLastLocationAsync(Consumer { location -> moveCameraTo(location) })
    }

    fun setMapReady(ready: Boolean) {
        mapReady = ready
        if (ready) {
            val actions = ArrayList(mapReadyActions)
            mapReadyActions.clear()
            actions.forEach { it() }
        }
    }

    /** Runs the action now when the map is ready, else once it is. */
    fun runOnMapReady(action: () -> Unit) {
        if (mapReady) action() else mapReadyActions.add(action)
    }

    fun setPageActive(active: Boolean) {
        pageActive = active
    }

    fun isPageActive(): Boolean = pageActive

    /** The page's root view, which the page adds its overlays to. */
    fun getContentView(): ViewGroup = requireView() as ViewGroup

    /** Keeps the action bar clear of the status bar. */
    fun updateStatusBar() {
        actionBar?.let { DisplayUtils.fitStatusBar(it, true) }
    }

    /** The visible area of the map (empty before the map is ready). */
    fun getMapBounds(): LatLngBounds = getVisibleBounds() ?: LatLngBounds(LatLng(0.0, 0.0), LatLng(0.0, 0.0))

    /** Shows the map again after a page over it (a post) closed. */
    fun restoreMap() {
        restoreFlag = false
        mapContainer?.visibility = View.VISIBLE
        renderMarkers()
    }

    /** Moves the bubbles back over their markers. */
    fun invalidateBubbles() {
        majorVideoViewManager?.stopMajorVideos()
    }

    /** Reloads the bubbles of the visible markers. */
    fun refreshMajorVideos() {
        majorVideoViewManager?.refreshMarkers()
    }

    fun getPostsForPlace(placeId: String): List<Post> = placePosts[placeId] ?: emptyList()

    fun getCachedPosts(placeId: String): List<Post> = getPostsForPlace(placeId)

    fun setPostsForPlace(placeId: String, posts: List<Post>) {
        placePosts[placeId] = ArrayList(posts)
    }

    /** The places around the camera, at most count of them (none when the query fails). */
    fun loadNearbyPois(count: Int, callback: (List<PointOfInterest>) -> Unit) {
        Geo.getNearbyPlaces(googleMap?.cameraPosition?.target, false).then(object : ApiCallback<List<GeoInfo>>() {
            override fun onCompleted(result: List<GeoInfo>) {
                callback(result.take(count).map { PointOfInterest.from(it) })
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                callback(emptyList())
            }
        })
    }

    override fun onResume() {
        super.onResume()
        onPageResume()
        if (isMapReady()) onMapResumed()
    }

    /** The page resumed with its map ready (or the map got ready while resumed). */
    open fun onMapResumed() {}

    /** Whether the user's location is inside the visible map area (kept by the page). */
    open var isLocationOnScreen: Boolean = false

    private var locationMarker: Marker? = null

    /** Puts (or moves) the user's-location marker at the last known location. */
    fun updateLocationMarker() {
        val map = googleMap ?: return
        val position = LocationService.getService(requireContext()).getLastLatLng() ?: return
        locationMarker?.remove()
        locationMarker = map.addMarker(MarkerOptions().position(position).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)))
    }

    /** The user dragged the map. */
    open fun onScrolled(dx: Int, dy: Int) {}

    fun showMyLocationButton(show: Boolean) {
        myLocationButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Lifts the location button above a bottom sheet this tall. */
    fun setMyLocationButtonMargin(bottomPx: Int) {
        val button = myLocationButton ?: return
        (button.layoutParams as? MarginLayoutParams)?.let {
            it.bottomMargin = bottomPx
            button.layoutParams = it
        }
    }

    /** After the page's markers and points were cleared ([clearPoiCache]). */
    open fun onMapCleared() {}

    /** Whether the camera follows the user's location (it does while auto-locating). */
    val isLocationFixed: Boolean
        get() = autoLocate

    /** The camera moved to the start position the page was opened with (arguments "position", "zoom"). */
    open fun onInitialPositionLocated() {}

    /** The order of the points, heaviest first: a cluster's marker shows its first point. */
    open fun sortItems(items: Collection<PointOfInterest>): List<PointOfInterest> = PointOfInterest.sort(items)

    /** The pager over the map moved (position: the page, positionOffsetPixels: how far). */
    open fun onPageScrolled(position: Int, positionOffsetPixels: Int) {}

    /** Keeps the map's controls and camera clear of a bottom sheet this tall. */
    fun adjustMapPadding(bottomPx: Int) {
        googleMap?.setPadding(0, 0, 0, bottomPx)
    }

    /** The query of a tapped point's posts, where the page has its own (none by default). */
    open fun createPoiQuery(focusedItem: PointOfInterest): ApiCallback<*>? = null

    /** The map style of the page, a raw JSON resource (0: the default style). */
    open fun getMapStyleRes(): Int = 0

    /** Whether the page shows users' avatars over the map. */
    open fun isAvatarEnabled(): Boolean = true

    /** Whether tapping the map may move the focus to a bubble. */
    open fun setFocusEnabled(enable: Boolean) {}

    /** The ads shown among the posts of a tapped point (none by default). */
    open fun getAdsPosts(): List<AdsPost> = emptyList()

    private var focusedPoi: PointOfInterest? = null

    /** The point whose posts were opened last. */
    fun getFocusedItem(): PointOfInterest? = focusedPoi

    /** The post pages of tapped points (none by default: a tap then does nothing more). */
    open fun createPresenter(source: List<PointOfInterest>, adsList: List<AdsPost>): PostCubePresenter<String, Int>? = null

    /** Opens the posts of the tapped point and the points with it, through [createPresenter]. */
    open fun openPoiPresenter(focusedItem: PointOfInterest, items: List<PointOfInterest>, geoConsumer: Consumer<GeoInfo>?, poiConsumer: Consumer<PointOfInterest>?, openCallback: Callback?, closeCallback: Callback?) {
        focusedPoi = focusedItem
        val presenter = createPresenter(items, getAdsPosts()) ?: return
        presenter.arguments?.putString("view_source", "poi")
        FeedUtils.openPresenter(this, presenter, getVisibleBounds(), Callback { poiConsumer?.accept(focusedItem) }, openCallback, closeCallback)
    }

    override fun onFragmentShown() {
        super.onFragmentShown()
        onPageShown()
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        onPageVisible()
    }

    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        if (view != null) onPageHidden()
    }

    /** The network came back (connected) or went away: the area is queried again when back. */
    open fun onNetworkStateChanged(connected: Boolean) {
        if (connected) refreshPois()
    }

    /** A journey plays over the map: the markers are hidden while it does. */
    fun setJourneyMode(journeyMode: Boolean) {
        if (journeyMode == this.journeyMode) return
        this.journeyMode = journeyMode
        if (journeyMode) removeMarkers() else renderMarkers()
    }

    open fun onPageResume() {}
    open fun onPageShown() {}
    open fun onPageVisible() {}
    open fun onPageHidden() {}

    open fun onPageIndexChanged(currentPage: Int, lastPage: Int) {
        pageIndex = currentPage
    }

    /** The map is ready and its managers are made. */
    open fun onMapInitialized(googleMap: GoogleMap) {}

    /** The map's first tiles are drawn. */
    open fun onMapLoaded() {
        mapLoaded = true
        playCloudAnimation()
    }

    open fun isMapLoaded(): Boolean = mapLoaded

    open fun onMapPreloaded() {}

    /** The camera stopped after a move. */
    open fun onMapNavigated() {}

    open fun onCameraIdle(hashCode: Long) {}

    /** The camera started moving (event: the GoogleMap move reason). */
    open fun onMapChanged(event: Int, state: Int) {}

    /** The area's query answered (stillLoading: another query waits). */
    open fun onTileLoaded(tilePosition: TilePosition, stillLoading: Boolean) {}

    open fun onMyLocationButtonClick(button: MyLocationButton?, mode: Int) {
        locateMe()
    }

    /** The intro animation over the map, where the page has one. */
    open fun playCloudAnimation() {}

    open fun onGeoInfoViewPresent() {}
    open fun onGeoInfoViewDismissed() {}
    open fun onGeoinfoViewStatePreChanged(view: GeoinfoView, state: Int) {}

    /** A user bubble was tapped (openPost: on the picture rather than the caption). */
    open fun onBubbleClicked(bubbleVideoView: BaseVideoView?, openPost: Boolean) {}

    /** A place bubble was tapped; items: the points it stands for. */
    open fun onMajorVideoViewClick(majorVideoView: MajorVideoView, items: List<PointOfInterest>) {
        val focused = majorVideoView.pointOfInterest ?: return
        onLoadPointOfInterests(focused, items, null, null, null, null, null)
    }

    /** Loads the posts of the tapped point and of the points with it, answering through the callbacks. */
    open fun onLoadPointOfInterests(focusedItem: PointOfInterest, items: List<PointOfInterest>, doneCallback: Consumer<GeoInfo>?, nearbyDonecallback: Consumer<PointOfInterest>?, failedCallback: Callback?, finallyCallback: Callback?, avatarCallback: Consumer<OnLoadPointOfInterestsResult>?) {
        loadPlacePosts(focusedItem, Callback { PoiLoadTask(this, avatarCallback, finallyCallback, focusedItem, doneCallback, failedCallback, listOf(Post().from(focusedItem.post))).call() }, failedCallback)
    }

    /** A post page opened from the map closed: it closes toward the page's view. */
    open fun onClosePresenter(presenter: PostCubePresenter<*, *>?, viewSource: String, data: Bundle) {
        restoreMap()
        presenter?.closeWithView(this, view)
    }

    /** The map itself (not a marker) was tapped. */
    open fun onMapClick() {}

    // ---- the check-in page's members ----

    /** false (the default): the page's views are released once it is hidden; true keeps them. */
    var keepAlive = false
        set(value) {
            field = value
            if (value) disableReleaseOnInvisible()
        }

    /** Whether the page offers its own place search: the base page has none, so there is nothing to turn on or off. */
    open fun setSearchEnabled(enabled: Boolean) {}

    /** Loads the page's places: the visible area is queried again. */
    open fun loadPlaces() {
        refreshPois()
    }

    /** Shows (expands) or hides the panel of the place in focus. */
    open fun setDetailVisible(visible: Boolean) {
        if (visible) GeoinfoView.expandLayer(this) else GeoinfoView.hide(this)
    }

    /** The user's location changed (LocationService's "ev_location_changed", while the page is started). */
    open fun onLocationUpdated() {}

    private val locationReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: android.content.Intent) = onLocationUpdated()
    }

    override fun onStart() {
        super.onStart()
        com.talrato.placey.base.LocalBroadcast.register(context, locationReceiver, "ev_location_changed")
    }

    override fun onStop() {
        super.onStop()
        com.talrato.placey.base.LocalBroadcast.unregister(context, locationReceiver)
    }

    /** The map's own controls (zoom buttons, compass, map toolbar). */
    inner class MapControls {
        /** Turns them off, once the map is ready. */
        fun hide() = runOnMapReady {
            getMap()?.uiSettings?.run {
                isZoomControlsEnabled = false
                isCompassEnabled = false
                isMapToolbarEnabled = false
            }
        }
    }

    fun getMapControls() = MapControls()

    /** Animates the camera, then runs done (also when the animation is cut short). */
    fun animateMap(update: CameraUpdate, done: Callback) = animateCamera(update) { done.call() }

    private val mapOverlays = ArrayList<com.talrato.placey.map.widget.marker.ViewMarker>()

    /** Puts the marker's view over the map at its position; the views follow the camera as it moves. */
    fun addMapOverlay(marker: com.talrato.placey.map.widget.marker.ViewMarker?) {
        marker ?: return
        if (marker.view.parent == null) getContentView().addView(marker.view)
        if (!mapOverlays.contains(marker)) mapOverlays.add(marker)
        getMap()?.setOnCameraMoveListener { mapOverlays.forEach { it.update() } }
        marker.update()
    }

    /** The bar over the top of the map (the page's action bar), which a sheet under it shades. */
    open fun getTopBarLayout(): View? = actionBar

    companion object {
        private const val TAG = "BaseMapPage"

        /** Set by screens that leave for a post; the map restores its last camera when true. */
        @JvmField var restoreFlag = false

        fun getTag(): String = TAG
    }

    /** Whether the map can't be seen now: the page is hidden, or its map container is not shown. */
    fun isMapHidden(): Boolean = isHidden || (mapContainer != null && mapContainer!!.visibility != View.VISIBLE)

    // ---- what CameraIdleRunnable, PoiLoadTask, NotFoundDialogAction and the minor marker clicks use ----

    /** Told by [CameraIdleRunnable] what each camera stop changed. */
    interface OnCameraChangeListener {
        fun onCameraZoom(position: CameraPosition, zoom: Float)
        fun onCameraStateChanged(level: Int)
        fun onCameraMoved(position: CameraPosition, from: Point, to: Point)
    }

    val cameraListeners: MutableList<OnCameraChangeListener> = ArrayList()

    /** The layer of the users' avatar points. */
    val avatarClusterManager: PoiClusterManager by lazy { PoiClusterManager(createClusterConfig()) }

    /** Whether a camera stop that changed something queries the area (see [CameraIdleRunnable]). */
    var autoQuery = true

    /** What this camera stop changed, set and cleared by [CameraIdleRunnable]. */
    private var focusLocked = false
    private var expanded = false
    private var autoFocus = false

    fun setFocusLocked(locked: Boolean) { focusLocked = locked }
    fun isFocusLocked(): Boolean = focusLocked
    fun setExpanded(expanded: Boolean) { this.expanded = expanded }
    fun isExpanded(): Boolean = expanded
    fun setAutoFocus(autoFocus: Boolean) { this.autoFocus = autoFocus }
    fun isAutoFocus(): Boolean = autoFocus
    fun setLocationFixed(fixed: Boolean) { autoLocate = fixed }

    /** Queries the visible area, the camera being on this tile. */
    fun queryMapTiles(tilePosition: TilePosition, expanded: Boolean) {
        Logger.debug(TAG, "queryMapTiles $tilePosition expanded:$expanded")
        getVisibleBounds()?.let { queryMapTiles(it) }
    }

    /** Redraws the markers for the current zoom after delayMillis. */
    fun refreshMapTiles(delayMillis: Long) = postDelayedAction({ renderMarkers() }, delayMillis)

    /** After each camera stop's work is done. */
    open fun onMapReset() {}

    /** What was loaded for the tapped point: its posts (a list) or, with none, its place (GeoInfo). */
    @JvmField var loadResult: Any? = null

    /** Loads the tapped point's posts into [loadResult], then runs done (failed: the load failed). */
    fun loadPlacePosts(focusedItem: PointOfInterest, done: Callback, failed: Callback?) {
        Geo.getInfinitePostsByPoi(focusedItem.place.id, postId = focusedItem.post.id).then(object : ApiCallback<PlacePostList>() {
            override fun onCompleted(result: PlacePostList) {
                val posts = result.items.flatMap { it.posts }
                loadResult = if (posts.isEmpty()) GeoInfo().also { it.place = focusedItem.place } else posts
                done.call()
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                runOnMainThread(Runnable { failed?.call() })
            }
        })
    }

    /** Opens the posts as post cubes, at the first of cubes among them (else the first post). */
    fun showPostCubes(cubes: List<Post>, posts: List<Post>) {
        if (posts.isEmpty()) return
        val presenter = PostCubePresenters.openWithPostList(this, posts, posts.firstOrNull { post -> cubes.any { it.id == post.id } } ?: posts[0])
        presenter.arguments?.putString("view_source", "poi")
        FeedUtils.openPresenter(this, presenter, getVisibleBounds())
    }

    /** Whether touches on the map are held off; set on the main loop's next turn, after the touch in hand. */
    var isTouchSuppressed = false
        private set

    fun setSuppressTouchDelayed(suppress: Boolean) = postAction { isTouchSuppressed = suppress }

    /** Shows the point in the bubble view; items: the points shown with it. */
    fun showMajorVideoOf(view: MajorVideoView, item: PointOfInterest, items: List<PointOfInterest>) {
        displayedPois.clear()
        displayedPois.addAll(items)
        view.setPointOfInterest(item, true)
        view.showOnMap(true)
    }

    /** Drops the focus on the point opened last and the camera stop's flags. */
    open fun resetFocus() {
        focusedPoi = null
        focusLocked = false
        autoFocus = false
    }

    /** A tap on a small marker: an avatar's opens that user's posts in the area ([AvatarMinorMarkerClick]). */
    fun onMinorMarkerClick(marker: Marker): Boolean {
        val item = minorClusterManager?.getRenderer()?.findItem(marker.id) ?: return false
        if (!item.isAvatar) return false
        setSuppressTouchDelayed(true)
        AvatarMinorMarkerClick(this, item.user, Post().from(item.post), item.toAvatarGeo()).call()
        return true
    }
}
