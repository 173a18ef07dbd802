/*
 * Runs a swipe-up sheet over the home map that lists explore results for the map's visible bounds
 * in rows of three, with four category filter labels above. createContentView builds the list,
 * filter bar and loading animation, then wires listeners. Reaching the bottom of the list while a
 * page token is held calls loadExploreData, which fetches ads and the next explore page.
 * loadExplore's callback drops results whose bounds no longer match the map, appends rows, and
 * writes reverse-geocoded area text to both the adapter and homeMapPage. Filter taps set category
 * and notify homeMapPage, and previewHolder/previewPosition track the one row given preview focus
 * while scrolling.
 */
package com.talrato.placey.ui.home.explore

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.rastermill.FrameSequenceDrawable
import android.support.rastermill.FrameSequenceImageView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.model.Explore
import com.talrato.placey.model.TagPost
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.ui.home.explore.adapter.ExploreAdapter
import com.talrato.placey.ui.home.explore.ExploreData
import com.talrato.placey.ui.home.explore.vh.DiscoverViewHolder
import com.talrato.placey.ui.home.explore.vh.DiscoverViewItem
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.util.SwipeHelper
import com.talrato.placey.util.getMapFilterString
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.BottomSwipeView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.Ads
import com.talrato.sdk.api.getExplore
import com.google.android.gms.maps.model.LatLngBounds
import com.google.common.collect.ListMultimap

import me.grantland.widget.AutofitTextView

/**
 * Bottom sheet built on BottomSwipeView; it is also the click listener for the four filter labels,
 * handled in onClick.
 */
@SuppressLint("ViewConstructor")
class DiscoverBottomView protected constructor() : BottomSwipeView(null), View.OnClickListener {

    /**
     * Map page that supplies visible bounds, filter and sub-filters and receives filter changes
     * and area and country text; many paths use !! on it, so it must be set before loads, item
     * clicks or filter taps.
     */
    var homeMapPage: HomeMapPage? = null

    /**
     * Selected filter key ("food", "drinks", "things_to_do" or "shopping"), or empty when none is
     * selected; it picks the analytics event on item clicks, splits ad clicks into filtered and
     * unfiltered, and gates map padding changes on collapse.
     */
    var category: String = ""

    /**
     * Assigned in createFilterBar; onClick and setFilterSelected find the tapped label by
     * comparing against these four fields.
     */
    var foodImage: FilterLabelView? = null
    var drinkImage: FilterLabelView? = null
    var entertainmentImage: FilterLabelView? = null
    var shoppingImage: FilterLabelView? = null

    var discoverList: AppRecyclerView? = null
    var discoverAdapter: ExploreAdapter? = null
    private var loadingView: FrameSequenceImageView? = null
    var noResultsView: View? = null
    var filterView: View? = null

    /**
     * Returned as the sheet's minimum offset and subtracted from the swipe layout's top margin in
     * onStateChanged.
     */
    var mActionBarHeight: Int = 0
    /**
     * Read through the companion instance in the state listener; while true, leaving the expanded
     * state does not hide the swipe.
     */
    var isClickFilter: Boolean = false
    /**
     * Next page token, replaced by every non-stale response; while it is empty, reaching the
     * bottom of the list requests nothing, and loadExplore treats an empty token as a first page.
     */
    var discoverPageToken: String = ""
    val fragment: BaseMapPage? = null
    /**
     * Latest list from loadInstreamAds, with every post's placement already set to "18"; a failed
     * request leaves the previous list in place.
     */
    private var adsList: List<AdsPost>? = null

    /**
     * Row holder that currently has preview focus, and its adapter position; resets set the
     * position to -1, which hidePreviewIfOutOfView reads as no preview.
     */
    private var previewHolder: DiscoverViewHolder? = null
    private var previewPosition: Int = 0

    /**
     * Builds a horizontally scrollable row of four labels, in the order food, drinks,
     * things_to_do, shopping, and stores each label in its field; the returned scroll view is not
     * attached to a parent here.
     */
    private fun createFilterBar(): View {
        val horizontalScrollView = HorizontalScrollView(context)
        horizontalScrollView.id = ViewCompat.generateViewId()
        horizontalScrollView.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val linearLayout = LinearLayout(context).apply {
            id = ViewCompat.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(DisplayUtils.dpToPx(4), 0, 0, 0)
            horizontalScrollView.addView(this)
        }
        FilterLabelView(context).apply {
            setText(getMapFilterString(context, "food"))
            linearLayout.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            foodImage = this
        }
        FilterLabelView(context).apply {
            setText(getMapFilterString(context, "drinks"))
            linearLayout.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            drinkImage = this
        }
        FilterLabelView(context).apply {
            setText(getMapFilterString(context, "things_to_do"))
            linearLayout.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            entertainmentImage = this
        }
        FilterLabelView(context).apply {
            setText(getMapFilterString(context, "shopping"))
            linearLayout.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            shoppingImage = this
        }
        return horizontalScrollView
    }

    /**
     * Resets homeMapPage to the nearby area with the country hidden, then requests one explore
     * page for the bounds, token, filter and sub-filters; each outcome (stale, success or error)
     * hides the loading view, re-enables swipe and clears the list's loading flag.
     */
    private fun loadExplore(latLng: LatLngBounds?, pageToken: String, filter: String?, subFilters: List<String>) {
        runOnUiThread {
            homeMapPage?.setAreaToNearbyMore()
            homeMapPage?.setCountryText("")
            homeMapPage?.setCountryVisible(false)
        }
        getExplore(latLng, pageToken, filter, subFilters.toMutableList(), "16").then(object : ApiCallback<ListMultimap<String, Any>>() {
            override fun onCompleted(result: ListMultimap<String, Any>) {
                // Reverse-geocodes the centre of the requested bounds on the callback thread, off
                // the UI thread, and keeps at most one address.
                val headAddress = latLng?.let { LocationService.getService(context).getAddresses(it.center.latitude, it.center.longitude, 1).firstOrNull() }
                runOnUiThread {
                    // The visible map area changed while loading, so this result is stale
                    if (latLng != homeMapPage!!.getVisibleBounds()) {
                        // Only the loading UI is restored here; the items and discoverPageToken
                        // stay as they were.
                        loadingView?.visibility = View.GONE
                        discoverAdapter!!.setAreaTextColor(Color.BLACK)
                        discoverAdapter!!.setCountryTextColor(Color.BLACK)
                        setEnableSwipe(true)
                        RecyclerViewKit.setLoading(discoverList!!, false)
                        return@runOnUiThread
                    }
                    // An empty token means this response is a first page, so the list scrolls back
                    // to the top after the rows are added.
                    val isEmpty = pageToken.isEmpty()
                    // The result must hold a "list" of Explore and at least one "pageToken" value;
                    // the first value becomes the next page token.
                    val explores = (result.get("list") as List<Explore>).toMutableList()
                    discoverPageToken = (result.get("pageToken") as List<String>)[0]
                    loadingView?.visibility = View.GONE
                    // Rows are appended, never replaced, so pages accumulate in the adapter.
                    this@DiscoverBottomView.addExploreItems(explores)
                    setEnableSwipe(true)
                    if (isEmpty) {
                        discoverList!!.scrollToPosition(0)
                    }
                    // Checks the adapter's whole item list rather than this page, so an empty
                    // later page keeps earlier results on screen.
                    if (discoverAdapter!!.getItems(false).isEmpty()) {
                        showNoResultsView()
                    } else {
                        hideNoResultsView()
                    }
                    setEnableSwipe(true)
                    RecyclerViewKit.setLoading(discoverList!!, false)
                    runOnUiThread {
                        // No address, or one with neither subAdminArea nor adminArea, falls back
                        // to the nearby text on both the adapter and the map page, with the
                        // country hidden.
                        if (headAddress == null || (headAddress.subAdminArea == null && headAddress.adminArea == null)) {
                            discoverAdapter!!.setArea(context.getString(R.string.map_explore_nearby), "")
                            discoverAdapter!!.setAreaTextColor(Color.BLACK)
                            discoverAdapter!!.setCountryTextColor(Color.BLACK)
                            homeMapPage?.setAreaTextRes(R.string.map_explore_nearby)
                            homeMapPage?.setCountryText("")
                            homeMapPage?.setCountryVisible(false)
                            return@runOnUiThread
                        }
                        // subAdminArea wins over adminArea; with subAdminArea null and adminArea
                        // "X", the adapter gets map_explore_with formatted with "X" while
                        // homeMapPage gets the bare "X", and an empty name falls back to the
                        // nearby text.
                        val areaName = headAddress.subAdminArea ?: headAddress.adminArea
                        val arealText = if (areaName == null || areaName.isEmpty()) context.getString(R.string.map_explore_nearby) else String.format(context.getString(R.string.map_explore_with), areaName)
                        discoverAdapter!!.setArea(arealText, headAddress.countryName)
                        discoverAdapter!!.setAreaTextColor(Color.BLACK)
                        discoverAdapter!!.setCountryTextColor(Color.BLACK)
                        homeMapPage?.setAreaText(areaName)
                        homeMapPage?.setCountryText(headAddress.countryName)
                        homeMapPage?.setCountryVisible(true)
                    }
                }
            }

            override fun onError(responseException: ResponseException) {
                super.onError(responseException)
                runOnUiThread {
                    loadingView?.visibility = View.GONE
                    setEnableSwipe(true)
                    RecyclerViewKit.setLoading(discoverList!!, false)
                }
            }
        })
    }

    // Groups the explores into rows of up to three items
    private fun addExploreItems(list: MutableList<Explore>) {
        if (list.isEmpty()) {
            return
        }
        discoverAdapter!!.items
        // Steps through the list three at a time, padding with null past the end: seven explores
        // give rows (0,1,2), (3,4,5) and (6,null,null).
        var i = 0
        while (i < list.size) {
            val explore = list[i]
            val explore2: Explore? = if (i + 1 >= list.size) null else list[i + 1]
            val explore3: Explore? = if (i + 2 >= list.size) null else list[i + 2]
            discoverAdapter!!.appendItem(ExploreData(2, explore, explore2, explore3))
            i = i + 3
        }
    }

    private fun hideNoResultsView() {
        noResultsView?.visibility = View.GONE
    }

    /**
     * Acts only when the tapped view carries an explore; it logs a category event, then builds a
     * list of post lists parallel to the flattened items (a one-post list for each TagPost, an
     * empty list otherwise), so both lists share indexes when the feed opens.
     */
    private fun onDiscoverItemClick(item: DiscoverViewItem) {
        val explore = if (item.explore != null) item.explore else null
        if (explore != null) {
            Logger.d(BottomSwipeView.tag, "onDiscoverItemClick explore " + item.explore)
            when (category) {
                "drinks" -> Analytics.logEvent("Explore_Video_Drinks")
                "shopping" -> Analytics.logEvent("Explore_Video_Shopping")
                "food" -> Analytics.logEvent("Explore_Video_Food")
                "things_to_do" -> Analytics.logEvent("Explore_Video_ThingstoDo")
            }
            val flattedItems = discoverAdapter!!.getItems(false)
            val collectionPosts = ArrayList<List<Post>>()
            flattedItems.forEach {
                if (it is TagPost) {
                    collectionPosts.add(listOf(it.post).toMutableList())
                } else {
                    collectionPosts.add(ArrayList<Post>())
                }
            }
            val bounds = homeMapPage?.getVisibleBounds()
            // Type 11 when the map gives no bounds and 10 otherwise; loadInstreamAds uses the same
            // rule.
            val recommendType = if (bounds == null) 11 else 10
            // Asks for as many ads as there are flattened items, and the feed opens when they
            // arrive; on error a log line is written and the feed opens without ads.
            Ads.getInstreamAds(recommendType, flattedItems.size, bounds).then(object : ApiCallback<MutableList<AdsPost>>() {
                override fun onCompleted(list: MutableList<AdsPost>) {
                    runOnUiThread {
                        val create = PostCubePresenters.openWithRecommendedDiscoverItems(homeMapPage!!, bounds, flattedItems, explore, list, collectionPosts, "16")
                        // The presenter must come back with an arguments bundle, since the view
                        // source is written into it with !!.
                        create.arguments!!.putString("view_source", "discover_recommended")
                        FeedUtils.openPresenter(homeMapPage!!, create, collectionPosts, null)
                    }
                }

                override fun onError(responseException: ResponseException) {
                    super.onError(responseException)
                    Logger.e("[getInstreamAds] e -> $responseException")
                    onCompleted(ArrayList())
                }
            })
        }
    }

    /**
     * Marks the list as loading, fires a separate request for 20 ads, then loads the next page
     * with the current bounds, filter and sub-filters; getSubFilters must not return null.
     */
    private fun loadExploreData() {
        RecyclerViewKit.setLoading(discoverList!!, true)
        loadInstreamAds(20)
        val bounds = homeMapPage!!.getVisibleBounds()
        loadExplore(bounds, discoverPageToken, homeMapPage!!.getCurrentFilter(), homeMapPage!!.getSubFilters()!!)
    }

    /**
     * The count passed in sits in the same argument position where onDiscoverItemClick passes its
     * item count; on error only a log line is written.
     */
    private fun loadInstreamAds(offset: Int) {
        val bounds = homeMapPage?.getVisibleBounds()
        val recommendType = if (bounds == null) 11 else 10
        Ads.getInstreamAds(recommendType, offset, bounds).then(object : ApiCallback<MutableList<AdsPost>>() {
            override fun onCompleted(list: MutableList<AdsPost>) {
                for (post in list) {
                    post.post.placement = "18"
                }
                adsList = list
            }

            override fun onError(responseException: ResponseException) {
                super.onError(responseException)
                Logger.e("[getInstreamAds] e -> $responseException")
            }
        })
    }

    /**
     * Resets category, tells homeMapPage the filter is empty with no sub-filters, and deselects
     * all four labels; it runs when a selected label is tapped again and when the sheet becomes
     * hidden.
     */
    private fun clearFilters() {
        category = ""
        homeMapPage?.onFilterChange("", ArrayList())
        if (foodImage != null) {
            foodImage!!.isSelected = false
        }
        if (drinkImage != null) {
            drinkImage!!.isSelected = false
        }
        if (entertainmentImage != null) {
            entertainmentImage!!.isSelected = false
        }
        if (shoppingImage != null) {
            shoppingImage!!.isSelected = false
        }
    }

    private fun showNoResultsView() {
        // Inflated once and added to the RelativeLayout whose id createContentView sets to
        // contentLayout; later calls only reset its 100dp top margin and show it.
        if (noResultsView == null) {
            noResultsView = LayoutInflater.from(context).inflate(R.layout.search_bottom_swipe_no_results_view, null)
            findViewById<RelativeLayout>(R.id.contentLayout).addView(noResultsView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        (noResultsView!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin = DisplayUtils.dpToPx(100f)
        noResultsView?.visibility = View.VISIBLE
    }

    /**
     * Toggles the tapped label and deselects the other three, so at most one label is selected; a
     * view that matches none of the four changes nothing. From onClick it is reached only for an
     * unselected label, so the toggle selects it.
     */
    private fun setFilterSelected(view: View?) {
        if (view == foodImage) {
            foodImage?.isSelected = !foodImage!!.isSelected
            drinkImage?.isSelected = false
            entertainmentImage?.isSelected = false
            shoppingImage?.isSelected = false
        } else if (view == drinkImage) {
            foodImage?.isSelected = false
            drinkImage?.isSelected = !drinkImage!!.isSelected
            entertainmentImage?.isSelected = false
            shoppingImage?.isSelected = false
        } else if (view == entertainmentImage) {
            foodImage?.isSelected = false
            drinkImage?.isSelected = false
            entertainmentImage?.isSelected = !entertainmentImage!!.isSelected
            shoppingImage?.isSelected = false
        } else if (view == shoppingImage) {
            foodImage?.isSelected = false
            drinkImage?.isSelected = false
            entertainmentImage?.isSelected = false
            shoppingImage?.isSelected = !shoppingImage!!.isSelected
        }
    }

    /**
     * Needs the four labels, discoverList and discoverAdapter to exist, so it must run after
     * createFilterBar and after the list is built, as createContentView does. When scrolling goes
     * idle a preview is picked, and when dragging starts the current preview is dropped if it left
     * view.
     */
    private fun setListener() {
        foodImage!!.setOnClickListener(this)
        drinkImage!!.setOnClickListener(this)
        entertainmentImage!!.setOnClickListener(this)
        shoppingImage!!.setOnClickListener(this)
        RecyclerViewKit.addScrollToBottomListener(discoverList!!, object : RecyclerViewKit.OnScrollToBottomListener {
            override fun onReachBottom() {
                if (!TextUtils.isEmpty(discoverPageToken)) {
                    this@DiscoverBottomView.loadExploreData()
                }
            }
        }) { _, scrollState ->
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                showPreview()
            } else if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                hidePreviewIfOutOfView()
            }
        }
        discoverAdapter!!.setOnItemClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Every item view passed to this listener must be a DiscoverViewItem, or the cast
                // throws; a visible badge counts the tap as an ad click, filtered when category is
                // set.
                val it = view as DiscoverViewItem
                if (it.collection != null) {
                    Analytics.logEvent("Discover_CollectionClick")
                } else {
                    Analytics.logEvent("Explore_VideoClick")
                }
                val sponsoredText: TextView = it.badgeView
                if (sponsoredText.visibility == View.VISIBLE) {
                    if (category == "") {
                        Analytics.logEvent("Explore_Ad_Click")
                    } else {
                        Analytics.logEvent("Explore_FilterAd_Click")
                    }
                }
                onDiscoverItemClick(it)
            }
        })
    }

    /**
     * Order matters here: the adapter exists before the list uses it, and the list and the filter
     * labels exist before setListener dereferences them.
     */
    override fun createContentView(context: Context): View {
        val discoverLayout = RelativeLayout(context).apply {
            // showNoResultsView adds its view to the sheet's contentLayout: this layout.
            id = R.id.contentLayout
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        discoverAdapter = ExploreAdapter(homeMapPage, ArrayList())
        AppRecyclerView(context).apply {
            id = ViewCompat.generateViewId()
            discoverLayout.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            layoutManager = LinearLayoutManager(context)
            itemAnimator = DefaultItemAnimator()
            isNestedScrollingEnabled = false
            // An 80dp bottom padding with clipToPadding off lets the last row scroll clear of the
            // bottom edge.
            setPadding(0, 0, 0, DisplayUtils.dpToPx(80))
            clipToPadding = false
            adapter = discoverAdapter
            discoverList = this
        }
        filterView = createFilterBar()
        setListener()
        // 80dp looping animation centred 32dp below the top, hidden at start; loadExplore hides it
        // again once each request ends.
        loadingView = FrameSequenceImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(DisplayUtils.dpToPx(80), DisplayUtils.dpToPx(80)).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                setMargins(0, DisplayUtils.dpToPx(32), 0, 0)
            }
            setLoopBehavior(FrameSequenceDrawable.LOOP_INF)
            setAnimationResource(R.raw.loading_ani_gray)
            visibility = View.GONE
            discoverLayout.addView(this)
        }
        // Registered on the companion instance, so it only takes effect if instance is set when
        // this runs; going from expanded to dragging or collapsed hides the swipe unless
        // isClickFilter is true, and with a category selected the map padding follows the sheet's
        // current height.
        instance?.setOnViewStateChangeListener { bottomSwipeView, lastViewState, currentViewState ->
            if (!instance?.isClickFilter!! && lastViewState == STATE_EXPANDED && (currentViewState == STATE_DRAGGING || currentViewState == STATE_COLLAPSED)) {
                SwipeHelper.updateSwipe(bottomSwipeView, null, null)
                bottomSwipeView.setSwipeVisibility(View.GONE)
            }
            Logger.i(BottomSwipeView.tag, "onViewStateChangeListener: last $lastViewState current $currentViewState")
            if (currentViewState == STATE_COLLAPSED || currentViewState == STATE_DRAGGING) {
                if (category != "") {
                    homeMapPage?.adjustMapPadding(bottomSwipeView.currentHeight)
                }
            } else if (currentViewState == STATE_EXPANDED) {
                Analytics.logEvent("Discover", "SwipeUp")
            }
        }
        return discoverLayout
    }

    /**
     * Starts at the first visible row and recurses one position at a time until it reaches a Lead
     * or Trailing select holder whose visible rectangle starts on screen and is at least 300dp
     * tall. For example, if 300dp is 900px and row 4 shows from y 100 to 850, it is skipped for
     * row 5. The walk stops past the last visible row, past the item count, or at a position with
     * no bound holder.
     */
    fun showPreview(offset: Int = 0) {
        val layoutManager = discoverList!!.layoutManager as LinearLayoutManager
        val itemCount = layoutManager.itemCount
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        val newOffset = firstVisiblePosition + offset
        Logger.d(BottomSwipeView.tag, "showPreview offset -> $offset")
        if (newOffset >= itemCount || newOffset > lastVisiblePosition) {
            return
        }
        val vh = discoverList!!.findViewHolderForAdapterPosition(newOffset)
        if (vh != null) {
            if (vh !is DiscoverViewHolder.LeadSelectHolder && vh !is DiscoverViewHolder.TrailingSelectHolder) {
                showPreview(offset + 1)
            } else {
                val rect = Rect()
                vh.itemView.getGlobalVisibleRect(rect)
                val previewHeight = DisplayUtils.dpToPx(300)
                if (!(rect.top >= 0 && rect.top + previewHeight <= rect.bottom)) {
                    showPreview(offset + 1)
                } else if (vh != previewHolder) {
                    previewHolder?.applyFocusedPosition(1)
                    previewHolder = vh as DiscoverViewHolder
                    previewHolder?.releaseFocusedItem()
                    previewPosition = newOffset
                }
            }
        }
    }

    /**
     * Uses the same 300dp visibility test as showPreview; once the focused row fails it, the row
     * gets applyFocusedPosition(1) and the preview is cleared to -1.
     */
    fun hidePreviewIfOutOfView() {
        if (previewPosition == -1) {
            return
        }
        val collectionHolder = previewHolder
        if (collectionHolder != null) {
            val rect = Rect()
            collectionHolder.itemView.getGlobalVisibleRect(rect)
            val previewHeight = DisplayUtils.dpToPx(300)
            if (!(rect.top >= 0 && rect.top + previewHeight <= rect.bottom)) {
                previewHolder?.applyFocusedPosition(1)
                previewHolder = null
                previewPosition = -1
            }
        }
    }

    override fun isSwipeEnabled(): Boolean = true

    override fun getLayoutResource(): Int = super.getLayoutResource()

    /**
     * A request to hide becomes an expand when the swipe layout's top margin, less the action bar
     * height, is under a fifth of this view's height: a height of 2000, an action bar of 150 and a
     * margin of 500 give 350 < 400, so the sheet expands. Expanding resets the preview and picks a
     * new one after one second; hiding hides the swipe and clears the filters.
     */
    override fun onStateChanged(newState: Int) {
        var effectiveState = newState
        if (effectiveState == STATE_HIDDEN && isSwipeEnabled()) {
            // Expects a swipeLayout child with margin layout params; if it is missing the cast
            // throws.
            val layoutParams = findViewById<RelativeLayout>(R.id.swipeLayout)?.layoutParams as ViewGroup.MarginLayoutParams
            if (layoutParams.topMargin - mActionBarHeight < height / 5) {
                effectiveState = STATE_EXPANDED
            }
        }
        super.onStateChanged(effectiveState)
        if (STATE_EXPANDED == effectiveState) {
            previewHolder?.applyFocusedPosition(1)
            previewHolder = null
            previewPosition = -1
            postDelayed({
                showPreview()
            }, 1000L)
        } else if (effectiveState == STATE_HIDDEN) {
            setSwipeVisibility(View.GONE)
            clearFilters()
        }
    }

    override fun getPeekHeight(): Int = DisplayUtils.dpToPx(240)

    /**
     * Tapping a label that is already selected clears every filter; otherwise category is set and
     * homeMapPage gets that filter with no sub-filters, and only the food label logs an analytics
     * event. homeMapPage must be set even for a tap that matches no label.
     */
    override fun onClick(view: View?) {
        val mapPage = homeMapPage!!
        if (view != null && view.isSelected) {
            clearFilters()
            return
        }
        if (view == foodImage) {
            category = "food"
            Analytics.logEvent("Avatar_POI")
            mapPage.onFilterChange("food", ArrayList())
        } else if (view == drinkImage) {
            category = "drinks"
            mapPage.onFilterChange("drinks", ArrayList())
        } else if (view == entertainmentImage) {
            category = "things_to_do"
            mapPage.onFilterChange("things_to_do", ArrayList())
        } else if (view == shoppingImage) {
            category = "shopping"
            mapPage.onFilterChange("shopping", ArrayList())
        }
        setFilterSelected(view)
    }

    override fun getRecyclerView(): RecyclerView? = discoverList

    override fun getMinOffset(): Int = mActionBarHeight

    /**
     * While expanded, the expanded handling runs again, which also resets the preview and
     * schedules a new one.
     */
    fun setActionBarHeight(height: Int) {
        mActionBarHeight = height
        if (STATE_EXPANDED == state) {
            onStateChanged(STATE_EXPANDED)
        }
    }

    /**
     * Row that inflates discover_filter_item into itself and keeps its filterLabel
     * AutofitTextView; both setText overloads write to that view.
     */
    class FilterLabelView(context: Context) : LinearLayout(context) {
        var textView: AutofitTextView? = null

        init {
            textView = inflate(context, R.layout.discover_filter_item, this).findViewById<AutofitTextView>(R.id.filterLabel)
        }

        fun setText(resId: Int) {
            textView!!.setText(resId)
        }

        fun setText(text: String) {
            textView!!.text = text
        }
    }

    /**
     * Shared reference read by createContentView to register the state listener, and by that
     * listener to read isClickFilter.
     */
    companion object {
        @JvmStatic
        var instance: DiscoverBottomView? = null
    }
}
