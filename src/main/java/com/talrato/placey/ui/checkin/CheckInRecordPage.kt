/*
 * A check-in map page that lists nearby places and frames the camera between the user's position
 * and the selected place. On check-in it fetches the full place, asks for location, camera and
 * audio access, then closes and broadcasts an intent that launches the studio. Place lists come
 * from a preset list, a cached nearby list, a nearby query or a keyword search, and results from
 * the nearby query and the search pass through placesHandler into checkInPlaces, lastPlaces and
 * the CheckInPlaceView. A white cover hides the map until the first camera animation finishes, and
 * animatingCamera keeps the list from expanding while that two-step animation runs.
 */
package com.talrato.placey.ui.checkin

import com.talrato.app.util.RequestCode
import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.support.rastermill.FrameSequenceDrawable
import android.support.rastermill.FrameSequenceImageView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.PermissionRequest2.PermissionCallback
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.PermissionRequest2.PermissionResult
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.map.MapDataSource
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.map.widget.MyLocationButton
import com.talrato.placey.map.widget.marker.ViewMarker
import com.talrato.placey.map.zoom.ZoomLevels
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.KeyboardUtil
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.StudioUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.Geo
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.parceler.Parcels

class CheckInRecordPage : BaseMapPage() {
    private lateinit var checkInPlaceView: CheckInPlaceView
    /**
     * The places most recently shown and focused. It is replaced only by a non-empty result, so an
     * empty search leaves the previous list in place for loadPlaces to reuse.
     */
    private val checkInPlaces = arrayListOf<GeoInfo>()
    /**
     * Cache of nearby results that queryPlaces replays instead of querying again. It is written
     * only while loading is false, so keyword search results never replace it.
     */
    private val lastPlaces = arrayListOf<GeoInfo>()
    /**
     * Remembered so that focusNearestPlace can select the same place again after the list is
     * refreshed. The lookup uses indexOf, which matches by equals.
     */
    private var selectedGeo: GeoInfo? = null
    /**
     * True while a keyword search is the latest request. searchPlaces sets it and queryPlaces
     * clears it.
     */
    private var loading = false
    /**
     * Shared result callback for nearby queries, cache replays and keyword searches. The view
     * always receives the list, even an empty one, but the focus and checkInPlaces change only for
     * a non-empty list.
     */
    private val placesHandler = object : ApiCallback<List<GeoInfo>>() {
        override fun onCompleted(source: List<GeoInfo>) {
            Logger.debug(TAG, "searched places (${source.size}) > ${source.map { "\n${it.place.id}, ${it.place.name}}, ${it.place.address}" }}")

            runOnMainThread {
                if (source.isNotEmpty()) {
                    checkInPlaces.clear()
                    checkInPlaces.addAll(source)
                    focusNearestPlace(source)
                }

                // The content comparison matters when queryPlaces replays lastPlaces itself. In
                // that case source is the same list, and clearing it before addAll would leave it
                // empty.
                if (!loading && lastPlaces != source) {
                    lastPlaces.clear()
                    lastPlaces.addAll(source)
                }
                checkInPlaceView.setCheckInPlaces(source)
            }
        }
    }

    // Keeps the place list from expanding while the camera is moving.
    private var animatingCamera = false

    private var popInMarker: ViewMarker? = null

    override val layoutResId: Int get() = R.layout.checkin_record_page

    override fun onMapReady(map: GoogleMap) {
        super.onMapReady(map)
        setAutoLocate(false)
        loadPlaces()
    }

    /**
     * Returns the map position to centre the camera on so that the target is drawn above the
     * screen centre. It converts the target to screen pixels, shifts it down and converts it back.
     */
    private fun offsetLatLng(lng: LatLng?): LatLng {
        val point = toOffsetPoint(lng)
        return getMap()!!.projection.fromScreenLocation(point)
    }

    private fun toOffsetPoint(lng: LatLng?): Point {
        val point = getMap()!!.projection.toScreenLocation(lng)
        // Worked example: with a content height of 1800px and 1dp = 3px, the third is 600, 106dp
        // is 318, the inner padding is (600-318)/2 = 141 and the top offset is 459. The shift is
        // 900-459 = 441px, so the target lands 459px from the top.
        point.y += getContentView().height / 2 - getPointTopOffset()

        return point
    }

    /**
     * Used when the nearby query returns nothing. It zooms to the user's last known position, and
     * because it goes through animateCamera it also removes the cover.
     */
    private fun showNoResults(position: LatLng?) {
        runOnMainThread {
            val update = CameraUpdateFactory.newLatLngZoom(position, 14.5f)
            animateCamera(update, position)
        }
    }
    /**
     * White overlay that hides the map until the camera has been placed. It is null whenever it is
     * not attached.
     */
    private var coverLayout: FrameLayout? = null

    /**
     * Does nothing to the views if the cover is already gone. It always re-enables the place list
     * that showCoverLayout disabled.
     */
    fun hideCoverLayout() {
        coverLayout?.let {
            DisplayUtils.removeFromParent(it)
            coverLayout = null
        }
        checkInPlaceView.isEnabled = true
    }

    /**
     * The data source always returns an empty result, so this page's map gets no markers from it.
     * Its load call also serves as a point to remove the cover.
     */
    override fun createLocationProvider(): MapDataSource {
        return object : MapDataSource(this) {
            override fun getMode(): Int = 1
            override fun getOrder(): Int = 0
            override fun getCategory(): Int = 0

            override fun load(bounds: LatLngBounds, callback: MapDataSource.ResultCallback<MapDataSource.Result>) {
                hideCoverLayout()
                callback.accept(MapDataSource.Result.Builder().build())
            }

        }
    }

    /**
     * The back button logs the same analytics event as onBackPressed before it closes the page.
     */
    private fun addBackButton() {
        val backButton = ImageView(context)
        val params = RelativeLayout.LayoutParams(DisplayUtils.dpToPx(72), DisplayUtils.dpToPx(72)).apply {
            marginStart = DisplayUtils.dpToPx(2)
            topMargin = DisplayUtils.dpToPx(8)
        }

        backButton.layoutParams = params
        backButton.setImageResource(R.drawable.btn_cancel_map_44)
        backButton.setOnClickListener {
            Analytics.logEvent("Studio", "Back", "CheckIn&Record")
            finish()
        }

        getContentView().addView(backButton)
        DisplayUtils.fitStatusBar(backButton, true)
    }

    private fun showCoverLayout() {
        if (coverLayout == null) {
            // Inserting at the map container's index plus one places the cover just above the map.
            // Views that come later in the content view stay drawn above it.
            val anchor = getContentView().indexOfChild(mapContainer)
            coverLayout = FrameLayout(requireContext()).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(Color.WHITE)
            }
            getContentView().addView(coverLayout, anchor + 1)
        }

        coverLayout?.visibility = View.VISIBLE
        // The list stays disabled until hideCoverLayout runs.
        checkInPlaceView.isEnabled = false
    }

    private fun getPointTopOffset() : Int =
            getInnerTopPadding() + DisplayUtils.dpToPx(106)

    /**
     * Top padding that centres a 106dp band within the upper third of the content. It goes
     * negative if the third is shorter than 106dp.
     */
    private fun getInnerTopPadding() : Int =
            (getOneThirdHeight() - DisplayUtils.dpToPx(106)) / 2

    private fun getOneThirdHeight(): Int = getContentView().height / 3

    private fun getMapWidth() = getContentView().width

    override fun onCameraIdle() {
        super.onCameraIdle()
        // Idle events reported while this page's own two-step animation is running do not expand
        // the list.
        if (!animatingCamera) {
            checkInPlaceView.expand()
        }
    }

    /**
     * A preset or earlier non-empty list is shown and focused straight away. Otherwise places are
     * queried.
     */
    override fun loadPlaces() {
        super.loadPlaces()
        if (checkInPlaces.isEmpty()) {
            queryPlaces()
        } else {
            checkInPlaceView.setCheckInPlaces(checkInPlaces)
            focusNearestPlace(checkInPlaces)
        }
    }

    override fun onBackPressed(): Boolean {
        Analytics.logEvent("Studio", "Back", "CheckIn&Record")
        return super.onBackPressed()
    }

    override fun onMapClick() {
        setDetailVisible(false)
    }

    /**
     * Clearing loading here lets the coming nearby result be cached in lastPlaces.
     */
    private fun queryPlaces() {
        loading = false

        if (lastPlaces.size > 0) {
            // Replays the cached nearby list through the same handler instead of making a network
            // call.
            try {
                placesHandler.onCompleted(lastPlaces)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            NetworkUtils.checkConnection(context) {
                checkInPlaceView.setLoading()
                // The location is read before the query so that an empty result can centre the map
                // on it.
                val myLocation = LocationService.getService(requireContext()).getLastLatLng()
                Logger.debug(TAG, " - query by location service $myLocation")
                ServiceRegistry.getInstance(context).bonusManager.queryNearbyPlaces { places ->
                    placesHandler.onCompleted(places)
                    if (places.isEmpty()) {
                        showNoResults(myLocation)
                    }
                }
            }
        }
    }

    private fun showHint() {
        val bubble = CheckInHintDialog(requireContext())
        // Marks the check-in tutorial as seen when the hint is closed.
        bubble.setOnClose {
            UserPrefs.getInstance(bubble.context).setTutorialShown("tutorial_checkin")
        }
        bubble.show()
    }

    override fun createMyLocationButton(): MyLocationButton {
        val locationButton = MyLocationButton(requireContext())
        locationButton.setWorldViewEnabled(false)

        getContentView().addView(locationButton, ViewGroup.LayoutParams(DisplayUtils.dpToPx(80), DisplayUtils.dpToPx(80)))
        // The cast relies on the content view being a RelativeLayout, which converts the plain
        // layout params during addView.
        val params = locationButton.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.ALIGN_PARENT_END)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.marginEnd = DisplayUtils.dpToPx(4)
        //調位置
        params.bottomMargin = DisplayUtils.dpToPx(160)
        locationButton.layoutParams = params

        return locationButton
    }

    override fun resetFocus() {
        super.resetFocus()
        // Full screen is reapplied on every focus reset, as it is in onAttach.
        DisplayUtils.setFullScreen(requireActivity(), true)
    }

    override fun onLocationUpdated() {
        super.onLocationUpdated()
        // The check-in button is refreshed whenever the user's location changes.
        checkInPlaceView.updateCheckInButton()
    }

    override fun getMapStyleRes(): Int = R.raw.map_style

    override fun onAttach(context: Context) {
        super.onAttach(context)
        DisplayUtils.setFullScreen(requireActivity(), true)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setSearchEnabled(false)
        checkInPlaceView = CheckInPlaceView(this)
        checkInPlaceView.setActionDelegate(object : CheckInPlaceView.ActionDelegate {
            override fun onSearchQueryChanged(keyword: String) {
                resetFocus()
                KeyboardUtil.hide(activity)
                // An emptied search box goes back to the nearby list. Any other text runs a
                // keyword search.
                if (keyword.isEmpty()) {
                    queryPlaces()
                } else {
                    searchPlaces(keyword)
                }
            }

            override fun onCheckIn(info: GeoInfo) {
                Analytics.logEvent("Studio", "Next", "CheckIn&Record")
                resetFocus()
                // Nothing happens unless StudioUtils allows recording. The loading indicator stays
                // up until the place details arrive.
                if (StudioUtils.canRecord(activity)) {
                    LoadingIndicator.show(context)

                    // Fetches the full place by id, so openPopIn receives the server's copy rather
                    // than the list item.
                    Geo.getPlace(info.place.id).then(object : ApiCallback<GeoInfo>() {
                        override fun onCompleted(source: GeoInfo) {
                            LoadingIndicator.dismiss()
                            runOnMainThread {
                                openPopIn(source)
                            }
                        }
                    })
                }
            }

            override fun onHelpClicked() {
                Analytics.logEvent("Studio", "NearbyRewardsInfo")
                resetFocus()
                CheckinNavigator.show(this@CheckInRecordPage)
            }

            override fun onSearchFocused() = resetFocus()

            override fun onPlaceSelected(geoInfo: GeoInfo) {
                resetFocus()
                selectPlace(geoInfo)
            }

            override fun onCollapsed() {
                Logger.debug(TAG, "onCollapse")
                resetFocus()
                setDetailVisible(false)

                // A collapsed list gives the location button a 4dp elevation, and an expanded list
                // resets it to 0.
                myLocationButton?.elevation = DisplayUtils.dpToPx(4).toFloat()
            }

            override fun onExpanded() {
                Logger.debug(TAG, "onExpand")
                resetFocus()

                myLocationButton?.elevation = 0f
            }
        })
    }

    override fun onFragmentCreated(view: View, bundle: Bundle?) {
        super.onFragmentCreated(view, bundle)
        setScreenName("Studio_CheckIn&Record")

        // Hide the [actionBar].
        actionBar?.visibility = View.GONE

        addBackButton()

        getMapControls().hide()

        // The listener removes itself on the first pre-draw. The place view is therefore attached
        // once, after layout, when sizes are known.
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                view.viewTreeObserver.removeOnPreDrawListener(this)
                checkInPlaceView.attachTo(this@CheckInRecordPage)

                myLocationButton?.elevation = 0f
                return true
            }
        })

        if (UserPrefs.getInstance(requireContext()).shouldShowTutorial("tutorial_checkin")) {
            // The hint is delayed by one second, and the isAdded check skips it if the page has
            // been removed by then.
            postDelayedAction({
                if (isAdded) {
                    showHint()
                }
            }, 1000)
        }
        // Hide the map, before the proper camera position was set.
        showCoverLayout()
    }

    override fun onDetach() {
        super.onDetach()
        // Undoes the full-screen mode that onAttach and resetFocus set.
        DisplayUtils.setFullScreen(requireActivity(), false)
    }

    override fun onPause() {
        super.onPause()
        checkInPlaceView.dispatchPause()
    }

    override fun onResume() {
        super.onResume()
        checkInPlaceView.dispatchResume()
    }

    /** Focuses the previously selected place, or the first one if it is not in the list. */
    private fun focusNearestPlace(places: List<GeoInfo>) {
        // The selection is posted rather than run at once. If selectedGeo is null or absent,
        // indexOf gives -1 and max(0, -1) picks places[0].
        postAction {
            if (places.isNotEmpty()) {
                val idx = selectedGeo?.let { places.indexOf(it) } ?: -1
                selectPlace(places[Math.max(0, idx)])
            }
        }
    }

    private fun openPopIn(info: GeoInfo) {
        // If no location service is delivered, the method stops there and asks for no other
        // permission.
        LocationService.requestService(requireActivity(), R.string.permission_location_rationale_title_2, R.string.permission_location_rationale_content_2, true,
                object : Consumer<LocationService> {
                    override fun accept(t: LocationService?) {
                        t ?: return
                        if (info.popIn.isAvailable(requireContext())) {
                            // Analytics are logged only when the pop-in is available, as a Gift
                            // for type "g" and as a Bonus otherwise.
                            Analytics.logEvent("Studio", "Open", if ("g" == info.popIn.type) "Gift" else "Bonus")
                        }
                        PermissionRequest2(requireActivity()).apply {
                            addPermission(Manifest.permission.CAMERA, R.string.permission_camera_rationale)
                            addPermission(Manifest.permission.RECORD_AUDIO, R.string.permission_record_audio_rationale, false)
                        }.request(object : PermissionCallback {
                            override fun onResult(results: Array<PermissionResult>, allGranted: Boolean) {
                                // The first granted camera result closes the page and broadcasts
                                // the studio launch with the wrapped place. The audio result does
                                // not affect this.
                                for (r in results) if (r.permission == Manifest.permission.CAMERA && r.granted) {
                                    finish()

                                    LocalBroadcast.send(context, Intent("ev.launchStudio").putExtra("location", Parcels.wrap(info)).putExtra("attend_popin", true).putExtra("publish_from", "checkin"))
                                    break
                                }
                            }
                        })
                    }
                })
    }

    /**
     * The marker and its 80dp looping image view are created on the first call and reused. Each
     * call moves the marker and restarts its animation.
     */
    private fun showMarker(info: GeoInfo) {
        if (popInMarker == null) {
            val size = DisplayUtils.dpToPx(80)
            val markerView = FrameSequenceImageView(requireContext()).apply {
                layoutParams = ViewGroup.MarginLayoutParams(size, size)
                setLoopBehavior(FrameSequenceDrawable.LOOP_INF)
            }

            popInMarker = ViewMarker(getMap(), info.position, markerView)
        }

        popInMarker?.setPosition(info.position)
        (popInMarker?.view as? FrameSequenceImageView)?.let {
            val gift = "g" == info.popIn.type

            // The gift animation plays only for an available gift, and every other case plays the
            // bonus animation.
            it.setAnimationResource(if (gift && info.popIn.isAvailable(requireContext())) R.raw.gift_wave else R.raw.bonus_wave)
            it.startAnimation()
        }
        addMapOverlay(popInMarker)
    }

    fun selectPlace(geoInfo: GeoInfo) {
        if (!isAdded) return
        selectedGeo = geoInfo

        // The camera is framed around the user's current position with a radius of the place's
        // distance plus 10, so both the user and the place fit.
        val max = geoInfo.position
        val center = LocationService.getService(requireContext()).getCurrentLatLng()
        val distance = GeoUtils.distanceBetween(center, max) + 10
        val top = getOneThirdHeight()
        // This value is passed as the height of the fit area. Example: with a third of 600px and
        // 106dp = 318px, a place south of the user gets 600-318 = 282px, otherwise 600px.
        val padding = if (geoInfo.position.latitude < center.latitude) top - DisplayUtils.dpToPx(106) else top
        val bound = ZoomLevels.boundsOf(center, distance, 45)

        moveCameraToBounds(center, bound, getMapWidth(), padding)
        showMarker(geoInfo)
        Logger.debug(TAG, "onLocationSelected: ${geoInfo.name}, target: $max, my: $center")
    }

    private fun moveCameraToBounds(lng: LatLng?, bounds: LatLngBounds?, width: Int, height: Int) {
        // Fits the bounds into a width by height area with an 8dp padding. The area height comes
        // from selectPlace, not from the full map.
        val update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, DisplayUtils.dpToPx(8))

        animateCamera(update, lng)
    }

    /**
     * Animates in two steps: first the given update, then a re-centre on the shifted target. The
     * shift is computed after the first step because the projection depends on the new zoom. The
     * flag stays true, and the cover stays up, until the second step completes.
     */
    private fun animateCamera(update: CameraUpdate, target: LatLng?) {
        animatingCamera = true
        animateMap(update, object : Callback {
            override fun call() {
                val lng = offsetLatLng(target)
                animateMap(CameraUpdateFactory.newLatLng(lng), object : Callback {
                    override fun call() {
                        animatingCamera = false
                        hideCoverLayout()
                    }
                })
            }
        })
    }

    private fun searchPlaces(keyword: String) {
        // Setting loading keeps search results out of lastPlaces. Without a connection nothing is
        // requested and the list is left unchanged.
        loading = true

        if (NetworkUtils.isConnected(context)) {
            checkInPlaceView.setLoading()

            Geo.search(requireContext(), keyword).then(placesHandler)
        }
    }

    /**
     * Seeds both lists so that loadPlaces shows them without a query. If a map is already present,
     * onMapReady is run again so the new list is loaded.
     */
    fun setPlaces(places: List<GeoInfo>) {
        lastPlaces.clear()
        lastPlaces.addAll(places)
        checkInPlaces.clear()
        checkInPlaces.addAll(places)
        getMap()?.let { onMapReady(it) }
    }

    override fun isMapLoaded() = super.isMapLoaded()

    companion object {

        private val TAG = CheckInRecordPage::class.java.simpleName

        fun launch(fragment: LayerFragment) {
            val page = CheckInRecordPage()
            // The page is seeded with the bonus manager's new nearby places before it is started,
            // and it slides in from the right.
            page.keepAlive = false
            page.setPlaces(ServiceRegistry.getInstance(page.context).bonusManager.newNearbyPlaces)

            fragment.startFragmentForResult(page, RequestCode.generate(), null,
                    LayerFragment.FragmentConfig().apply {
                        enterAnim = R.anim.slide_in_right
                        exitAnim = R.anim.none
                    })
        }
    }
}
