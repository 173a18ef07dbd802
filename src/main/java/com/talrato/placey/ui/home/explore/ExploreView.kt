/*
 * Shows a panel of place posts for the map's current visible area and keeps it in step with the
 * map. A single view is created through the companion object. Opening the panel calls
 * refreshIfNeeded. When the bounds have changed, it clears the rows, increments exploreGeneration
 * and clears discoverPageToken, then queries places and hashtags; getExplore parses each answer
 * and adds rows of up to three place posts. Scrolling to the bottom fetches the next page with the
 * stored token. An idle scroll picks a row to preview and can zoom the map out to cover the
 * visible places. A click opens the post page and installs a loader that keeps paging through
 * getExplore, with the generation counter keeping old answers out of the rows.
 */
package com.talrato.placey.ui.home.explore

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.function.Callback
import com.talrato.app.base.ClickLock
import com.talrato.app.log.Logger
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.map.geo.MapGeoUtils
import com.talrato.placey.map.util.MapZoomUtils
import com.talrato.placey.model.Viewport
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.PlacePost
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.ui.home.explore.adapter.ExploreAdapter
import com.talrato.placey.ui.home.explore.vh.DiscoverViewHolder
import com.talrato.placey.ui.home.explore.vh.DiscoverViewItem
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.ApiErrorReporter
import com.talrato.sdk.api.Geo
import com.talrato.sdk.api.Hashtag
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import me.grantland.widget.AutofitTextView

/**
 * Holds the explore list, its header and the preview and paging state; homeMapPage is taken from
 * parentFragment in init and is null when that fragment is not a HomeMapPage, which makes most
 * loading methods return early.
 */
@SuppressLint("ViewConstructor")
class ExploreView(val fragment: HomeMapPage) : ExploreBaseView(fragment) {

    /**
     * Keeps at most one ExploreView reachable through instance; hide and show are the only places
     * that change it.
     */
    companion object {
        /**
         * Set by show to the view it creates and cleared to null by every call to hide, whether or
         * not a view was shown.
         */
        var instance: ExploreView? = null

        /**
         * Returns true only when a shown instance was hidden; in both branches instance ends up
         * null.
         */
        fun hide(): Boolean {
            return if (instance?.isShown == true) {
                instance?.hide()
                instance = null
                true
            } else {
                instance = null
                false
            }
        }

        /**
         * Nothing happens until the map reports it is loaded; because hide always clears instance,
         * each call builds a new ExploreView before showing it.
         */
        fun show(fragment: HomeMapPage) {
            if (!fragment.isMapLoaded()) return

            Analytics.trackScreen("Nearby_Grid")

            hide() // hide existing view, if any

            if (instance == null) instance =
                ExploreView(
                    fragment
                )

            instance?.show()
        }
    }

    var titleTextView: TextView? = null
    var subTitleTextView: TextView? = null

    var discoverList: AppRecyclerView? = null
    var noResultsView: View? = null
    var closeView: RelativeLayout? = null
    var discoverAdapter: ExploreAdapter? = null
    /**
     * Written by getHashtagByViewport with the map bounds used for the last refresh;
     * refreshIfNeeded skips work while the map still reports the same bounds.
     */
    var visibleBounds: LatLngBounds? = null // base line to refresh explore view

    /**
     * Row holder whose focus was released by showPreview; paired with previewPosition, and both
     * are cleared together by dismissPreview and by notifyViewStateChanged.
     */
    private var previewHolder: DiscoverViewHolder? = null
    var homeMapPage: HomeMapPage? = null
    private var loadingAdapter: AppRecyclerView.LoadingWaveAdapter<*>? = null

    /**
     * Highest index in the flattened place post list that has been used to widen the map; only
     * larger indexes move the camera, and it returns to 0 on close and refresh.
     */
    private var mapLevel = 0
    private var userPostList: List<UserPosts>? = null

    /**
     * Last scroll direction reported to the bottom navigation, so its background is only animated
     * when the direction flips.
     */
    private var scrollDown: Boolean = false

    private var onVisibilityListener: OnVisibilityListener? = null

    init {
        homeMapPage = parentFragment as? HomeMapPage
    }

    /**
     * Returned as the collapsed height, so the collapsed panel matches the action bar.
     */
    var mActionBarHeight: Int = DisplayUtils.getActionBarHeight()

    /**
     * Re-sends the current state so the base view can lay out again with the new height; any state
     * other than 1 is re-sent as 0.
     */
    fun setActionBarHeight(height: Int) {
        mActionBarHeight = height
        if (state == 1) notifyViewStateChanged(
            1
        ) else notifyViewStateChanged(0)
    }

    override fun getLayoutResource(): Int {
        return super.getLayoutResource()
    }

    /**
     * Builds the header with title, subtitle and close control; tapping either the close view or
     * anywhere on the title layout runs the same close block.
     */
    override fun createTopContentView(c: Context): View {
        val contentView = RelativeLayout(c)
        contentView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val titleLayout =
            View.inflate(c, R.layout.discover_title_view, null)
        titleLayout.id = ViewCompat.generateViewId()
        titleLayout.setPadding(DisplayUtils.dpToPx(4), 0, DisplayUtils.dpToPx(4), 0)
        titleLayout.background = null

        titleTextView = titleLayout.findViewById(R.id.title)
        subTitleTextView = titleLayout.findViewById(R.id.subTitle)
        closeView = titleLayout.findViewById(R.id.closeView)

        titleTextView!!.text = titleLayout.resources.getString(R.string.map_explore_nearby)

        // Closes the panel through the map page, then clears the list's loading state, scrolls to
        // the top and zeroes mapLevel so map widening starts over the next time the panel opens.
        val closeViewBlock: () -> Unit = {
            homeMapPage?.closeExplore()

            RecyclerViewKit.resetLoadingState(discoverList!!)

            discoverList?.scrollToPosition(0)
            mapLevel = 0
        }

        closeView?.setOnClickListener { closeViewBlock() }
        titleLayout.setOnClickListener { closeViewBlock() }
        // The header is fixed at 64dp tall regardless of its contents.
        contentView.addView(titleLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(64)))
        return contentView
    }

    override fun getCollapsedHeight(): Int {
        return mActionBarHeight
    }

    /**
     * Builds the scrolling list: the explore adapter is wrapped in LoadingAdapter so a loading
     * footer follows the rows, and the scroll, click and state listeners are attached here.
     */
    override fun createContentView(c: Context): View {
        val contentView = RelativeLayout(c)
        contentView.id = R.id.contentLayout  // showNoResultsView adds its view here
        contentView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Starts empty; rows arrive only through addToDiscoverDataList.
        discoverAdapter = ExploreAdapter(homeMapPage, ArrayList())
        discoverList =
            AppRecyclerView(c)
        discoverList!!.id = ViewCompat.generateViewId()
        contentView.addView(discoverList, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        discoverList!!.layoutManager = AppLinearLayoutManager(discoverList!!.context)
        // Move animations are replaced for loading footers only; every other holder animates
        // normally.
        discoverList!!.itemAnimator = object : DefaultItemAnimator() {

            override fun animateMove(
                holder: RecyclerView.ViewHolder,
                fromX: Int,
                fromY: Int,
                toX: Int,
                toY: Int
            ): Boolean {
                // loading footers are hidden instead of animated
                if (holder is AppRecyclerView.LoadingWaveAdapter.WaveViewHolder) {
                    holder.itemView.visibility = View.GONE
                    holder.itemView.layoutParams.width = 0
                    holder.itemView.layoutParams.height = 0

                    // Returning false tells the animator that no move animation was scheduled for
                    // this holder.
                    return false
                }
                return super.animateMove(holder, fromX, fromY, toX, toY)
            }
        }
        discoverList!!.isNestedScrollingEnabled = false
        // extra bottom padding; items can still draw into it
        discoverList!!.setPadding(0, 0, 0, DisplayUtils.dpToPx(80))
        discoverList!!.clipToPadding = false

        // Wraps discoverAdapter so the footer count and loading layout come from LoadingAdapter;
        // showNoResultsView and refreshIfNeeded stop and resume this wrapper.
        loadingAdapter =
            LoadingAdapter(
                c, discoverAdapter!!
            )
        discoverList!!.adapter = loadingAdapter
        setVerticalRecyclerView(discoverList!!)
        setListener()

        // State 1 is the open panel and 0 the collapsed one; work runs only on a real change of
        // state, so repeated reports of the same state do not trigger another refresh.
        instance?.onViewStateChangeListener = { _, previous, new ->
            when (new) {
                1 -> {
                    Analytics.trackEvent(
                        "Discover",
                        "SwipeUp"
                    )
                    if (previous != new) {
                        // 打开Discover時需要取當前視窗範圍的Plcae資訊, 所以discoverAdapter發出查詢指令.
                        refreshIfNeeded()
                        if (AppConfig.getInstance(c).isDebugEnabled) {
                            MainActivity.setAdsPost(null)
                            MainActivity.debugIconLeft?.visibility =
                                View.VISIBLE
                            MainActivity.debugInfoText?.visibility =
                                View.VISIBLE
                            MainActivity.debugText?.visibility =
                                View.VISIBLE
                            MainActivity.debugIconRight?.visibility =
                                View.VISIBLE
                            MainActivity.debugLabel?.visibility =
                                View.VISIBLE
                        }
                    }
                }
                // Collapsing clears the debug ads post, but only when debug mode is enabled.
                0 -> {
                    if (previous != new) {
                        if (AppConfig.getInstance(c).isDebugEnabled) MainActivity.setAdsPost(
                            null
                        )
                    }
                }
            }
        }

        return contentView
    }

    /**
     * Registers three things: a direction listener for the bottom navigation, a bottom-reached and
     * idle listener for paging, preview and map zoom, and the item click handler.
     */
    private fun setListener() {
        discoverList?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // toggle the bottom navigation background once the scroll direction changes
                if (scrollDown && dy < DisplayUtils.dpToPx(-1) || !scrollDown && dy > DisplayUtils.dpToPx(
                        1
                    )
                ) {
                    // Reached only when a scroll moves more than 1dp against the current
                    // direction; at a density of 3, a dy of -2 px while scrolling down is ignored,
                    // while -4 px sets scrollDown to false and animates the bar background on.
                    scrollDown = dy > 0
                    if (activity is MainActivity) {
                        (activity as MainActivity).bottomNavigationView
                            ?.animateBackground(!scrollDown)
                    }
                }
            }
        })

        val onScrollToBottomListener = object : RecyclerViewKit.OnScrollToBottomListener {
            // An empty token means no next page is known, either because no answer has arrived yet
            // after a refresh or because the server sent none, so nothing is requested.
            override fun onReachBottom() {
                Logger.log(
                    ExploreBaseView.TAG,
                    "OnScrollToBottomListener onBottomTouch discoverPageToken: " + discoverPageToken
                )

                if (!TextUtils.isEmpty(discoverPageToken)) {
                    Logger.log(ExploreBaseView.TAG, "refresh onBottomTouch query()")
                    queryDiscover(false)
                }
            }
        }

        // When scrolling stops, the preview row is chosen first and then the map may be widened;
        // when a drag begins, the current preview is dropped.
        RecyclerViewKit.addScrollToBottomListener(
            discoverList!!,
            onScrollToBottomListener
        ) { _, newState: Int ->
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                Logger.log(ExploreBaseView.TAG, "ExploreView onScrollToBottomListener SCROLL_STATE_IDLE")

                showPreview()

                // discoverList here shadows the RecyclerView field and holds the flattened place
                // posts used to turn the last visible item into an index.
                if (discoverAdapter!!.itemCount > 0) {
                    val discoverList =
                        discoverAdapter!!.getPlacePosts(true) as MutableList<PlacePost>
                    // discoverAdapter中顯示首個PlacePost(recyclerView)
                    val firstVisibleItem = getFirstVisiablePlacePost()
                    //discoverAdapter中顯示最後個PlacePost(recyclerView)
                    val lastVisibleItem = getLastVisiablePlacePost()

                    // With no usable first or last place post, the map is left alone.
                    if (firstVisibleItem == null || lastVisibleItem == null) return@addScrollToBottomListener
                    // Index of the last visible place post in the flattened list; for example, if
                    // the fifth row is the last one visible, this is about 12 to 14.
                    val previousLevel = discoverList.indexOf(lastVisibleItem)
                    Logger.log(
                        ExploreBaseView.TAG,
                        "ExploreView onScrollToBottomListener firstVisibleItem " + firstVisibleItem.placeInfo.name + " " + firstVisibleItem.placeInfo.x + " " + firstVisibleItem.placeInfo.y
                    )
                    Logger.log(
                        ExploreBaseView.TAG,
                        "ExploreView onScrollToBottomListener lastVisibleItem " + lastVisibleItem.placeInfo.name + " " + lastVisibleItem.placeInfo.x + " " + lastVisibleItem.placeInfo.y
                    )
                    // Only scrolling further down than before widens the map; with mapLevel at 7,
                    // scrolling back so the last visible index is 4 leaves the camera unchanged.
                    if (previousLevel > mapLevel && homeMapPage != null) {
                        // update map level
                        Logger.log(
                            ExploreBaseView.TAG,
                            "ExploreView onScrollToBottomListener update map level $previousLevel $previousLevel"
                        )
                        mapLevel = previousLevel
                        // Coordinates arrive as strings; any that fail to parse stay 0.0. x is
                        // used as longitude and y as latitude when the LatLngs are built.
                        var x2 = 0.0
                        var y2 = 0.0
                        try {
                            x2 = firstVisibleItem.placeInfo.x.toDouble()
                        } catch (e: NumberFormatException) {
                        }
                        var y1 = 0.0
                        try {
                            y1 = firstVisibleItem.placeInfo.y.toDouble()
                        } catch (e: NumberFormatException) {
                        }
                        var x1 = 0.0
                        try {
                            x1 = lastVisibleItem.placeInfo.x.toDouble()
                        } catch (e: NumberFormatException) {
                        }
                        try {
                            y2 = lastVisibleItem.placeInfo.y.toDouble()
                        } catch (e: NumberFormatException) {
                        }
                        // Mirrors the last item's point across the first item's point so the
                        // bounds are centred on the first item; with first x 121.5 and last x
                        // 121.6, boundX is 121.4 and the bounds span 121.4 to 121.6.
                        val boundX = x2 - (x1 - x2)
                        val boundY = y1 - (y2 - y1)
                        val boundsBuilder = LatLngBounds.Builder()
                        Logger.log(
                            ExploreBaseView.TAG,
                            "ExploreView onScrollToBottomListener boundY $boundY boundX $boundX"
                        )
                        boundsBuilder.include(LatLng(boundY, boundX))
                        boundsBuilder.include(LatLng(y2, x1))
                        val bounds = boundsBuilder.build()
                        // The map container's pixel size is what the fitting zoom is computed
                        // against.
                        val mapContainer: FrameLayout =
                            homeMapPage!!.view!!.findViewById(R.id.map_container)
                        val cameraPosition = homeMapPage!!.getMap()!!.cameraPosition
                        // Zoom that fits the bounds into the container, reduced by one level so
                        // the view is one step wider than a tight fit.
                        val newZoom = MapZoomUtils.getZoomLevel(
                            bounds,
                            mapContainer.width,
                            mapContainer.height
                        )
                            .toFloat() - 1
                        // Current camera zoom passed through MapGeoUtils.roundTo; the camera only
                        // moves when the new zoom is below this value.
                        val minRequireZoom =
                            MapGeoUtils.roundTo(cameraPosition.zoom.toDouble(), 1)
                        Logger.log(
                            ExploreBaseView.TAG,
                            "ExploreView onScrollToBottomListener boundX: $x2 boundY: $y1 boundX: $x1 boundY: $y2"
                        )
                        Logger.log(
                            ExploreBaseView.TAG,
                            "ExploreView onScrollToBottomListener current level: " + homeMapPage!!.zoom + " new level: " + newZoom + " max level: " + homeMapPage!!.getMap()!!.maxZoomLevel + " min level: " + homeMapPage!!.getMap()!!.minZoomLevel
                        )
                        // The camera only ever zooms out here: with the current zoom at 14.0 and a
                        // fitting zoom of 14, newZoom is 13 and the camera moves; a fitting zoom
                        // of 16 gives 15 and nothing happens.
                        if (newZoom >= minRequireZoom) return@addScrollToBottomListener
                        // A zoom below what the map allows is rejected instead of being clamped.
                        if (newZoom < homeMapPage!!.getMap()!!.minZoomLevel) return@addScrollToBottomListener
                        // Bounds with 0 padding; the move is posted through postAction rather than
                        // made inside the scroll callback.
                        val update = CameraUpdateFactory.newLatLngBounds(bounds, 0)
                        postAction { homeMapPage!!.moveCamera(update) }
                    }
                }
            } else if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                // 當是scroll dragging時, 先將focus的item reset
                dismissPreview()
            }
        }

        // Clicks go through ClickLock.tryLock with a 1000 argument, and only DiscoverViewItem
        // views are handled; large items and others log different events.
        discoverAdapter!!.setOnItemClickListener(View.OnClickListener { v: View? ->
            ClickLock.tryLock(null, 1000, object : Callback {
                override fun call() {
                    if (v is DiscoverViewItem) {
                        val view = v
                        if (view.isLarge) {
                            Analytics.logEvent("Discover_CollectionClick")
                        } else {
                            Analytics.logEvent("Explore_VideoClick")
                        }

                        val sponsoredText =
                            view.badgeView
                        // A visible badge marks the item as an ad; an empty category logs the main
                        // ad event and any other category logs the filter ad event.
                        if (sponsoredText.visibility == View.VISIBLE) {
                            if (category == "") {
                                Analytics.logEvent("Explore_Ad_Click")
                            } else {
                                Analytics.logEvent("Explore_FilterAd_Click")
                            }
                        }
                        onDiscoverItemClick(view)
                    }
                }
            })
        })
    }

    /**
     * Forwards visibility changes to the listener as a boolean that is true only for VISIBLE.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (onVisibilityListener != null) {
            onVisibilityListener!!.onVisibilityChanged(visibility == View.VISIBLE)
        }
    }

    fun setOnVisibilityListener(listener: OnVisibilityListener?) {
        onVisibilityListener = listener
    }

    fun interface OnVisibilityListener {
        fun onVisibilityChanged(visible: Boolean)
    }

    /**
     * Only compared with "" by the click handler to choose the ad event name; an empty value is
     * read as no filter.
     */
    var category: String = ""

    /**
     * Paging cursor for getInfinitePlaces; "" asks for the first page. It is cleared by
     * refreshIfNeeded and replaced from each answer whose generation is still current.
     */
    var discoverPageToken: String = ""
    /**
     * Incremented by each refresh; every request captures the value at send time, and answers
     * whose captured value no longer matches neither add rows nor move the token.
     */
    private var exploreGeneration = 0
    private var adsPosts: List<AdsPost> =
        emptyList()

    /**
     * -1 means no preview row is focused; dismissPreview returns at once in that state.
     */
    private var previewPosition = -1

    private fun hideNoResultsView() {
        if (noResultsView != null) {
            noResultsView!!.visibility = View.GONE
        }
    }

    /**
     * A null or empty subtitle hides the subtitle view instead of showing blank text.
     */
    private fun setSubTitle(subtitle: String?) {
        if (subTitleTextView == null) return

        if (subtitle == null || subtitle.length == 0) {
            subTitleTextView!!.visibility = View.GONE
        } else {
            subTitleTextView!!.visibility = View.VISIBLE
            subTitleTextView!!.text = subtitle
        }
    }

    fun setClickFilter(clickFilter: Boolean) {
    }

    /**
     * Label used for filters; inflating with this as the root attaches the layout to the label and
     * returns the label itself, so filterLabel is found inside it.
     */
    class FilterLabelView(context: Context?) : LinearLayout(context) {

        var textView: AutofitTextView? = null

        init {
            textView = inflate(context, R.layout.discover_filter_item, this)
                .findViewById<View?>(R.id.filterLabel) as AutofitTextView
        }

        fun setText(res: Int) {
            textView!!.setText(res)
        }

        fun setText(text: String) {
            textView!!.text = text
        }
    }

    /**
     * Packs results into rows of three in order; 7 posts give rows (0,1,2), (3,4,5) and
     * (6,null,null). Each post's placement is set to "16", and an empty list adds nothing.
     */
    private fun addToDiscoverDataList(list: List<PlacePost>) {
        Logger.log(ExploreBaseView.TAG, "addToDiscoverDataList exploreList:" + list.size)
        if (list.isEmpty()) return
        // 加入查詢結果並更新畫面
        val discoverList = discoverAdapter!!.items
        val posstListSize = list.size
        for (i in 0 until posstListSize step 3) {
            val firstPlacePost: PlacePost? = list.getOrNull(i)
            val secondPlacePost: PlacePost? = list.getOrNull(i + 1)
            val thirdPlacePost: PlacePost? = list.getOrNull(i + 2)

            firstPlacePost?.posts?.forEach {
                it.placement = "16"
            }
            secondPlacePost?.posts?.forEach {
                it.placement = "16"
            }
            thirdPlacePost?.posts?.forEach {
                it.placement = "16"
            }

            discoverAdapter!!.appendItem(
                ExploreData(
                    0x02,
                    firstPlacePost,
                    secondPlacePost,
                    thirdPlacePost
                )
            )
        }
    }

    /**
     * Queries places for the map's current visible bounds, not for the bounds argument, which is
     * only used for the address lookup and must be non-null at that point. The answer passes
     * through two then stages: the first parses it, the second updates rows and the title.
     */
    private fun getExplore(
        bounds: LatLngBounds?,
        pageToken: String,
        progress: Boolean = false,
        callback: (List<PlacePost>) -> Unit = {}
    ) {
        if (homeMapPage == null) return

        val viewport = homeMapPage!!.getVisibleBounds() ?: return
        // Captures the refresh generation at send time so later stages can tell whether a refresh
        // has happened since.
        val generation = exploreGeneration

        Geo.getInfinitePlaces(
            viewport.center,
            Viewport(viewport.northeast.latitude, viewport.northeast.longitude, viewport.southwest.latitude, viewport.southwest.longitude),
            pageToken,
            progress
        ).then(object : ApiCallback<String>() {
            // Parses the raw JSON into PlacePostList with Gson, shows the user_browse_data text in
            // the debug text while the panel is shown, sets placement "16" on every post, and
            // hands the list on to the next stage.
            override fun onCompleted(src: String) {
                val placePostList: PlacePostList =
                    Gson().fromJson(src, object : TypeToken<PlacePostList>() {}.type)
                if (instance?.isShown == true) {
                    MainActivity.debugText?.text =
                        "from get_infinite_place_by_gps\n" + placePostList.user_browse_data
                }
                val exploreList = placePostList.place_post_list
                for (placePost in exploreList) {
                    placePost.posts.forEach {
                        it.placement = "16"
                    }
                }
                // The token is changed only when no refresh has happened since the request, so an
                // old answer cannot replace the cursor of a newer area.
                postAction {
                    if (generation == exploreGeneration) discoverPageToken = placePostList.page_token
                }
                complete(exploreList)
            }
        }).then(object : ApiCallback<List<PlacePost>>() {
            override fun onCompleted(exploreList: List<PlacePost>) {
                postAction {
                    // An answer for the area before a refresh adds no rows; only a post page
                    // waiting on it gets it.
                    if (generation != exploreGeneration) {
                        callback(exploreList)
                        return@postAction
                    }
                    enableSwipe = true
                    // An empty request token means this was the first page for the area, so the
                    // list goes back to its top.
                    val isReload = pageToken.isEmpty()

                    // 查無結果, 回報
                    if (exploreList.isEmpty()) {
                        ApiErrorReporter.report("ExploreView geo/getInfinitePlaceByPlace getExplore is empty gps:" + viewport.center + " viewport:" + viewport.toString())
                    }

                    addToDiscoverDataList(exploreList)
                    callback(exploreList)
                    Logger.log(
                        ExploreBaseView.TAG,
                        "getExplore getInfinitePlaceByPlace isReload: $isReload"
                    )
                    Logger.log(ExploreBaseView.TAG, "getExplore scrollToPosition(0)")

                    if (isReload) {
                        discoverList!!.scrollToPosition(0)
                    }
                    // The no-results view depends on all place posts now in the adapter, not on
                    // this page alone, so an empty later page keeps the existing rows on screen.
                    if (discoverAdapter!!.getPlacePosts(true).size == 0) {
                        showNoResultsView()
                    } else {
                        hideNoResultsView()
                    }
                    enableSwipe = true
                    RecyclerViewKit.setLoading(discoverList!!, false)
                }

                // Looks up at most one address for the centre of bounds; unlike the row updates
                // above, this runs and updates the title whatever the generation is.
                val service = LocationService.getService(context)
                val addressResult =
                    service.getAddresses(
                        bounds!!.center.latitude,
                        bounds.center.longitude, 1
                    )
                val address = addressResult.firstOrNull()

                postAction {
                    //  更新Title
                    if (address != null && (address.subAdminArea != null || address.adminArea != null)) {
                        // The sub-admin area is preferred and the admin area is the fallback; the
                        // map page is only touched while it is added.
                        val subAdminArea = address.subAdminArea ?: address.adminArea

                        if (homeMapPage?.isAdded == true) {
                            homeMapPage?.setAreaText(subAdminArea)
                            homeMapPage?.setCountryText(address.countryName)
                            homeMapPage?.setCountryVisible(true)

                        }
                    } else if (homeMapPage?.isAdded == true) {
                        // Without a usable address, the area text returns to the nearby label and
                        // the country is hidden.
                        homeMapPage?.setAreaTextRes(R.string.map_explore_nearby)
                        homeMapPage?.setCountryText("")
                        homeMapPage?.setCountryVisible(false)
                    }
                }
            }

            // Reports the failure. Loading stops only for the current generation, but the callback
            // always receives an empty list so a post page waiting for more posts is not left
            // hanging.
            override fun onError(e: ResponseException) {
                super.onError(e)
                e.printStackTrace()
                // 無法找到資料, 回報
                ApiErrorReporter.report("ExploreView geo/getInfinitePlaceByPlace onError e:" + e + " gps:" + viewport.center + " viewport:" + viewport.toString())
                postAction {
                    if (generation == exploreGeneration) RecyclerViewKit.setLoading(discoverList!!, false)
                    callback(emptyList())
                }
            }
        })
    }

    /**
     * Picks one place post from the row at index. A row counts as on screen when its top is not
     * above the screen and at least a third of its height is visible, otherwise the previous row
     * is used. The third slot is preferred, then the second, skipping campaign posts, then the
     * first; non-row holders step back one index, down to null at 0.
     */
    private fun findVisiblePlacePost(index: Int): PlacePost? {
        val viewHolder = discoverList!!.findViewHolderForAdapterPosition(index)

        return when (viewHolder) {
            null -> null
            is DiscoverViewHolder -> {
                val r = Rect()
                viewHolder.itemView.getGlobalVisibleRect(r)
                val area = viewHolder.itemView.height / 3
                // With a 300 px row, area is 100; a visible rect from 1800 to 1920 is on screen
                // because 1900 ≤ 1920.
                val isOnScreen = (r.top >= 0 && r.top + area <= r.bottom)

                Logger.log(
                    ExploreBaseView.TAG,
                    "getLastVisiablePlacePost isOnScreen: $isOnScreen lastPosition: $index"
                )
                val selected = if (isOnScreen) discoverAdapter!!.getExploreData(index) else discoverAdapter!!.getExploreData(
                    index - 1
                )
                // campaign posts are skipped in favour of a neighbouring place post
                val isCampaignPost = { data: Any ->
                    data is PlacePost && data.posts[0].campaign.inCampaign()
                }
                val data = selected.third

                if (data != null && !isCampaignPost(data)) data as PlacePost
                else {
                    val data1 = selected.second

                    if (data1 != null && !isCampaignPost(data1)) data1 as PlacePost
                    else selected.first as PlacePost
                }
            }
            else -> {
                if (index - 1 >= 0) findVisiblePlacePost(index - 1) else null
            }
        }
    }

    /**
     * Walks down from the first visible position plus offset, one recursive step at a time, until
     * it finds a lead or trailing row with at least 300dp visible from its top. It stops without a
     * change past the last visible position or when no holder exists at the target.
     */
    fun showPreview(offset: Int = 0) {
        val layoutManager =
            discoverList!!.layoutManager as LinearLayoutManager

        val count = layoutManager.itemCount
        val startPosition = layoutManager.findFirstVisibleItemPosition()
        val lastPosition = layoutManager.findLastVisibleItemPosition()

        val target = startPosition + offset

        Logger.log(ExploreBaseView.TAG, "showPreview offset -> $offset")

        // safe check
        if (target >= count) return
        if (target > lastPosition) return

        val targetHolder = discoverList!!.findViewHolderForAdapterPosition(target)
        if (targetHolder != null) {
            // 如果該item是lead or footer,就specific
            if (targetHolder is DiscoverViewHolder.LeadSelectHolder || targetHolder is DiscoverViewHolder.TrailingSelectHolder) {
                val r = Rect()
                targetHolder.itemView.getGlobalVisibleRect(r)
                val area = DisplayUtils.dpToPx(300)

                val isOnScreen = (r.top >= 0 && r.top + area <= r.bottom)
                if (isOnScreen) {

                    // When the focus moves, the old holder gets applyFocusedPosition(1) and the
                    // new one releaseFocusedItem; choosing the same holder again changes nothing.
                    if (targetHolder != previewHolder) {
                        previewHolder?.applyFocusedPosition(1)
                        previewHolder = (targetHolder as DiscoverViewHolder)
                        previewHolder?.releaseFocusedItem()
                        previewPosition = target
                    }

                } else {
                    showPreview(offset + 1)
                }
            } else {
                showPreview(offset + 1)
            }

        }
    }

    /**
     * The preview is kept while 300dp from the top of its row is still visible; once the row's top
     * leaves the screen or less is visible, focus is reapplied and the preview state cleared.
     */
    fun dismissPreview() {
        if (previewPosition == -1) return
        if (previewHolder != null) {

            val r = Rect()
            previewHolder!!.itemView.getGlobalVisibleRect(r)
            val area = DisplayUtils.dpToPx(300)

            val isOnScreen = (r.top >= 0 && r.top + area <= r.bottom)

            if (!isOnScreen) {
                previewHolder?.applyFocusedPosition(1)
                previewHolder = null
                previewPosition = -1
            }
        }
    }

    /**
     * Builds one Post per place post from its first post, so indexes line up with the input list;
     * each PlacePost needs at least one post. The posts are changed in place: geo.place is set to
     * the place info and placement to "16".
     */
    private fun toPostList(list: List<PlacePost>): ArrayList<Post> {
        val postList =
            ArrayList<Post>()
        for (item in list) {
            val post = item.posts[0]
            post.geo.place = item.placeInfo
            post.placement =
                "16"
            postList.add(post)
        }
        return postList
    }

    /**
     * Returns the first entry of getPlacePosts(false) whose x coordinate string is non-empty, or
     * null when there is none; it does not check what is on screen.
     */
    private fun getFirstVisiablePlacePost(): PlacePost? {
        val list = discoverAdapter!!.getPlacePosts(false)
        if (list.size == 0) return null

        for (item in list) {
            val placePost = item as PlacePost
            if (placePost.placeInfo.x.length > 0) {
                return placePost
            }
        }
        return null
    }

    /**
     * Resolves the last visible adapter position to a place post through findVisiblePlacePost.
     */
    private fun getLastVisiablePlacePost(): PlacePost? {
        val layoutManager =
            discoverList!!.layoutManager as LinearLayoutManager
        val lastPosition = layoutManager.findLastVisibleItemPosition()
        return findVisiblePlacePost(lastPosition)
    }

    /**
     * Skips work when the map still has the bounds of the last refresh. Otherwise it posts a full
     * reset: rows cleared, generation incremented before the new query so that query captures the
     * new value, token cleared so the first page is fetched, then places and hashtags are
     * requested.
     */
    fun refreshIfNeeded() {
        if (homeMapPage == null || (visibleBounds?.equals(homeMapPage!!.getVisibleBounds()) == true)) {
            Logger.log(
                ExploreBaseView.TAG,
                "refresh visibleBounds: " + visibleBounds + " homeMapPage?.getVisibleBounds(): " + homeMapPage?.getVisibleBounds()
            )
            return
        }
        Logger.log(
            ExploreBaseView.TAG,
            "ExploreView refresh visibleBounds:" + visibleBounds.toString() + " homeMapPage!!.getVisibleBounds():" + homeMapPage!!.getVisibleBounds().toString()
        )

        post {
            RecyclerViewKit.resetLoadingState(discoverList!!)
            // reset pagination info
            discoverAdapter!!.clearItems()
            exploreGeneration++
            discoverPageToken = ""
            Logger.log(ExploreBaseView.TAG, "refresh scrollTo(0, 0)")
            discoverList?.scrollTo(0, 0)
            mapLevel = 0

            queryDiscover(true)
            // Also records the new bounds in visibleBounds, which makes the next call with
            // unchanged bounds a no-op.
            getHashtagByViewport()

            hideNoResultsView()

            // Undoes showNoResultsView, which stopped the loading footer and shrank it to 0 by 0.
            if (loadingAdapter != null) {
                loadingAdapter!!.resumeLoading()
                val loadingView = discoverList?.findViewById<View>(R.id.loadingDataView)
                if (loadingView != null) {
                    // get the params
                    val params = loadingView.layoutParams
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // reset the view params
                    loadingView.requestLayout()
                }
            }
        }
    }

    /**
     * Shows the loading footer and fetches with the current token; refresh is passed as the
     * progress flag of the request.
     */
    private fun queryDiscover(refresh: Boolean) {
        RecyclerViewKit.setLoading(discoverList!!, true)
        getExplore(homeMapPage?.getVisibleBounds(), discoverPageToken, refresh)
    }

    /**
     * Opens the post page at the clicked place post, with every loaded place post as the feed. In
     * debug mode the first click on a post only shows its debug info and stores it, so a second
     * click on the same post is needed to open it.
     */
    private fun onDiscoverItemClick(item: DiscoverViewItem) {
        Logger.log(ExploreBaseView.TAG, "onDiscoverItemClick $item")

        if (homeMapPage == null) return

        val placePost =
            if (item.getPlacePost() != null) item.getPlacePost() else null

        if (placePost != null) {

            if (AppConfig.getInstance(context).isDebugEnabled) {
                // For a PlacePost the debug post is its first post, or null when it has none;
                // otherwise it is the item's ads post with the campaign copied onto it.
                val post = if (placePost is PlacePost) (if (placePost.posts.isNotEmpty()) placePost.posts.get(
                    0
                ) else null)
                else item.getAdsPost()?.let { ads -> ads.post.apply {
                    campaign = ads.campaign
                } }
                if (MainActivity.getAdsPost() != post) {
                    // The debug label is the place name unless the post is in a campaign, in which
                    // case the post's geo name is used.
                    val hashtag =
                        if (post == null || post.campaign == null || !post.campaign!!.inCampaign()) item.getPlacePost()!!.placeInfo.name else post.geo?.name

                    MainActivity.debugInfoText?.apply {
                        text = "post:${hashtag}\n" +
                                "pool:${post?.pool}\n" +
                                "interest_scores:${post?.interest_scores}"
                        visibility = View.VISIBLE
                    }

                    MainActivity.setAdsPost(post)
                    return
                }
            }

            // The clicked place post is expected to be in this list; its index selects the
            // starting post in postList.
            val posts = discoverAdapter!!.getPlacePosts(true) as MutableList<PlacePost>

            if (activity is MainActivity) {
                val mainActivity: MainActivity = activity as MainActivity
                // The activity's suggested users are saved here and cleared in the activity before
                // the post page opens.
                userPostList = mainActivity.suggestUsers
                mainActivity.updateSuggestUsers(emptyList())
            }

            val postList = toPostList(posts)
            val position = posts.indexOf(placePost)
            val bundle = Bundle()

            // The same bundle goes to onPostClicked and then to startPostPage; setQueryStrategy
            // runs between them, so the feed loader is in place before startPostPage is called.
            parentFragment!!.onPostClicked(
                postList[position],
                postList,
                position,
                "discover_recommended",
                bundle,
                false,
                false,
                false
            )

            setQueryStrategy()

            parentFragment!!.startPostPage(bundle)

            Analytics.logEvent("Post_ExploreMain_PerTime")
            Analytics.setCurrentScreen(fragment.activity, "Post_Explore_View")
        }
    }

    /***
     * 使PostView 滑動時能繼續從ExploreView中讀取內容
     */
    private fun setQueryStrategy() {

        // Gives the post page a loader that ignores its pagination argument and pages with
        // discoverPageToken instead. Each answer for the current generation adds rows here and
        // moves the token; answers from before a refresh reach the post page only.
        val postPage = parentFragment?.getPostPage()
        postPage?.setFeedLoader(
            (object : PostPage.PostsLoader<String> {

                override fun loadPosts(pagination: Pagination<String>, callback: (List<Post>) -> Unit) {
                    Logger.log(ExploreBaseView.TAG, "testpost loadmore onQuery pageToken:" + discoverPageToken)
                    getExplore(homeMapPage?.getVisibleBounds(), discoverPageToken, false) {
                        callback(toPostList(it))
                    }
                }
            })
        )
    }

    /**
     * One footer, which is the loading row, using the grid loading layout.
     */
    private class LoadingAdapter internal constructor(
        c: Context, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
    ) :
        AppRecyclerView.LoadingWaveAdapter<RecyclerView.ViewHolder>(
            c,
            adapter
        ) {

        override fun getFooterCount(): Int {
            return 1
        }

        override fun getLoadingLayoutId(): Int {
            return R.layout.loading_item_grid
        }
    }

    /**
     * Gson target for the places answer. Because every field has a default, Kotlin generates a
     * no-argument constructor, so keys missing from the JSON keep these defaults.
     */
    data class PlacePostList(
        @SerializedName("place_post_list") var place_post_list: List<PlacePost> =
            ArrayList(),
        @SerializedName("user_browse_data") var user_browse_data: String = "",
        @SerializedName("page_token") var page_token: String = ""
    )

    /**
     * Inflates the no-results view once and adds it to contentLayout. RelativeLayout turns the
     * plain LayoutParams into its own margin-capable type, which makes the cast below valid. The
     * loading footer is stopped and collapsed until refreshIfNeeded restores it.
     */
    private fun showNoResultsView() {
        if (noResultsView == null) {
            noResultsView = LayoutInflater
                .from(context)
                .inflate(R.layout.search_bottom_swipe_no_results_view, null)
            val parent = findViewById<RelativeLayout>(R.id.contentLayout)
            parent.addView(
                noResultsView,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        val layoutParams =
            noResultsView!!.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = DisplayUtils.dpToPx(100f)
        noResultsView?.visibility = View.VISIBLE

        if (loadingAdapter != null) {
            loadingAdapter!!.stopLoading()
            val loadingView = discoverList?.findViewById<View>(R.id.loadingDataView)
            if (loadingView != null) {
                // get the params
                val params = loadingView.layoutParams
                params.width = 0
                params.height = 0
                // reset the view params
                loadingView.requestLayout()
            }
        }
    }

    /**
     * Opening drops any current preview and picks a new one 1000 ms later; collapsing turns the
     * bottom navigation background back on and records the switch back to the map screen.
     */
    override fun notifyViewStateChanged(newState: Int, duration: Long) {
        super.notifyViewStateChanged(newState, duration)

        if (newState == 1) {
            if (previewHolder != null)
                previewHolder!!.applyFocusedPosition(1)
            previewHolder = null
            previewPosition = -1
            postDelayed({
                showPreview()
            }, 1000)
        } else if (newState == 0) {
            if (activity is MainActivity) {
                (activity as MainActivity).bottomNavigationView?.animateBackground(true)
            }
            Analytics.logEvent("Explore_SwitchOff")
            Analytics.setCurrentScreen(activity, "HomeMapView")
        }
    }

    /**
     * Clears the adapter's hashtags, records visibleBounds, then requests hashtags for the same
     * bounds with "10"; an empty answer leaves the list cleared.
     */
    private fun getHashtagByViewport() {
        if (homeMapPage == null) return

        discoverAdapter?.apply {
            hashtags.clear()
            resetHashtags()
        }

        visibleBounds = homeMapPage!!.getVisibleBounds()

        Hashtag.getByViewport(
            homeMapPage!!.getVisibleBounds(),
            10.toString()
        ).then(object : ApiCallback<ArrayList<HashtagInfo>>() {
            override fun onCompleted(hashtagInfoList: ArrayList<HashtagInfo>) {
                if (hashtagInfoList.size == 0) return
                postAction {
                    val adapter = discoverAdapter
                    if (adapter != null) {
                        // keep at most 10 hashtags
                        if (hashtagInfoList.size > 10) {
                            var i = 0
                            // Copies only the first 10; an answer of 14 hashtags keeps indexes 0
                            // to 9.
                            while (i < 10) {
                                adapter.hashtags.add(hashtagInfoList[i])
                                i++
                            }
                        } else adapter.hashtags.addAll(hashtagInfoList)

                        if (!adapter.hasHashtagHeader()) {
                            adapter.addHashtagHeader()
                            // The hashtag RecyclerView may not exist until layout, so this
                            // listener waits for it, registers it as horizontal and then removes
                            // itself, which runs the setup once for each header added.
                            viewTreeObserver.addOnGlobalLayoutListener(object :
                                ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    if (adapter.hashtagRecyclerView != null) {
                                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                                        setHorizontalRecyclerView(
                                            adapter.hashtagRecyclerView
                                        )
                                    }
                                }
                            })
                        }
                        adapter.refreshHashtags()

                        val recyclerView = discoverList
                        if (recyclerView != null) {
                            // Scrolling to the top is posted so it runs after the refreshed
                            // hashtag header has been laid out.
                            recyclerView.post {
                                recyclerView.layoutManager?.scrollToPosition(
                                    0
                                )
                            }
                        }
                    }
                }
            }
        })
    }
}
