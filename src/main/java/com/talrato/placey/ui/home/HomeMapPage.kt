/*
 * Runs the app's home map screen: the header controls, a GoGlobal place strip that moves the
 * camera, the explore panel, two tutorials and the bottom-tab callbacks. A broadcast receiver maps
 * string actions to poi reloads, camera moves, and GoGlobal or journey changes. A marker tap runs
 * onLoadPointOfInterests with only an avatar callback. With no place posts the result goes to
 * PoiPostsLoader; otherwise it goes to LoadPoiCallback, which orders the place posts and opens the
 * post cube with view source "poi". Closing the cube returns through onClosePresenter, which picks
 * the point the cube shrinks into. pageToken and firstPlaceId are set on each load and passed to
 * the cube.
 */
package com.talrato.placey.ui.home

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.AppBottomNavigationView
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.map.MapLocationProvider
import com.talrato.placey.map.PoiClusterManager
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.map.model.TilePosition
import com.talrato.placey.map.renderer.FilteredMinorMarkerRenderer
import com.talrato.placey.map.renderer.MajorMarkerRenderer
import com.talrato.placey.map.renderer.MinorMarkerRenderer
import com.talrato.placey.map.util.MapZoomUtils
import com.talrato.placey.map.widget.BaseVideoView
import com.talrato.placey.map.widget.MyLocationButton
import com.talrato.placey.map.widget.major.MajorVideoView
import com.talrato.placey.map.widget.profile.ProfileVideoView
import com.talrato.placey.model.PlacePost
import com.talrato.placey.model.PlacePostList
import com.talrato.placey.model.UpdatedTerms
import com.talrato.placey.model.goglobal.GoGlobal
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.home.explore.ExploreView
import com.talrato.placey.ui.home.goglobal.GoGlobalView
import com.talrato.placey.ui.home.view.JourneyVideoView
import com.talrato.placey.ui.notification.NotificationPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.search.MapSearchPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.LinkTextBuilder
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.color.MaskTutorialView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.Geo
import com.talrato.sdk.api.GoGlobalApi
import com.talrato.sdk.api.ApiErrorReporter
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.UserApi
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.common.base.Supplier
import com.google.common.collect.Lists
import kotlinx.android.synthetic.main.home_map_page.*
import kotlinx.android.synthetic.main.terms_updated_dialog.view.*
import me.leolin.shortcutbadger.ShortcutBadger
import org.parceler.Parcels
import java.io.IOException
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.api.Api
import kotlin.jvm.internal.Ref

/**
 * As an AppBottomNavigationView.TabCallbacks implementation, the page answers onTabVisible by
 * running onPageVisible. It answers onTabReset by dismissing the place panel and then either
 * collapsing the explore panel or reloading the pois.
 */
class HomeMapPage : BaseMapPage(), AppBottomNavigationView.TabCallbacks {

    companion object {
        val TAG: String = HomeMapPage::class.java.simpleName

        /** Tag of the video cache entries this page starts (MajorVideoViewManager). */
        const val PAGE_NAME = "HomeMapPage"
    }

    private val pendingItems: ArrayList<Any> = Lists.newArrayList()

    /**
     * Created the first time the mask tutorial is asked to show, and added to the content view.
     * Hiding only sets it GONE, so later shows reuse the same view and apply the hint, text and
     * click handler again.
     */
    private var maskTutorialView: MaskTutorialView? = null

    /**
     * Registered in onFragmentCreated through registerAlwaysReceiver with the action list given
     * there. Each branch below handles one action string; an action in that list with no branch is
     * only logged.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            Logger.d(TAG, "onReceive # $action")
            when (action) {
                "remove_poi" -> refreshPois()

                "open_discover_page" -> setGoGlobalActivatedState(false)
                "deactivate_go_global" -> {
                    // Clearing goGlobalEnabled here is what lets a later ev.ShowGoGlobal pass its
                    // check and show the strip again.
                    goGlobalEnabled = false
                    deactivateGoGlobal()
                }

                "ev.InvalidateProfileHeadshot" -> invalidateProfileDot()

                "ev.NetworkStateChanged" -> onNetworkStateChanged(intent.getBooleanExtra("connected", false))
                "ev.ChangeMapCamera" -> {
                    // A broadcast without a "location" extra is ignored, so the camera is never
                    // moved to null.
                    val location = intent.getParcelableExtra<LatLng>("location")
                    if (location != null) {
                        moveCameraTo(location)
                    }
                }
                "ev.FeedUploading" -> {
                    // Only broadcasts that carry a PublishTask trigger the map reset in
                    // onPublishPost.
                    val uploadTask = intent.getParcelableExtra<PublishTask>("upload_task")
                    if (uploadTask != null) {
                        onPublishPost(uploadTask)
                    }
                }
                "ev.NewMessageReceived", "ev.MessageRequestReceived" -> initNotificationHint()
                "ev.ReleaseGoGlobalPoi" -> {
                    setGoGlobalActivatedState(false)
                    refreshPois()
                }
                "close_nested_pages" -> closeNestedPages(null)
                "close_journey" -> {
                    setJourneyMode(false)
                    closeNestedPages(null)
                }

                "open_journey" -> setJourneyMode(true)

                "ev.ShowGoGlobal" -> {
                    // goGlobalEnabled starts true, so this branch does nothing until
                    // deactivate_go_global has cleared it. After that, repeated show broadcasts
                    // show the strip only once.
                    if (!goGlobalEnabled) {
                        goGlobalEnabled = true
                        showGoGlobalView(true)
                    }
                }
            }
        }
    }

    /**
     * Token for the delayed explore refresh posted in onPageShown. Each show first removes any
     * refresh still pending under this token, so quick hide/show cycles leave at most one pending
     * refresh.
     */
    private val delayToken = Any()

    /**
     * Set true only inside initHomeMapView's map-ready action; nothing here sets it back.
     */
    internal var mapLoadPending = false
    /**
     * Guards onMapReady's last-location lookup, so the camera moves to the device only for the
     * first non-null location that arrives.
     */
    private var locationInitialized = false
    /**
     * Explore panel visibility kept across the place panel. It is written when the place panel
     * appears and by getExploreCallback, and read back when the place panel is dismissed. It
     * starts as GONE.
     */
    private var savedExploreVisibility = View.GONE
    private var goGlobalView: GoGlobalView? = null
    /**
     * Gate for the ev.ShowGoGlobal broadcast. It starts true and is cleared by
     * deactivate_go_global.
     */
    internal var goGlobalEnabled = true
    /**
     * While true, onGoGlobalItemScrolled returns at once, so scroll events from filling and
     * positioning the strip don't move the camera. setGoGlobalList schedules it to clear one
     * second after each item load; setGoGlobalSwiping and setGoGlobalSwipingDisabled write it
     * directly.
     */
    private var goGlobalInitialLoad = true
    /**
     * Paging token for the place posts of firstPlaceId. Each poi load resets it to empty, the
     * infinite-posts response then sets it, and LoadPoiRunnable hands it to the post cube.
     */
    private var pageToken = ""
    /**
     * Created on demand in createLocationProvider. The filter getters read it, so calling them
     * before a provider has been created throws UninitializedPropertyAccessException.
     */
    internal lateinit var homeMapLocationProvider: HomeMapLocationProvider

    /**
     * Place id of the focused item in the most recent poi load. It is the request key for that
     * place's posts and appears in error reports.
     */
    private var firstPlaceId: String = ""

    /**
     * Set before the terms request is sent, so each page instance asks at most once, even when
     * onStart runs again or the request fails.
     */
    private var termsRequested = false

    /**
     * Builds the strip on the first call. Because createGoGlobalView adds the strip to the content
     * view, that first call needs the view hierarchy to exist. Later calls return the same
     * instance.
     */
    fun getGoGlobalView(): GoGlobalView {
        if (goGlobalView == null) {
            goGlobalView = createGoGlobalView()
        }
        return goGlobalView!!
    }

    override fun getLayoutId() = R.layout.home_map_page

    override fun getCurrentFilter(): String {
        return homeMapLocationProvider.getCurrentFilter()
    }

    override fun getSubFilters(): List<String> {
        return homeMapLocationProvider.getSubFilters()
    }

    /**
     * Repeated calls return the same provider, so the filter state it holds survives.
     */
    override fun createLocationProvider(): MapLocationProvider {
        if (!::homeMapLocationProvider.isInitialized) {
            homeMapLocationProvider = HomeMapLocationProvider(this)
        }
        return homeMapLocationProvider
    }

    override fun getMapSource(): String {
        return "2"
    }

    fun getCountryText(): String {
        return countryTextView.text.toString()
    }

    fun getAreaText(): String {
        return areaTextView.text.toString()
    }

    /**
     * setAreaText and setAreaTextRes both restore the normal area look (label_l1 color, arrow
     * shown), which setAreaToNearbyMore turns off.
     */
    fun setAreaText(s: String?) {
        areaTextView.text = s
        areaTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.label_l1))
        areaArrowImageView.visibility = View.VISIBLE
    }

    fun setAreaTextRes(resId: Int) {
        areaTextView.setText(resId)
        areaTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.label_l1))
        areaArrowImageView.visibility = View.VISIBLE
    }

    /**
     * The dimmed label and hidden arrow mark the state in which the address row ignores taps. The
     * click listener detects that state by comparing the text against this same string.
     */
    fun setAreaToNearbyMore() {
        areaTextView.setText(R.string.map_explore_nearby_more)
        areaTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.label_l2))
        areaArrowImageView.visibility = View.GONE
    }

    fun setCountryText(s: String?) {
        countryTextView.text = s
    }

    fun setCountryVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden country row takes no space.
        countryTextView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Minor markers are drawn only while the explore panel exists and is shown, the poi has no
     * post, and the camera zoom is at least 11.5. Example: with explore open at zoom 12, a poi
     * without a post is drawn; at zoom 11, or with explore closed, no minor marker is drawn.
     */
    override fun createMarkerRenderer(map: GoogleMap, clusterManager: PoiClusterManager): MinorMarkerRenderer {
        return object : FilteredMinorMarkerRenderer(context, map, clusterManager) {

            override fun isItemVisible(item: PointOfInterest): Boolean {
                val exploreView = ExploreView.instance
                return exploreView != null && exploreView.isShown && !item.hasPost() && getMap()!!.cameraPosition.zoom >= 11.5f
            }

        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Automatic locating is off. Instead, onMapReady moves the camera once, to the last known
        // location.
        setAutoLocate(false)
    }

    override fun onFragmentCreated(view: View, bundle: Bundle?) {
        super.onFragmentCreated(view, bundle)

        // The screen name is set to the plain map here; onPageResume later switches it to
        // Explore_View when the panel is visible.
        Analytics.setScreen(activity, "HomeMapView")

        // Clears the launcher icon badge count each time the page's view is created.
        ShortcutBadger.applyCount(context, 0)
        AccountApi.refresh()

        // Head shot
        val currentUser = UserConfig.getUser()
        // The video headshot stays hidden and the still image is loaded into headshotImageView
        // instead.
        headshotVideoView.visibility = View.INVISIBLE
        UserUtils.loadHeadshot(requireContext(), currentUser, headshotImageView)

        // The rect is read after a 10 ms delay, so it comes from the laid-out headshot. Its top
        // edge is stored through UserUtils.setHeadshotTop.
        postDelayedAction({
            val headShotRect = Rect()
            headshotImageView.getGlobalVisibleRect(headShotRect)
            UserUtils.setHeadshotTop(headShotRect.top)
        }, 10L)

        // Shared profile opener. The notification banner is hidden first, so it does not stay on
        // screen over the profile page.
        val visitProfile = {
            hideNotificationLayout()
            ProfileOpenAction(this).openProfilePage()
        }

        headshotLayout.setOnClickListener {
            visitProfile()
        }

        // Address
        addressLayout.setOnClickListener {
            // Taps are ignored while the area row shows the nearby-more text set by
            // setAreaToNearbyMore.
            if (areaTextView.text.toString() != getString(R.string.map_explore_nearby_more)) {
                hideNotificationLayout()
                showExploreView()
            }
        }

        searchLayout.setOnClickListener {
            Analytics.logEvent("HomeMap_SearchClick")
            Analytics.logEvent("Trending_Main")

            hideNotificationLayout()
            // The camera target, the current zoom and the map bounds go to both the create call
            // and the open call, so the search page starts from what the map shows.
            val target: LatLng = getMap()!!.cameraPosition.target
            // The search page is made once (hidden) for this map, then shown.
            MapSearchPage.createInstance(this, target, zoom, getMapBounds(), 0)
            hostFragmentManager.executePendingTransactions()  // open finds the page added
            MapSearchPage.open(this, 0, target, zoom, getMapBounds(), 0)
        }

        notificationLayout.setOnClickListener {
            Analytics.logEvent("HomeMap_NotiboardClick")
            hideNotificationLayout()
            NotificationPage.show(this)
        }

        // A place marker's tap opens the place's posts in the cube.
        onPoiClickCallback = Consumer { poi ->
            onLoadPointOfInterests(poi, listOf(poi), null, null, null, null, Consumer { result ->
                if (result.placePosts.isEmpty()) PoiPostsLoader(this, null, result.posts, poi, null, Ref.ObjectRef(), null).run()
                else LoadPoiCallback(Ref.ObjectRef<MutableList<PlacePost>?>().also { it.element = result.placePosts.toMutableList() }, null, null, poi,
                        Ref.ObjectRef<Post?>().also { it.element = result.posts[0] }, null, null, Ref.ObjectRef(), null).call()
            })
        }

        // Hidden when the page is created; onPageResume shows it again only when the
        // isGpsVelocityVisible preference is set.
        gpsVelocityTextView?.visibility = View.GONE

        // This list decides which broadcasts reach broadcastReceiver. A new branch in the receiver
        // has no effect unless its action is also added here.
        registerAlwaysReceiver(broadcastReceiver,
                "close_nested_pages",
                "open_discover_page",
                "deactivate_go_global",
                "ev_location_changed",
                "remove_poi",
                "ev.NetworkStateChanged",
                "ev.ChangeMapCamera",
                "ev.FeedUploading",
                "ev.NewMessageReceived",
                "ev.MessageRequestReceived",
                "ev.ReleaseGoGlobalPoi",
                "close_journey",
                "open_journey",
                "ev.ShowGoGlobal",
                "ev.InvalidateProfileHeadshot")

        // The GoGlobal strip is set up before the first notification count request is sent.
        initGoGlobal()
        initNotificationHint()
    }

    fun onPublishPost(task: PublishTask) {
        // Runs after nested pages are popped. Markers are cleared, the filter and sub-filters are
        // emptied and the pois reload, so the map shows unfiltered pois after a publish.
        popNestedFragments {
            removeMarkers()
            homeMapLocationProvider.setFilter("", ArrayList())
            refreshPois()
        }
    }

    internal fun deactivateGoGlobal() {
        setGoGlobalActivatedState(false)
    }

    override fun onStart() {
        super.onStart()

        (activity as MainActivity).onHomePageStarted()
        // Guarded by termsRequested, so only the first onStart of this instance sends the terms
        // request. The three service calls below run on every start.
        fetchUpdatedTerms()

        ServiceRegistry.getInstance(context).accountManager.fetchNewsFeed(requireContext())
        ServiceRegistry.getInstance(context).messageManager.fetchConversations()
        ServiceRegistry.getInstance(context).scheduleService.startTaskById("polling_events")
    }

    private fun fetchUpdatedTerms() {
        if (termsRequested) return
        termsRequested = true
        AccountApi.fetchTerms().then(object : ApiCallback<List<UpdatedTerms>>() {
            override fun onCompleted(agreements: List<UpdatedTerms>) {
                // Every returned agreement except the one with id "free_boost_policy" is kept, and
                // no dialog appears when none remain. Example: ids [a, free_boost_policy] give a
                // dialog listing only a.
                val terms = ArrayList<UpdatedTerms>()
                agreements.forEach {
                    if (it.id != "free_boost_policy") {
                        terms.add(it)
                    }
                }
                if (terms.isNotEmpty()) {
                    showUpdatedTermsDialog(terms)
                }
            }
        })
    }

    private fun initNotificationHint() {
        UserApi.getNotificationHint().then(object : ApiCallback<Int>() {
            override fun onCompleted(count: Int) {
                // The count callback moves to the main thread before touching views. The
                // null-checked view references skip the update once the page's view is gone.
                runOnMainThread(Runnable {
                    notificationTextView?.text = count.toString()
                    // A count of zero or less hides the banner. invalidateProfileDot runs
                    // afterwards because it reads whether notificationTextView is shown.
                    notificationLayout?.visibility = if (count > 0) View.VISIBLE else View.GONE
                    invalidateProfileDot()
                })
            }
        })
    }

    private fun showUpdatedTermsDialog(updatedTerms: List<UpdatedTerms>) {
        // Builds the dialog text with one line per term, "- {title}". The URL list is produced in
        // the same order as the titles, and the link text is colored label_l1.
        val termsUrlColor = getColor2(R.color.label_l1)
        val textBuilder = LinkTextBuilder.create(requireContext())
        textBuilder.setUrls(Supplier<List<String>> {
            updatedTerms.map { it.getUrl(requireContext()) }
        })
        textBuilder.setText(updatedTerms.joinToString("\n") {
            "- {${it.getTitle(requireContext())}}"
        })
        textBuilder.setLinkStyle(Consumer<TextPaint> { it.color = termsUrlColor })
        val dialogDescription = textBuilder.build()

        // The dialog is built inside runWhenAdded. It cannot be cancelled, and its only button
        // records acceptance through ProfileApi.acceptTerms.
        runWhenAdded {
            val customView = LayoutInflater.from(context).inflate(R.layout.terms_updated_dialog, null)
            customView.legalTextView.text = dialogDescription
            customView.legalTextView.movementMethod = LinkMovementMethod.getInstance()
            val dialogBuilder = ConfirmDialog.ConfirmDialogBuilder(requireContext())
            dialogBuilder.setTitle(R.string.user_terms_changed)
            dialogBuilder.setContentView(customView)
            dialogBuilder.setCancelable(false)
            dialogBuilder.setPositiveButton(R.string.agree)
            dialogBuilder.setPositiveListener { ProfileApi.acceptTerms() }
            dialogBuilder.show()
        }
    }

    override fun onBackPressed(): Boolean {
        // Back is consumed while the explore panel is shown: the panel slides down, is set GONE
        // and collapses to state 0. Otherwise the base page handles back.
        val exploreView = ExploreView.instance
        if (exploreView != null && exploreView.isShown) {
            AnimationUtils2.slideDown(ExploreView.instance!!, null, null)
            ExploreView.instance?.visibility = View.GONE
            ExploreView.instance?.scrollToState(0)
            return true
        }
        return super.onBackPressed()
    }

    fun onGoGlobalItemClick(position: Int, goGlobal: GoGlobal) {
        if (getMap() == null) {
            return
        }
        val bounds = LatLngBounds.Builder()

        val viewport = goGlobal.viewport
        val geo = goGlobal.geoInfo
        // Zoom defaults to 14.5. With a viewport, zoom is the level that fits the viewport into
        // map_container, minus one, so the area shows with room around it. Example: a viewport
        // that fits at level 13 is shown at 12. The place id is saved so the next initGoGlobal
        // request centers on this place.
        var zoom = 14.5f
        UserPrefs.getInstance(requireContext()).goGlobalPlaceId = geo.place.id

        if (viewport != null) {
            // The SW and NE y values are used as latitude and the x values as longitude, matching
            // the LatLng(latitude, longitude) order.
            bounds.include(LatLng(viewport.SWy, viewport.SWx))
            bounds.include(LatLng(viewport.NEy, viewport.NEx))
            zoom = MapZoomUtils.getZoomLevel(bounds.build(), map_container.width, map_container.height).toFloat() - 1
        }

        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(geo.position, zoom)
        // The highlight, the strip scroll and the camera animation all run through runWhenAdded.
        runWhenAdded {
            setGoGlobalActivatedState(true)
            getGoGlobalView().scrollToPosition(position, true)
            getMap()?.animateCamera(cameraUpdate)
        }
    }

    fun onGoGlobalItemScrolled(position: Int, goGlobal: GoGlobal) {
        // Same camera logic as a click, but triggered by swiping the strip. It does nothing during
        // the initial-load window and does not scroll the strip itself.
        if (goGlobalInitialLoad) {
            return
        }
        Analytics.logEvent("HomeMap_GoGlobalSwipe")

        val bounds = LatLngBounds.Builder()

        val viewport = goGlobal.viewport
        val geo = goGlobal.geoInfo
        var zoom = 14.5f
        // Page in more items when reaching either end of the list
        if (position == 0) {
            // Reaching the first item asks for earlier items (false), and reaching the last item
            // asks for later ones (true). Example: with 5 items, position 0 and position 4 each
            // trigger a query; with 1 item, both queries run.
            getGoGlobalView().queryData(false)
        }
        if (position == getGoGlobalView().size - 1) {
            getGoGlobalView().queryData(true)
        }
        UserPrefs.getInstance(requireContext()).goGlobalPlaceId = geo.place.id
        if (viewport != null) {
            bounds.include(LatLng(viewport.SWy, viewport.SWx))
            bounds.include(LatLng(viewport.NEy, viewport.NEx))
            zoom = MapZoomUtils.getZoomLevel(bounds.build(), map_container.width, map_container.height).toFloat() - 1
        }

        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(geo.position, zoom)
        runWhenAdded {
            setGoGlobalActivatedState(true)
            getMap()?.animateCamera(cameraUpdate)
        }
    }

    private fun initGoGlobal() {
        // The strip is shown but kept INVISIBLE for 200 ms, then made visible. The request asks
        // for items around the saved place id with an empty page token.
        showGoGlobalView(true)

        getGoGlobalView().visibility = View.INVISIBLE
        postDelayedAction({ getGoGlobalView().visibility = View.VISIBLE }, 200L)
        GoGlobalApi.getGoGlobals(GoGlobal.ACTION_TYPE_FRONT_AND_BACK, UserPrefs.getInstance(requireContext()).goGlobalPlaceId, "").then(object : ApiCallback<Pair<ArrayList<GoGlobal>, String>>() {
            override fun onCompleted(goGlobalsResult: Pair<ArrayList<GoGlobal>, String>) {
                val goGlobals = ArrayList<GoGlobal>()
                goGlobals.addAll(goGlobalsResult.first)

                // The items are copied and applied on the UI thread; the result is dropped if the
                // page is no longer attached to an activity.
                activity?.runOnUiThread { setGoGlobalList(goGlobals, goGlobalsResult.second) }
            }
        })
    }

    override fun onMapNavigated() {
        super.onMapNavigated()
        Logger.i(TAG, "--- onMapNavigated ---")
    }

    fun setGoGlobalList(goGlobalList: List<GoGlobal>, goGlobalPageToken: String) {
        // Runs for every load, and every call schedules goGlobalInitialLoad to clear one second
        // later.
        getGoGlobalView().setItems(goGlobalList, goGlobalPageToken)
        if (goGlobalInitialLoad && goGlobalList.isNotEmpty()) {
            // The first load centers the strip: the middle index for an odd count, or the lower of
            // the two middles for an even count. Example: 5 items start at 2 and 4 items start at
            // 1. That item's place id is saved.
            val initialIndex = if (goGlobalList.size % 2 == 0) (goGlobalList.size / 2) - 1 else goGlobalList.size / 2
            getGoGlobalView().scrollToPosition(initialIndex, true)

            UserPrefs.getInstance(requireContext()).goGlobalPlaceId = goGlobalList[initialIndex].geoInfo.place.id
        }

        // Scroll events fired while the list settles must not move the map
        postDelayedAction({ setGoGlobalSwiping(false) }, 1000L)
    }

    fun setGoGlobalSwiping(value: Boolean) {
        goGlobalInitialLoad = value
    }

    internal fun setGoGlobalActivatedState(activated: Boolean) {
        // Every activation increments a persisted counter. Once the user has at least 3 sessions
        // and 2 activations, the login-terms check runs on each activation. Example: with
        // sessionCount 3, the first activation makes the count 1 (no check) and the second makes
        // it 2 (check runs). A false result is only logged.
        getGoGlobalView().setActivate(activated)
        if (activated) {
            val prefs = UserPrefs.getInstance(requireContext())
            prefs.goGlobalActivateCount = prefs.goGlobalActivateCount + 1
            if (prefs.sessionCount >= 3 && prefs.goGlobalActivateCount >= 2) {
                if (!UserUtils.checkLoginTermsOkWithAction(requireContext(), this)) {
                    Logger.d(TAG, "checkLoginTerms false")
                }
            }
        }
    }

    fun getFirstPlaceId(): String {
        return firstPlaceId
    }

    fun getPageToken(): String {
        return pageToken
    }

    fun setPageToken(pageToken: String) {
        this@HomeMapPage.pageToken = pageToken
    }

    private fun createGoGlobalView(): GoGlobalView {
        // The strip is 64 dp tall, pinned to the bottom with a 72 dp margin. The cast to
        // RelativeLayout.LayoutParams relies on the RelativeLayout parent converting the plain
        // params during addView.
        val goGloablView = GoGlobalView(requireContext())
        getContentView().addView(goGloablView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(64f)))
        val params = goGloablView.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.bottomMargin = DisplayUtils.dpToPx(72f)
        goGloablView.layoutParams = params
        goGloablView.setItemClickCallback { position, goGlobal -> onGoGlobalItemClick(position, goGlobal) }
        // Out-of-range positions are dropped. Exceptions from the handler are printed, so a bad
        // item does not crash the scroll callback.
        goGloablView.setItemScrolledCallback { position ->
            if (position < 0 || position >= goGloablView.size) {
                return@setItemScrolledCallback
            }
            try {
                onGoGlobalItemScrolled(position, goGloablView.getItem(position)!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return goGloablView
    }

    private fun initHomeMapView() {
        // Called from onMapReady after the poi cache is cleared. Markers are removed and
        // ExploreView is shown for this page. Once the map is ready, the load flag is set and the
        // avatar tutorial may appear.
        Logger.i(TAG, "--- initHomeMapView ---")
        removeMarkers()
        ExploreView.show(this)
        runOnMapReady {
            mapLoadPending = true
            toggleAvatarTutorial(true)
        }
    }

    override fun onPageShown() {
        super.onPageShown()

        // Removing first keeps at most one refresh pending. The refresh is skipped when the panel
        // is already on screen; otherwise it runs 200 ms later.
        removeCallbacksAndMessages(delayToken)
        if (ExploreView.instance?.isShown != true) {
            postDelayedWithToken({ ExploreView.instance?.refreshIfNeeded() }, delayToken, 200L)
        }
    }

    override fun onPageHidden() {
        super.onPageHidden()

        // Both tutorials are taken down when the page is hidden, so neither stays over another
        // page.
        toggleMaskTutorialView(false)
        toggleAvatarTutorial(false)
    }

    override fun onGeoInfoViewPresent() {
        super.onGeoInfoViewPresent()

        // Visibility is saved before hiding, so onGeoInfoViewDismissed restores exactly the state
        // that was there. INVISIBLE keeps the panel's layout space.
        ExploreView.instance?.let {
            savedExploreVisibility = it.visibility
            it.visibility = View.INVISIBLE
        }
    }

    override fun onGeoInfoViewDismissed() {
        super.onGeoInfoViewDismissed()

        Logger.v(TAG, "onGeoInfoViewDismiss")
        // If no place panel was presented in between, this restores the last value written by
        // getExploreCallback, or the initial GONE.
        ExploreView.instance?.visibility = savedExploreVisibility
    }

    override fun onGeoinfoViewStatePreChanged(view: GeoinfoView, state: Int) {
        Logger.v(TAG, "onGeoinfoViewStatePreChanged: $state")
    }

    override fun onPageVisible() {
        super.onPageVisible()
        // The status bar is updated each time the page becomes visible.
        updateStatusBar()
    }

    override fun createMyLocationButton(): MyLocationButton {
        // A small locate button, pinned to the bottom end with a 2 dp end margin. addView without
        // params gives it the parent's default RelativeLayout params, which the cast relies on.
        val button = MyLocationButton(requireContext())
        getContentView().addView(button)
        button.setSmallButtonSize()
        val params = button.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.ALIGN_PARENT_END)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.marginEnd = DisplayUtils.dpToPx(2f)
        button.layoutParams = params
        return button
    }

    override fun onMyLocationButtonClick(button: MyLocationButton?, mode: Int) {
        super.onMyLocationButtonClick(button, mode)
        val exploreView = ExploreView.instance
        // Mode 0 logs Click and HomeMap_LocateME; mode 1 logs Click2 and HomeMap_LocateME_Earth;
        // any other mode logs only Click2. The third argument records whether the explore panel
        // was shown.
        Analytics.trackEvent("LocateMe", if (mode == 0) "Click" else "Click2",
                if (exploreView != null && exploreView.isShown) "Discover" else "Home")
        if (mode != 0) {
            if (mode == 1) {
                Analytics.logEvent("HomeMap_LocateME_Earth")
            }
        } else {
            Analytics.logEvent("HomeMap_LocateME")
        }
    }

    internal fun toggleAvatarTutorial(shouldShow: Boolean) {
        // Shows only when the preference allows it, and marks the tutorial shown before the views
        // are built. The bubble is a tagged RelativeLayout, centered at the bottom of the content
        // view, holding an arrow, a text bubble below the arrow and a spacer. Hiding scans the
        // children for that tag and removes the match.
        val container = getContentView() as RelativeLayout
        if (shouldShow) {
            if (!UserPrefs.getInstance(requireContext()).shouldShowTutorial("AvatarTutorial")) {
                return
            }
            UserPrefs.getInstance(requireContext()).setTutorialShown("AvatarTutorial")
            val avatarTutorialLayout = RelativeLayout(context)
            // The tag is how the hide branch finds this layout again; no reference to it is kept.
            avatarTutorialLayout.tag = "AvatarTutorial"
            val rlParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            avatarTutorialLayout.layoutParams = rlParams
            container.addView(avatarTutorialLayout)

            val arrowImageView = ImageView(context)
            // Generated ids let the bubble be placed BELOW the arrow and the spacer BELOW the
            // bubble.
            arrowImageView.id = ViewCompat.generateViewId()
            val arrowParams = RelativeLayout.LayoutParams(DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(8))
            arrowParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            arrowImageView.layoutParams = arrowParams
            arrowImageView.scaleType = ImageView.ScaleType.FIT_XY
            arrowImageView.setImageResource(R.drawable.arrow_up_white)
            arrowImageView.elevation = DisplayUtils.dpToPx(7).toFloat()
            avatarTutorialLayout.addView(arrowImageView)

            val tutorialTextView = TextView(context)
            tutorialTextView.id = ViewCompat.generateViewId()
            val textViewParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            textViewParams.addRule(RelativeLayout.BELOW, arrowImageView.id)
            textViewParams.setMargins(DisplayUtils.dpToPx(16), 0, DisplayUtils.dpToPx(16), 0)
            tutorialTextView.layoutParams = textViewParams
            tutorialTextView.setBackgroundResource(R.drawable.round_corner_white_bg_20)
            tutorialTextView.setPaddingRelative(DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(16))
            tutorialTextView.setTextColor(-16777216)
            tutorialTextView.textSize = 16f
            tutorialTextView.gravity = Gravity.CENTER
            tutorialTextView.setText(R.string.first_time_unlock_avatar)
            tutorialTextView.elevation = DisplayUtils.dpToPx(7).toFloat()
            avatarTutorialLayout.addView(tutorialTextView)

            // Empty spacer below the bubble
            val spacerView = View(context)
            // The layout is aligned to the parent bottom, so this 74 dp spacer lifts the bubble 74
            // dp above the bottom edge.
            val spacerParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(74))
            spacerParams.addRule(RelativeLayout.BELOW, tutorialTextView.id)
            spacerView.layoutParams = spacerParams
            avatarTutorialLayout.addView(spacerView)

            // The fade-in runs on the whole content container, not only on the bubble.
            container.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in))
        } else {
            var tutorialLayout: View? = null
            // If several tagged children exist, the last one found is the one removed.
            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)
                val tag = child.tag
                if (tag != null && TextUtils.equals("AvatarTutorial", tag.toString())) {
                    tutorialLayout = child
                }
            }
            if (tutorialLayout != null) {
                container.removeView(tutorialLayout)
            }
        }
    }

    private fun toggleMaskTutorialView(shouldShow: Boolean) {
        // Points the mask hint at a narrow strip centered horizontally at the bottom of the root
        // view. Tapping the mask hides it again.
        if (shouldShow) {
            if (maskTutorialView == null) {
                maskTutorialView = MaskTutorialView(context)
                getContentView().addView(maskTutorialView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            maskTutorialView?.run {
                val globalVisibleRect = Rect()
                rootView.getGlobalVisibleRect(globalVisibleRect)
                // The centered strip is 1 dp wide. Example: a 1080 px root at 2 px per dp gives
                // left = 0 + 540 − 1 = 539 and right = 1080 − 540 + 1 = 541. top is assigned
                // before bottom, so it is computed from the original bottom.
                globalVisibleRect.left = globalVisibleRect.left + DisplayUtils.getScreenWidth() / 2 - DisplayUtils.dpToPx(.5f)
                globalVisibleRect.top = globalVisibleRect.bottom - DisplayUtils.dpToPx(1)
                globalVisibleRect.right = globalVisibleRect.right - DisplayUtils.getScreenWidth() / 2 + DisplayUtils.dpToPx(.5f)
                globalVisibleRect.bottom = globalVisibleRect.bottom - DisplayUtils.dpToPx(33)
                showHint(globalVisibleRect, globalVisibleRect, RelativeLayout.CENTER_HORIZONTAL, 0)
                setMaskShape(4097)
                setText(R.string.create_post_guide)
                setHintStyle(R.drawable.checkin_avatar)
                setHintCancelable(false)
                setOnClickListener {
                    toggleMaskTutorialView(false)
                }
                this.visibility = View.VISIBLE
                this.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in))
            }
        } else if (maskTutorialView?.isShown == true) {
            maskTutorialView?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        // An open journey re-applies journey mode, turns off the map's my-location layer and
        // activates its current holder; onPause deactivates that holder.
        if (JourneyVideoView.instance != null) {
            setJourneyMode(true)
            getMap()?.isMyLocationEnabled = false
            JourneyVideoView.instance?.setCurrentHolderActive(true)
        }
    }

    override fun onPause() {
        super.onPause()

        if (JourneyVideoView.instance != null) {
            JourneyVideoView.instance?.setCurrentHolderActive(false)
        }
    }

    /**
     * The lint suppression covers setting isMyLocationEnabled below, which requires a location
     * permission.
     */
    @SuppressLint("MissingPermission")
    override fun onPageResume() {
        super.onPageResume()

        Analytics.logEvent("HomeMap_Main")
        val exploreView = ExploreView.instance
        // The screen name follows the explore panel: VISIBLE gives Explore_View, GONE gives
        // HomeMapView, and INVISIBLE or no panel leaves the name unchanged.
        if (exploreView != null && exploreView.visibility == View.VISIBLE) {
            Analytics.setScreen(activity, "Explore_View")
        } else {
            val hiddenExploreView = ExploreView.instance
            if (hiddenExploreView != null && hiddenExploreView.visibility == View.GONE) {
                Analytics.setScreen(activity, "HomeMapView")
            }
        }

        val currentUser = UserConfig.getUser()
        // The account status is checked only for the signed-in user's own record, and only while
        // the verified flag is false.
        if (currentUser.isMe) {
            if (!UserPrefs.getInstance(requireContext()).isAccountVerified) {
                UserUtils.checkAccountStatus(this, currentUser.id)
            }
        }

        // The profile dot is recomputed once the user sync reports back.
        UserConfig.syncUser(Consumer { invalidateProfileDot() })

        NetworkUtils.checkConnection(context) {}

        AppRater.newInstance(requireContext()).showRatingAlertIfNeeded(this)

        if (UserPrefs.getInstance(requireContext()).isGpsVelocityVisible) {
            gpsVelocityTextView?.visibility = View.VISIBLE
        }
        // With no check-in record and zero posts, a guide at step 1 moves to step 2; other steps
        // are left as they are.
        if (!UserPrefs.getInstance(requireContext()).getBoolean("checkin_record") && UserConfig.getUserProfile().count.postCount == 0) {
            if (UserPrefs.getInstance(requireContext()).checkinGuideStep == 1) {
                UserPrefs.getInstance(requireContext()).checkinGuideStep = 2
            }
        }

        if (JourneyVideoView.instance != null) {
            setJourneyMode(true)
            getMap()?.isMyLocationEnabled = false
            // A journey marked for closing is closed on resume instead of being shown.
            if (JourneyVideoView.instance?.needToCloseJourney!!) {
                JourneyVideoView.closeJourney(this)
            }
        }

        // The chat manager is told that the main screen is active, on every page resume.
        ChatManager.getInstance().setInMainActivity(true)
    }

    fun onFilterChange(filter: String, subFilters: List<String>) {
        // The GoGlobal player is hidden before the filter is applied.
        majorVideoViewManager?.hideGoGlobalPlayer()
        Analytics.trackEvent("Discover", "Filter", if (subFilters.isNotEmpty()) "Sub" else filter)
        // A per-category event is logged only when no sub-filters are set; a filter not listed
        // here logs no category event.
        if (subFilters.isEmpty()) {
            when (filter) {
                "drinks" -> Analytics.logEvent("Explore_Filter_Drinks")
                "shopping" -> Analytics.logEvent("Explore_Filter_Shopping")
                "food" -> Analytics.logEvent("Explore_Filter_Food")
                "things_to_do" -> Analytics.logEvent("Explore_Filter_ThingstoDo")
                "following" -> Analytics.logEvent("Explore_Filter_Following")
            }
        }
        Logger.d(TAG, "[onFilterChange] map filter changed { filter=$filter, subFilters=$subFilters }")
        // A different top-level filter clears the markers and the poi cache; a change in
        // sub-filters alone keeps the cached pois. Example: food to drinks clears them, while food
        // with a new sub-filter does not. The provider gets the new filter before the refresh, so
        // the reload uses it.
        if (!TextUtils.equals(getCurrentFilter(), filter)) {
            removeMarkers()
            clearPoiCache()
        }
        homeMapLocationProvider.setFilter(filter, subFilters)
        refreshPois()
        ExploreView.instance?.refreshIfNeeded()
    }

    override fun onBubbleClicked(bubbleVideoView: BaseVideoView?, openPost: Boolean) {
        super.onBubbleClicked(bubbleVideoView, openPost)

        // Stops a profile bubble's animation and pauses any bubble. For a bubble with user geo
        // data, it then loads that user's posts starting from the bubble's post and opens them as
        // a user feed.
        val userGeo = bubbleVideoView?.userGeo
        if (bubbleVideoView is ProfileVideoView) {
            bubbleVideoView.stopAnimation()
        }
        bubbleVideoView?.pause()
        bubbleVideoView?.clearAnimation()
        // To post-detail page
        if (userGeo != null) {
            // Passing the current filter and sub-filters makes the feed match what the map shows.
            UserApi.getUserPosts((userGeo.user as User).id, userGeo.postMin.id, getCurrentFilter(), getSubFilters()).then(object : ApiCallback<List<Post>>() {
                override fun onCompleted(posts: List<Post>) {
                    FeedUtils.openUserFeed(this@HomeMapPage, posts, userGeo)
                }
            })
        }
        val userId = bubbleVideoView?.userGeo?.user?.id
        if (userId != null) {
            // openPost true logs ProfileClick and false logs ProfileCaptionClick, along with the
            // user id.
            Analytics.logEvent(if (openPost) "HomeMap_ProfileClick" else "HomeMap_ProfileCaptionClick", bundleOf("user_id" to userId))
        }
    }

    override fun playCloudAnimation() {
        // Runs only while the cloud view is still attached. When its animation finishes it removes
        // itself from its parent, so later calls do nothing.
        if (cloudImageView?.parent != null) {
            cloudImageView.setBackgroundColor(0)
            cloudImageView.setOnFinishedListener {
                // Stop animation
                cloudImageView.stopAnimation()
                cloudImageView.clearAnimation()
                // Remove from root view
                (cloudImageView.parent as ViewGroup).removeView(cloudImageView)
            }
            cloudImageView.startAnimation()
        }
    }

    fun refreshMajorVideoPois() {
        // Selects the pois again around the focused major video view, replaces displayedPois with
        // them and runs the click path for that view again. Does nothing without a manager or a
        // focused view.
        if (majorVideoViewManager != null) {
            val focusedView = majorVideoViewManager!!.primaryView
            if (focusedView != null) {
                majorVideoViewManager!!.selectPois(focusedView, Consumer { pois ->
                    Logger.d(TAG, "onMapViewClick:MajorRenderer:$pois")
                    displayedPois.clear()
                    displayedPois.addAll(pois)
                    onMajorVideoViewClick(focusedView, pois)
                })
            }
        }
    }

    override fun onLoadPointOfInterests(focusedItem: PointOfInterest, items: List<PointOfInterest>, doneCallback: Consumer<GeoInfo>?, nearbyDonecallback: Consumer<PointOfInterest>?, failedCallback: Callback?, finallyCallback: Callback?, avatarCallback: Consumer<BaseMapPage.OnLoadPointOfInterestsResult>?) {
        // nearbyDonecallback is called at once on entry and again when results arrive, in both the
        // cached and the network path.
        nearbyDonecallback?.accept(focusedItem)
        val cachedPosts: List<Post> = getCachedPosts(focusedItem.place.id)
        // Cache path: the avatar callback gets the cached posts with empty place-post and nearby
        // lists, and doneCallback and finallyCallback are not called. If the page is detached by
        // the time this runs on the main thread, only failedCallback runs.
        if (cachedPosts.isNotEmpty()) {
            val placePosts: MutableList<PlacePost> = Lists.newArrayList()
            pageToken = ""
            firstPlaceId = focusedItem.place.id
            runOnMainThread(Runnable {
                if (!isAdded) {
                    failedCallback?.call()
                    return@Runnable
                }
                avatarCallback?.accept(BaseMapPage.OnLoadPointOfInterestsResult(cachedPosts, placePosts, ArrayList()))
                nearbyDonecallback?.accept(focusedItem)
            })
            return
        }
        var newPost: Post? = null
        val placePosts: MutableList<PlacePost> = Lists.newArrayList()
        val nearbyPois: MutableList<PointOfInterest> = Lists.newArrayList()
        // Post, nearby pois and place posts are loaded in parallel; results are delivered once all three finish
        val batchTrigger = CompletionBarrier(3)
        // Completion checks newPost. A failed post request leaves it null and runs failedCallback
        // then finallyCallback; otherwise the done, avatar, nearby and finally callbacks run in
        // that order.
        batchTrigger.setOnComplete {
            runOnMainThread(Runnable {
                val loadedPost = newPost
                if (loadedPost == null) {
                    failedCallback?.call()
                    finallyCallback?.call()
                    return@Runnable
                }
                doneCallback?.accept(loadedPost.geo)
                avatarCallback?.accept(BaseMapPage.OnLoadPointOfInterestsResult(listOf(loadedPost), placePosts, nearbyPois))
                nearbyDonecallback?.accept(focusedItem)
                finallyCallback?.call()
            })
        }
        val focusedPost = focusedItem.post
        // The campaign id is sent along with the post id. For a post in a campaign, the focused
        // item's campaign object replaces the returned one.
        PostApi.getPost(focusedPost.id, focusedPost.campaign.cmp_id).then(object : ApiCallback<Post>() {
            override fun onCompleted(post: Post) {
                newPost = post
                if (post.campaign.inCampaign()) {
                    newPost!!.campaign = focusedItem.post.campaign
                }
                // Preload the video of the focused post
                ApplicationLoader.getWorkerQueue().postRunnable(Runnable {
                    // The next player is prepared with looping off and the locally downloaded
                    // video path. An IOException is printed and loading goes on.
                    val player = TalratoPlayers.getInstance().getNextPlayer()
                    try {
                        player.setLooping(false)
                        player.setDataSource(FeedUtils.getDownloadedVideoPath(requireContext(), post.postId))
                        player.prepareAsync()
                        Logger.d(TAG, "preloadNextVideo: ${player.getDataSource()}")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                })
                // Counts down once the preload is queued, not when it finishes.
                batchTrigger.countDown()
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                newPost = null
                // A post error still counts down, so the barrier can complete and report the
                // failure.
                batchTrigger.countDown()
            }

        })
        // Asks for as many nearby pois as items were passed in; the result replaces the list
        // rather than adding to it.
        loadNearbyPois(items.size) { pois ->
            nearbyPois.clear()
            nearbyPois.addAll(pois)
            batchTrigger.countDown()
        }
        // Reset and set before the request, so error reports and the cube both use this load's
        // place.
        this@HomeMapPage.pageToken = ""
        this@HomeMapPage.firstPlaceId = focusedItem.place.id
        Geo.getInfinitePostsByPoi(firstPlaceId, postId = focusedItem.post.id).then(object : ApiCallback<PlacePostList>() {
            override fun onCompleted(result: PlacePostList) {
                Logger.d(TAG, "onLoadPointOfInterests > $focusedItem")
                // An empty page is reported but still accepted, which leaves placePosts empty.
                if (result.items.isEmpty()) {
                    ApiErrorReporter.report("HomePage geo/get_infinite_posts_by_poi newPlacePosts is empty firstPlaceId:" + getFirstPlaceId() + " focusedItem.post.id:" + focusedItem.post.id)
                }

                placePosts.clear()
                placePosts.addAll(result.items)
                // Stored for the cube's later paging.
                setPageToken(result.pageToken)
                batchTrigger.countDown()
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                e.printStackTrace()
                // This error path calls the failure callbacks itself and does not count the
                // barrier down, so the joined callbacks do not run for this load.
                runOnMainThread(Runnable {
                    failedCallback?.call()
                    finallyCallback?.call()
                })
                ApiErrorReporter.report("HomePage geo/get_infinite_posts_by_poi onError e:" + e + " firstPlaceId:" + getFirstPlaceId() + " focusedItem.post.id:" + focusedItem.post.id)
            }
        })
    }

    override fun onMajorVideoViewClick(majorVideoView: MajorVideoView, items: List<PointOfInterest>) {
        super.onMajorVideoViewClick(majorVideoView, items)
        Analytics.trackEvent("HomeMapBubble", "Viewvideo")
        hideNotificationLayout()
        if (majorVideoView.isSponsored) {
            Analytics.logEvent("HomeMap_BubbleAd_Click")
        }
        Analytics.logEvent("HomeMap_Bubble", bundleOf("video_id" to majorVideoView.postMin.id))
        Analytics.setScreen(activity, "PostView_Bubble")
    }

    override fun onClosePresenter(presenter: PostCubePresenter<*, *>?, viewSource: String, data: Bundle) {
        Logger.d(TAG, "onClosePresenter [$this] $viewSource")
        // Chooses where the closing post cube animates to, by view source. Each listed source
        // returns; any other source falls through to the place panel, if one exists.
        when (viewSource) {
            "journey" -> {
                // Journey posts close back onto the page's own view.
                presenter?.closeWithView(this, view)
                return
            }
            "notif_post" -> {
                presenter?.closeWithView(this, view)
                return
            }
            "poi" -> {
                // For source "poi", an expanded place panel takes the action. Otherwise the post's
                // place id is looked up in the major markers, then the minor markers, then the
                // uploading and new custom markers. The cube shrinks into a 50 dp box at the first
                // match's screen point, or at the bottom center of the map container when nothing
                // matches.
                Logger.d(TAG, "onClosePresenter [" + HomeMapPage::class.java.name + "] " + viewSource)
                val geoinfoView = GeoinfoView.findView(this)
                if (geoinfoView != null && geoinfoView.isPanelExpanded()) {
                    restoreMap()
                    presenter?.let { geoinfoView.onPostAction(it, viewSource, data) }
                    return
                }
                val currentItem: PlacePost = if (data.containsKey("current_item")) {
                    Parcels.unwrap(data.getParcelable("current_item"))
                } else {
                    PlacePost()
                }
                val currentFeed = Parcels.unwrap<Post>(data.getParcelable("current_feed"))
                val placeId = currentFeed?.geo?.place?.id
                Logger.d(TAG, "onClosePresenter(SOURCE_POI) >>> $placeId")
                Logger.d(TAG, "onClosePresenter(SOURCE_POI) currentFeed >>> $currentFeed")
                val width = DisplayUtils.dpToPx(50f)
                val height = DisplayUtils.dpToPx(50f)

                // Major marker match: playedPois is rebuilt from displayedPois up to and including
                // the closed place, and the major videos refresh 500 ms later. Example: displayed
                // [A, B, C] with B closed gives played [A, B].
                val majorRenderer = majorClusterManager!!.getRenderer() as MajorMarkerRenderer
                for (item in majorRenderer.getItems()) {
                    Logger.d(TAG, " - onClosePresenter(major_item) $item")
                    // Place ids are compared ignoring case here; the minor and custom marker
                    // searches use exact equality.
                    if (placeId.equals(item.place.id, ignoreCase = true)) {
                        Logger.i(TAG, "onClosePresenter(SOURCE_POI) received by BaseMapPage: closing at $item")
                        val marker = majorRenderer.getMarker(item)
                        // The marker's LatLng becomes a screen point through the map projection.
                        val point = getMap()!!.projection.toScreenLocation(marker.position)
                        restoreMap()
                        presenter?.closeWithBounds(this, point.x, point.y, width, height)
                        playedPois.clear()
                        for (poi in displayedPois) {
                            playedPois.add(poi)
                            if (placeId.equals(poi.place.id, ignoreCase = true)) {
                                break
                            }
                        }
                        postDelayed2(Runnable { refreshMajorVideos() }, 500L)
                        return
                    }
                }

                val minorRenderer = minorClusterManager!!.getRenderer() as MinorMarkerRenderer
                for (item in minorRenderer.getItems()) {
                    Logger.d(TAG, " - onClosePresenter(minor_item) $item")
                    if (placeId == item.place.id) {
                        Logger.i(TAG, "onClosePresenter(SOURCE_POI) received by BaseMapPage: closing at $item")
                        val marker = minorRenderer.getMarker(item)
                        val point = getMap()!!.projection.toScreenLocation(marker.position)
                        restoreMap()
                        presenter?.closeWithBounds(this, point.x, point.y, width, height)
                        return
                    }
                }

                val customItems: MutableList<PointOfInterest> = Lists.newArrayList()
                customItems.addAll(customMarkerManager!!.uploadingMarkers.listItems())
                customItems.addAll(customMarkerManager!!.newMarkers.listItems())
                for (item in customItems) {
                    Logger.d(TAG, " - onClosePresenter(custom_item) $item")
                    if (placeId == item.place.id) {
                        Logger.i(TAG, "onClosePresenter(SOURCE_POI) received by BaseMapPage: closing at $item")
                        val marker = customMarkerManager!!.getMarker(item)
                        val point = getMap()!!.projection.toScreenLocation(marker.position)
                        restoreMap()
                        // For custom markers the point is moved up by half the box height.
                        presenter?.closeWithBounds(this, point.x, point.y - height / 2, width, height)
                        return
                    }
                }

                Logger.i(TAG, "POST_VIDEO_CLOSED: cannot find corresponding marker by BaseMapPage to dismiss.")
                restoreMap()
                if (presenter != null) {
                    // Fallback with no matching marker: bottom center of the map container.
                    presenter.closeWithBounds(this, mapContainer!!.width / 2, mapContainer!!.height, width, height)
                }
                return
            }
            "discover_recommended" -> {
                // For source "discover_recommended", the item is matched with equals against the
                // explore list, and the list scrolls to (i + 3) / 3. Example: i = 0 scrolls to 1,
                // i = 4 to 2, i = 7 to 3. After 250 ms the cube closes into that item view's rect,
                // or the page view's rect when the item view is missing. With no match it closes
                // onto the page view.
                val currentItem = Parcels.unwrap<Any>(data.getParcelable("current_item"))
                restoreMap()
                val discoverAdapter = ExploreView.instance!!.discoverAdapter!!
                val discoverItems: List<Any> = discoverAdapter.getItems(false)
                for (i in discoverItems.indices) {
                    if (currentItem == discoverItems[i]) {
                        Logger.d(TAG, "POST_VIDEO_CLOSED>> specified item @ $i found.")
                        ExploreView.instance!!.discoverList!!.scrollToPosition((i + 3) / 3)
                        postDelayedAction({
                            val rect = Rect()
                            val itemView = discoverAdapter.getViewAt(i) ?: view
                            itemView!!.getGlobalVisibleRect(rect)
                            presenter?.closeWithRect(this, rect)
                        }, 250L)
                        return
                    }
                }
                presenter?.closeWithView(this, view)
                return
            }
            "poi_user" -> {
                // For source "poi_user", the cube closes into the center of the "view_rect"
                // argument with zero size. Without that rect the presenter is not closed here.
                restoreMap()
                if (presenter != null) {
                    val arguments = presenter.arguments
                    if (arguments != null) {
                        val viewRect = arguments.getParcelable<Rect>("view_rect")
                        if (viewRect != null) {
                            presenter.closeWithBounds(this, viewRect.centerX(), viewRect.centerY(), 0, 0)
                        }
                        return
                    }
                }
                return
            }
            "notif_tag" -> {
                // For source "notif_tag", the map is restored and the cube closes onto the page
                // view.
                restoreMap()
                presenter?.closeWithView(this, view)
                return
            }
        }
        // Any source not listed above goes to the place panel, if one is attached.
        val geoinfoView = GeoinfoView.findView(this)
        if (geoinfoView != null) {
            restoreMap()
            presenter?.let { geoinfoView.onPostAction(it, viewSource, data) }
        }
    }

    override fun getMapVisibleRect(visibleRect: Rect?) {
        // The visible rect is the map container's own local visible rect.
        mapContainer!!.getLocalVisibleRect(visibleRect)
    }

    override fun getPaddedBounds(): Rect {
        // Shrinks the base bounds by 10 percent of the width on each side and 10 percent of the
        // height at top and bottom. Example: (0, 0, 1000, 2000) becomes (100, 200, 900, 1800).
        val verticalPadding = ((super.getPaddedBounds().bottom - super.getPaddedBounds().top) * 0.1).toInt()
        val horizontalPadding = ((super.getPaddedBounds().right - super.getPaddedBounds().left) * 0.1).toInt()
        return Rect(super.getPaddedBounds().left + horizontalPadding, super.getPaddedBounds().top + verticalPadding, super.getPaddedBounds().right - horizontalPadding, super.getPaddedBounds().bottom - verticalPadding)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // The poi cache is cleared on each map ready, before initHomeMapView runs. The last known
        // location then moves the camera, once.
        clearPoiCache()
        initHomeMapView()
        LocationService.getService(requireContext()).getLastLocationAsync(Consumer { location ->
            if (!locationInitialized && location != null) {
                locationInitialized = true
                moveCameraTo(LatLng(location.latitude, location.longitude))
            }
        })
    }

    override fun onTileLoaded(tilePosition: TilePosition, stillLoading: Boolean) {
        super.onTileLoaded(tilePosition, stillLoading)
    }

    override fun moveCameraTo(lng: LatLng?) {
        // Delegates to moveCamera. Used by the ev.ChangeMapCamera broadcast and by the first
        // location fix.
        moveCamera(lng)
    }

    internal fun invalidateProfileDot() {
        // While the notification count is on screen, the headshot dot stays hidden; otherwise it
        // follows the check's result. hideNotificationLayout and the hint callback run this again
        // after changing the banner.
        UserConfig.checkProfileDotVisible(requireContext()) { showRedPoint ->
            if (notificationTextView.isShown) {
                headshotRedPoint.visibility = View.GONE
            } else {
                headshotRedPoint.visibility = if (showRedPoint) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Tab visibility reuses the page-visible path, which updates the status bar.
     */
    override fun onTabVisible() = onPageVisible()

    override fun onTabReset() {
        Logger.d(TAG, "onBottomNavResetPage ExploreView.instance?.isShown ${ExploreView.instance?.isShown}")
        // The place panel is dismissed first. A shown explore panel is then collapsed instead of
        // reloading the pois.
        GeoinfoView.dismissFromLayer(this@HomeMapPage)
        if (ExploreView.instance?.isShown == true) {
            AnimationUtils2.slideDown(ExploreView.instance!!, null, null)
            ExploreView.instance?.visibility = View.GONE
            ExploreView.instance?.scrollToState(0)
        } else {
            refreshPois()
            ExploreView.instance?.refreshIfNeeded()
        }
    }

    /** ExploreView's close button: the explore panel slides away, collapsed. */
    fun closeExplore() {
        // Does nothing when no explore instance exists.
        val exploreView = ExploreView.instance ?: return
        AnimationUtils2.slideDown(exploreView, null, null)
        exploreView.visibility = View.GONE
        exploreView.scrollToState(0)
    }

    /** AppBottomNavigationView: a bottom tab was tapped; the place sheet does not stay over another tab. */
    fun onBottomTabClick() {
        GeoinfoView.dismissFromLayer(this)
    }

    override fun onMapInitialized(googleMap: GoogleMap) {
        super.onMapInitialized(googleMap)
        setMapReady(true)
    }

    override fun onMapLoaded() {
        super.onMapLoaded()
        // The loading cover fades out and is then set GONE, so setLoadingVisible(true) can bring
        // it back.
        AnimationUtils2.fadeOut(preloadingImageView, null) {
            preloadingImageView?.visibility = View.GONE
        }
        val target: LatLng = getMap()!!.cameraPosition.target
        getMapBounds()
    }

    override fun onMapPreloaded() {
    }

    /** The cover over the map while it loads (onMapLoaded fades it out). */
    fun setLoadingVisible(visible: Boolean) {
        preloadingImageView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onPageIndexChanged(currentPage: Int, lastPage: Int) {
        super.onPageIndexChanged(currentPage, lastPage)
        // Bubbles are invalidated whenever the page index changes.
        invalidateBubbles()
    }

    override fun onMapChanged(event: Int, state: Int) {
        // Any map change dismisses both tutorials before the base class handles the change.
        toggleMaskTutorialView(false)
        toggleAvatarTutorial(false)
        super.onMapChanged(event, state)
    }

    fun hideNotificationLayout() {
        // The dot is checked again because it stays hidden while the banner is shown.
        notificationLayout.visibility = View.GONE
        invalidateProfileDot()
    }

    fun closeNestedPages(callback: (() -> Unit)?) {
        // After the nested fragments pop, the page is reactivated and onPageResume runs again
        // (analytics, user sync, journey checks), then the optional callback runs.
        popNestedFragments {
            setPageActive(true)
            onPageResume()
            callback?.invoke()
        }
    }

    fun resetExploreFilter() {
        // Clears the explore panel's click filter and its category.
        ExploreView.instance?.setClickFilter(false)
        ExploreView.instance?.category = ""
    }

    fun setGoGlobalSwipingDisabled(value: Boolean) {
        // Writes the same flag as setGoGlobalSwiping; true stops swipes from moving the camera.
        goGlobalInitialLoad = value
    }

    fun showGoGlobalView(isVisible: Boolean) {
        Logger.v(TAG, "showGoGlobalView: $isVisible")
        // Either visibility creates the strip first if needed, through getGoGlobalView.
        if (isVisible) {
            getGoGlobalView().visibility = View.VISIBLE
        } else {
            getGoGlobalView().visibility = View.GONE
        }
    }

    fun showExploreView() {
        Logger.d(TAG, "showExploreView isShow: " + ExploreView.instance?.isShown + " state: " + ExploreView.instance?.state)
        // Works as a toggle: a shown panel in any state other than 0 slides down and hides. A
        // shown panel in state 0, or a hidden panel, is made visible and refreshed once the map is
        // ready. Example: shown at state 1 closes; shown at state 0 stays open and logs SwitchOn
        // again.
        if (ExploreView.instance?.isShown == true) {
            val exploreView = ExploreView.instance
            if (exploreView == null || exploreView.state != 0) {
                AnimationUtils2.slideDown(ExploreView.instance!!, null, null)
                ExploreView.instance?.scrollToState(0)
                ExploreView.instance?.visibility = View.GONE
                Analytics.setScreen(activity, "HomeMapView")
                Analytics.logEvent("Explore_SwitchOff")
                return
            }
        }
        ExploreView.instance?.visibility = View.VISIBLE
        runOnMapReady { ExploreView.instance?.refreshIfNeeded() }
        Analytics.setScreen(activity, "Explore_View")
        Analytics.logEvent("Explore_SwitchOn")
        Analytics.logEvent("Explore_Main")
    }

    override fun onCameraIdle(hashCode: Long) {
        // When the camera stops, the focused major video view plays again.
        super.onCameraIdle(hashCode)
        if (majorVideoViewManager != null) {
            if (majorVideoViewManager!!.primaryView != null) {
                majorVideoViewManager!!.primaryView?.play()
            }
        }
    }


    /**
     * Confirm-dialog listener that clears the Api terms-updated flag when clicked.
     */
    class TermsUpdateDialogListener : ConfirmDialog.ConfirmDialogListener {
        override fun onClick(dialog: ConfirmDialog) {
            Api.setTermsUpdated(false)
        }
    }

    /**
     * Callback that runs LoadPoiRunnable on the main thread. The Ref.ObjectRef holders let the
     * caller fill or replace the place-post list and the focused post before call runs.
     */
    inner class LoadPoiCallback(
        private val poiListRef: Ref.ObjectRef<MutableList<PlacePost>?>, //相關貼文
        private val onResult: Consumer<BaseMapPage.OnLoadPointOfInterestsResult>?,             //發生結果
        private val onPrepare: Callback?,            //聚合CUBE前置作業
        private val poi: PointOfInterest,
        private val focusedPostRef: Ref.ObjectRef<Post?>,       //當前焦點Post
        private val onGeoInfo: Consumer<GeoInfo>?,            //有GEO位置
        private val onEmpty: Callback?,              //資料為空
        private val presenterListRef: Ref.ObjectRef<MutableList<PlacePost>?>,  //Presenter 在當下的顯示
        private val onFocusedPost: Consumer<PointOfInterest>?
    ) : Callback {
        inner class LoadPoiRunnable : Runnable {

            inner class PoiFeedResultCallback : Callback {
                override fun call() {
                    // Reports the tapped poi as the focused item once the presenter's feed result
                    // comes back.
                    onFocusedPost?.accept(poi)
                }
            }

            inner class FeedNotFoundCallback : Callback {
                override fun call() {
                    // Shows a feed-not-found message with a single OK button.
                    val builder = DialogBuilder.create(context)
                    builder.setMessage(R.string.feed_not_found)
                    builder.addOkButton()
                    showPopup(builder)
                }
            }

            override fun run() {
                // A null list means there is no source data: SOURCE_NULL is reported and onPrepare
                // never runs.
                val resultList = poiListRef.element // list of place-posts
                if (null == resultList) {
                    onResult?.accept(OnLoadPointOfInterestsResult.SOURCE_NULL)
                    return
                }
                onPrepare?.call()

                val list = Lists.newArrayList<PlacePost>()

                // posts already known for the focused place come first
                this@HomeMapPage.getPostsForPlace(poi!!.place.id).let {
                    // Posts already held for the tapped place come first, bundled as one PlacePost
                    // under the first post's place.
                    if (!it.isEmpty()) {
                        list.add(PlacePost(it[0].geo.place, ArrayList(it)))
                    }
                }

                // no focused post and no posts for the focused place
                if (focusedPostRef.element == null && list.isEmpty()) {
                    // With no focused post and nothing held locally: GEO when a geo consumer is
                    // given, FAIL when the list is empty, and otherwise the tapped poi's post is
                    // taken out of the list.
                    if (onGeoInfo != null) {
                        onGeoInfo.accept(resultList as GeoInfo)
                        onResult?.accept(OnLoadPointOfInterestsResult.GEO)
                        return
                    }
                    if (resultList.isEmpty()) {
                        onEmpty?.call()
                        onResult?.accept(OnLoadPointOfInterestsResult.FAIL)
                        return
                    }
                    // remove focused poi
                    // 焦點post為空的狀況

                    var found = false
                    // Each removal is followed at once by break, so neither loop continues over
                    // the changed lists. A place-post left with no posts is removed too, and a
                    // list emptied this way reports SOURCE_NULL.
                    for (pp in resultList) {           // loop through the list of place-posts
                        for (p in pp.posts) {
                            if (p.id == poi.post.id) {
                                pp.posts.remove(p)
                                if (pp.posts.size == 0) resultList.remove(pp)
                                found = true
                                break
                            }
                        }
                        if (found) {
                            if (resultList.size == 0) {
                                onResult?.accept(OnLoadPointOfInterestsResult.SOURCE_NULL)
                                return
                            }
                            break
                        }
                    }
                }
                list.addAll(resultList)
                // An empty list after merging calls onEmpty and reports FAIL.
                if (list.isEmpty()) {
                    onEmpty?.call()
                    onResult?.accept(OnLoadPointOfInterestsResult.FAIL)
                    return
                }

                // 焦點post參與campaign，需排第一
                focusedPostRef.element?.let { cmpPost ->
                    if (cmpPost.campaign.inCampaign()) {
                        // A campaign focused post goes first. The place-post with the same place
                        // id is cut down to just that post and moved to the front; if none exists,
                        // a new one is created for the tapped place. Example: [P1(a, b), P2(c)]
                        // with the campaign post in P2's place gives [P2(cmp), P1(a, b)].
                        var found: PlacePost? = null
                        for (pp in list) {           // loop through the list of place-posts
                            if (pp.placeInfo.id == cmpPost.geo.place.id) {
                                found = pp
                                break
                            }
                        }
                        val foundPost = found
                        if (foundPost != null) {
                            foundPost.posts.clear()
                            foundPost.posts.add(cmpPost)
                            list.remove(foundPost)
                            list.add(0, foundPost)
                        } else {
                            list.add(0, PlacePost(poi.place, arrayListOf(cmpPost)))
                        }
                    }
                }

                // Every post gets entry 3; posts with an active campaign status also get the page
                // index as their placement.
                val entry = 3
                for (pp in list) {
                    for (p in pp.posts) {
                        p.entry = entry
                        if (p.cmpStatus == Campaign.STATUS_ACTIVE) {
                            p.placement = pageIndex.toString()
                        }
                    }
                }

                Logger.log("[onLoadPointOfInterests] focusedItem.post -> " + poi.post)
                // POST is reported before the cube opens.
                onResult?.accept(OnLoadPointOfInterestsResult.POST)

                // list[0] is the cube's starting place, and pageToken continues its paging. The
                // "poi" view source makes onClosePresenter use the marker lookup when the cube
                // closes.
                PostCubePresenters.openWithPlacesOnHomeMapNew(
                    this@HomeMapPage, list, list[0], emptyList(), pageIndex.toString(), pageToken
                ).apply {
                    requireArguments().putString("view_source", "poi")
                    FeedUtils.openPresenter(
                        this@HomeMapPage,
                        this,
                        null,
                        onPrepare,
                        PoiFeedResultCallback(),
                        FeedNotFoundCallback()
                    )
                }
            }
        }

        override fun call() {
            // Always posted through runOnMainThread, so the list work and the cube opening run
            // there.
            runOnMainThread(LoadPoiRunnable())
        }
    }

    /**
     * Each get returns a new list holding one foreground span of the given color.
     */
    internal class ForegroundSpanSupplier<T>(private val color: Int) : Supplier<List<CharacterStyle>> {
        override fun get(): List<CharacterStyle> {
            return listOf(ForegroundColorSpan(color))
        }
    }

    /**
     * Raises the explore panel above its siblings, then sets it to state 1.
     */
    internal object ShowExploreViewAction : () -> Unit {
        override fun invoke() {
            ExploreView.instance?.let {
                it.bringToFront()
            }
            ExploreView.instance?.setState(1)
        }
    }

    /** Keeps the explore view's visibility as the page last saw it (restored after a place panel). */
    fun getExploreCallback(): ExploreView.OnVisibilityListener = ExploreView.OnVisibilityListener { visible ->
        savedExploreVisibility = if (visible) View.VISIBLE else View.GONE
    }
}
