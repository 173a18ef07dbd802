/*
 * Shows a bottom sheet over the home map that lists nearby discover content (tag posts, places,
 * user stories and collections) in three-slot rows, with a bar of five filter labels as the list
 * header. The companion keeps one shared instance: showSelf creates it if needed, wires
 * state-change analytics and map padding, shows it and reloads, while hideSelf hides it and drops
 * it. A reload clears the adapter, and queryItems asks DiscoverApi for a page using the map's
 * visible bounds, current filter and sub-filters. Responses for a filter that has since changed
 * are dropped; the rest are packed into rows by updateAdapter. Reaching the list bottom fetches
 * the next page while pageToken is non-empty, and taps open a showroom page or a post cube.
 */
package com.talrato.placey.ui.home.discover

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talrato.app.base.DataCache
import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.R
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.TagPost
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.story.StreamlineUserStory
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.ui.home.discover.adapter.DiscoverAdapter
import com.talrato.placey.ui.home.explore.ExploreData
import com.talrato.placey.ui.home.explore.vh.DiscoverViewItem
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.profile.showroom.ShowroomMapPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.util.getMapFilterString
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.BottomSwipeView
import com.talrato.placey.widget.easyview.FreeLayout
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.DiscoverApi
import com.google.common.collect.Multimap

import me.grantland.widget.AutofitTextView

/**
 * The view is built only in code from a fragment, so lint's warning about missing standard View
 * constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
class DiscoverBottomView(fragment: BaseMapPage): BottomSwipeView(fragment), View.OnClickListener {
    companion object {
        /**
         * Does nothing while the page is inactive. An existing instance is reused, but the state
         * listener is set again on every call, and the barrier is handed on to reload.
         */
        fun showSelf(fragment: BaseMapPage, barrier: CompletionBarrier?) {
            if (!fragment.isPageActive()) return

            Analytics.logEvent("Nearby_Grid")
            Analytics.logEvent("Discover_Main")

            if (null == DiscoverBottomView.instance) {
                DiscoverBottomView.instance = DiscoverBottomView(fragment)
            }

            DiscoverBottomView.instance?.setOnViewStateChangeListener { view, _, newState ->
                when (newState) {
                    BottomSwipeView.STATE_EXPANDED -> {
                        Analytics.trackEvent("Discover", "SwipeUp")
                        Analytics.logEvent("Discover_SwipeUp")
                    }
                    BottomSwipeView.STATE_COLLAPSED, BottomSwipeView.STATE_DRAGGING -> {
                        // While collapsed or dragging, the map padding follows the sheet's current
                        // height, so map content is laid out around the visible part of the sheet.
                        fragment.adjustMapPadding(view.currentHeight)
                    }
                    else -> {}
                }
            }

            // show must come first: reload's posted runnable only queries when isShown is true at
            // the moment it runs.
            DiscoverBottomView.instance?.show()
            DiscoverBottomView.instance?.reload(barrier)
            Analytics.trackScreen(fragment.activity as Activity, "DiscoverView")
        }

        /**
         * Returns true only when an instance existed and was shown, and so was hidden. A null
         * instance makes isShown null, which takes the else branch and returns false. The
         * reference is cleared in both branches, so the next showSelf builds a fresh view.
         */
        fun hideSelf(): Boolean {
            return when (DiscoverBottomView.instance?.isShown) {
                true -> {
                    DiscoverBottomView.instance?.hide()
                    DiscoverBottomView.instance = null
                    true
                }
                else -> {
                    DiscoverBottomView.instance = null
                    false
                }
            }
        }

        /**
         * JvmStatic exposes the getter and setter as static methods to Java callers.
         */
        @JvmStatic
        var instance: DiscoverBottomView? = null
    }

    override fun getRecyclerView(): RecyclerView? = discoverList
    /**
     * The collapsed sheet shows 240dp of content; the fully expanded sheet stops mActionBarHeight
     * pixels from the top.
     */
    override fun getPeekHeight() = DisplayUtils.dpToPx(240)
    override fun getMinOffset() = mActionBarHeight

    /**
     * Changed through setActionBarHeight, which re-applies the expanded state when needed.
     */
    var mActionBarHeight = DisplayUtils.getActionBarHeight()

    var discoverList: AppRecyclerView? = null
    var discoverAdapter: DiscoverAdapter? = null
    var homeMapPage: HomeMapPage? = null

    var filterView: View? = null
    var foodImage: FilterLabelView? = null
    var drinkImage: FilterLabelView? = null
    var entertainmentImage: FilterLabelView? = null
    var shoppingImage: FilterLabelView? = null
    var followImage: FilterLabelView? = null

    /**
     * Next-page token from the last response. The empty string means there is no further page, so
     * onReachBottom does nothing; reload resets it to empty before asking for the first page.
     */
    var pageToken = ""
    /**
     * Set only by filter-label taps and read only to choose the analytics event name on video
     * clicks. queryItems reads the filter from homeMapPage instead.
     */
    var category = ""

    init {
        // The sheet must be hosted by a HomeMapPage; any other parent fails this cast.
        homeMapPage = parentFragment as HomeMapPage
    }

    override fun createContentView(context: Context): View {
        // The filter bar is built here but not added to this layout. reload inserts it as the
        // adapter header, so it scrolls with the list.
        return RelativeLayout(context).apply layout@{
            // showNoResults adds its view to the sheet's contentLayout: this layout.
            id = R.id.contentLayout
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

            //-- list --//
            discoverAdapter = DiscoverAdapter(homeMapPage!!, mutableListOf())
            discoverList = AppRecyclerView(context).apply {
                id = ViewCompat.generateViewId()
                this@layout.addView(this, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                val iLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
                layoutManager = iLayoutManager
                itemAnimator = DefaultItemAnimator()
                addItemDecoration(AppRecyclerView.VerticalSpacingItemDecoration(DisplayUtils.dpToPx(1.5f), false, true))
                isNestedScrollingEnabled = false
                adapter = discoverAdapter
            }

            //-- filter bar --//
            filterView = createFilterBar()

            // Runs last because setListener dereferences the labels, list and adapter created
            // above with !!.
            setListener()
        }
    }

    private fun createFilterBar(): View {
        // Each label has width 0 and weight 1, so the five labels share the bar's width equally.
        // The keys passed to getMapFilterString match the category strings used in onClick.
        return LinearLayout(context).apply {
            id = ViewCompat.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

            foodImage = FilterLabelView(context).apply { setImageResource(R.drawable.food_icon_map_filter_40); setText(getMapFilterString(context, "food")) }
            addView(foodImage, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f))

            drinkImage = FilterLabelView(context).apply { setImageResource(R.drawable.bars_icon_map_filter_40); setText(getMapFilterString(context, "drinks")) }
            addView(drinkImage, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f))

            entertainmentImage = FilterLabelView(context).apply { setImageResource(R.drawable.things_to_do_icon_map_filter_40); setText(getMapFilterString(context, "things_to_do")) }
            addView(entertainmentImage, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f))

            shoppingImage = FilterLabelView(context).apply { setImageResource(R.drawable.shopping_icon_map_filter_40); setText(getMapFilterString(context, "shopping")) }
            addView(shoppingImage, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f))

            followImage = FilterLabelView(context).apply { setImageResource(R.drawable.following_icon_map_filter_40); setText(getMapFilterString(context, "following")) }
            addView(followImage, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f))
        }
    }

    var noResultsView: View? = null

    /**
     * Hides the view only if it was ever inflated; before the first showNoResults this does
     * nothing.
     */
    private fun hideNoResults() {
        noResultsView?.visibility = View.GONE
    }

    /**
     * Inflates the view once and adds it to contentLayout. Later calls only reset its 100dp top
     * margin and make it visible again.
     */
    private fun showNoResults() {
        if (null == noResultsView) {
            noResultsView = LayoutInflater.from(context).inflate(R.layout.search_bottom_swipe_no_results_view, null)
            findViewById<RelativeLayout>(R.id.contentLayout).addView(noResultsView,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }
        (noResultsView!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin = DisplayUtils.dpToPx(100f)
        noResultsView?.visibility = View.VISIBLE
    }

    /**
     * A FreeLayout holding a horizontally centred inner layout with 16dp bottom padding. Inside
     * are a 40dp square icon and, 4dp below it, 12sp black autofit text. The setters rely on init
     * having created both child views.
     */
    class FilterLabelView(context: Context) : FreeLayout(context) {

        var iconImage: ImageView? = null
        var textView: AutofitTextView? = null

        init {
            val layout = addFreeView(FreeLayout(context), WRAP_CONTENT, WRAP_CONTENT,
                intArrayOf(RelativeLayout.CENTER_HORIZONTAL)) as FreeLayout
            layout.setPaddingInDp(layout, 0f, 0f, 0f, 16f)

            iconImage = (layout.addFreeView(ImageView(context), WRAP_CONTENT, WRAP_CONTENT,
                intArrayOf(RelativeLayout.CENTER_HORIZONTAL)) as ImageView).apply {
                setWidthInDp(this, 40f)
                setHeightInDp(this, 40f)
            }

            textView = (layout.addFreeView(AutofitTextView(context), WRAP_CONTENT, WRAP_CONTENT,
                intArrayOf(RelativeLayout.CENTER_HORIZONTAL), iconImage, intArrayOf(RelativeLayout.BELOW)) as AutofitTextView).apply {
                setTextSize(12f)
                setTextColor(Color.BLACK)
                setMarginInDp(this, 0f, 4f, 0f, 0f)
            }
        }

        fun setImageResource(resId: Int) {
            iconImage!!.setImageResource(resId)
        }

        fun setText(resId: Int) {
            textView!!.setText(resId)
        }

        fun setText(text: String) {
            textView!!.text = text
        }
    }

    /**
     * All five labels share this view as their click listener, and onClick tells them apart by
     * identity.
     */
    private fun setListener() {
        foodImage!!.setOnClickListener(this)
        drinkImage!!.setOnClickListener(this)
        entertainmentImage!!.setOnClickListener(this)
        shoppingImage!!.setOnClickListener(this)
        followImage!!.setOnClickListener(this)

        RecyclerViewKit.addScrollToBottomListener(discoverList!!,object : RecyclerViewKit.OnScrollToBottomListener {
            override fun onReachBottom() {
                // Paging passes a null barrier, so only the first load of a reload can complete
                // the barrier.
                if(TextUtils.isEmpty(pageToken)) return
                queryItems(null)
            }
        })

        discoverAdapter!!.setItemClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The adapter's item clicks are expected to come from DiscoverViewItem views; any
                // other view fails this cast.
                val item = view as DiscoverViewItem

                // Items holding a collection open that collection's showroom page. All other items
                // log a per-category event and go through openItem.
                if (null != item.getCollection()) {
                    Analytics.trackEvent("Discover", "ViewVideo", "Nearby_Collection")
                    Analytics.logEvent("Discover_CollectionClick")
                    ShowroomMapPage.open(parentFragment!!, item.getCollection()!!.owner, item.collection!!)
                }
                else {
                    Analytics.trackEvent("Discover", "ViewVideo", "Nearby_Trending")
                    Analytics.logEvent("Discover_VideoClick")
                    if (category == "food") Analytics.logEvent("Discover_Video_Food")
                    else if (category == "drinks") Analytics.logEvent("Discover_Video_Drinks")
                    else if (category == "things_to_do") Analytics.logEvent("Discover_Video_ThingstoDo")
                    else if (category == "shopping") Analytics.logEvent("Discover_Video_Shopping")
                    else if (category == "following") Analytics.logEvent("Discover_Video_Following")

                    openItem(item)
                }
            }
        })
    }

    /**
     * Records the category for analytics and passes the filter to HomeMapPage with an empty
     * sub-filter list. Clicks from any other view fall through the when without effect.
     */
    override fun onClick(view: View?) {
        val page = parentFragment as HomeMapPage
        when (view) {
            foodImage -> {
                category = "food"
                Analytics.logEvent("Avatar_POI")
                page.onFilterChange("food", arrayListOf())
            }
            drinkImage -> {
                category = "drinks"
                page.onFilterChange("drinks", arrayListOf())
            }
            entertainmentImage -> {
                category = "things_to_do"
                page.onFilterChange("things_to_do", arrayListOf())
            }
            shoppingImage -> {
                category = "shopping"
                page.onFilterChange("shopping", arrayListOf())
            }
            followImage -> {
                category = "following"
                Analytics.logEvent("Following")
                page.onFilterChange("following", arrayListOf<String>())
            }
        }
    }

    /**
     * The top bar is flat while the sheet is expanded and gets 10dp of elevation in every other
     * state.
     */
    override fun onStateChanged(newState: Int) {
        super.onStateChanged(newState)

        if (STATE_EXPANDED == newState) {
            homeMapPage!!.getTopBarLayout()?.elevation = 0f
        }
        else {
            homeMapPage!!.getTopBarLayout()?.elevation = DisplayUtils.dpToPx(10f).toFloat()
        }
    }

    /**
     * If the sheet is already expanded, onStateChanged is run again for that state after the
     * height changes.
     */
    fun setActionBarHeight(height: Int) {
        mActionBarHeight = height
        if (STATE_EXPANDED == state) onStateChanged(STATE_EXPANDED)
    }

    fun reload(barrier: CompletionBarrier?) {
        // Posting defers the work to the view's message queue. If the sheet is not shown when the
        // runnable runs, nothing is queried and the barrier is never completed.
        post(object : Runnable {
            override fun run() {
                if (isShown) {
                    RecyclerViewKit.resetLoadingState(discoverList!!)
                    discoverAdapter!!.clearItems()
                    // clearItems removes the header too, so the filter bar is added back before
                    // any rows.
                    discoverAdapter!!.addHeader(filterView)
                    discoverAdapter!!.isLoading = true
                    pageToken = ""
                    queryItems(barrier)
                }
            }
        })
    }

    /**
     * The token, filter and sub-filters are read when the request starts. The local category
     * shadows the field of the same name.
     */
    private fun queryItems(barrier: CompletionBarrier?) {
        RecyclerViewKit.setLoading(discoverList!!,true)
        val bounds = homeMapPage!!.getVisibleBounds()
        val token = pageToken
        val category = homeMapPage!!.getCurrentFilter()
        val districts = homeMapPage!!.getSubFilters().toMutableList()
        DiscoverApi.discover(bounds,token,category,districts).then(object:
            ApiCallback<Multimap<String, Any>>() {

            override fun onCompleted(updatedTags: Multimap<String, Any>) {
                // Each Multimap lookup yields that key's values, which are cast to typed lists and
                // copied, so updateAdapter can remove items from them.
                val tags = ArrayList(updatedTags["tags"] as List<TagPost>)
                val places = ArrayList(updatedTags["places"] as List<GeoInfo>)
                val users = ArrayList(updatedTags["users"] as List<StreamlineUserStory>)
                val collections = ArrayList(updatedTags["collections"] as List<ShowroomInfo>)

                // The "pageToken" entry carries three values: index 0 is the next token, 1 the
                // filter and 2 the sub-filter list the request was made with. The token is stored
                // before the staleness checks below.
                pageToken = (updatedTags["pageToken"] as List<String>)[0]
                val tagFromRespond = (updatedTags["pageToken"] as List<String>)[1]
                val districtsFromRespond = (updatedTags["pageToken"] as List<*>)[2] as List<String>

                // ignore responses for a filter that is no longer selected
                if (homeMapPage!!.getCurrentFilter() != tagFromRespond) return
                // Sub-filters are compared with list equality, so the same districts in a
                // different order count as a change.
                if (homeMapPage!!.getSubFilters() != districtsFromRespond) return

                // Only while DataCache has no entry for the bare key is each response entry stored
                // as "search:suggested:<key>" and the barrier completed.
                val cacheKey = "search:suggested"
                when(DataCache.getInstance().contains(cacheKey)){
                    true -> {}
                    false -> {
                        for (key in updatedTags.keySet()) DataCache.getInstance().put("$cacheKey:$key", updatedTags[key])
                        barrier?.complete()
                    }
                }

                // Adapter and view changes are run through runOnUiThread.
                runOnUiThread {
                    discoverAdapter!!.isLoading = false

                    updateAdapter(tags, places, users, collections)

                    // When no flattened items remain after the update, the no-results view is
                    // shown; otherwise it is hidden.
                    if (discoverAdapter!!.getFlattedItems(true).size == 0) {
                        showNoResults()
                    } else {
                        hideNoResults()
                    }

                    RecyclerViewKit.setLoading(discoverList!!,false)
                }
            }
        })
    }

    private fun allEmpty(tags: List<TagPost>,places: List<GeoInfo>, users: List<StreamlineUserStory>,collections: List<ShowroomInfo>): Boolean {
        return tags.isEmpty() && places.isEmpty() && users.isEmpty() && collections.isEmpty()
    }

    /**
     * Consumes the four lists in place, adding one or two rows per call and then calling itself
     * until allEmpty returns true. Every round removes at least one item, so the recursion ends
     * after about a third as many calls as there are items. With at least one collection and at
     * least five other items, a type-1 row of three random non-collection items is followed by a
     * row holding one collection. Otherwise a single type-1 row draws from all four lists, and
     * slots become null once the lists run dry.
     */
    private fun updateAdapter(tags: MutableList<TagPost>,places: MutableList<GeoInfo>, users: MutableList<StreamlineUserStory>,collections: MutableList<ShowroomInfo>) {
        if (allEmpty(tags, places, users, collections)) {
            return
        }

        val allItems = discoverAdapter!!.items

        if (collections.size >= 1 && (tags.size + places.size + users.size) >= 5) {
            // Moves the collection from side to side. Example: if each addRow adds one entry and
            // items holds only the header (size 1), (1-1)%4 == 0 gives a type-2 row with the
            // collection first. At size 3, 2%4 == 2 gives a type-3 row with it last, and at size 5
            // the type-2 row comes back.
            if ((allItems.size-1) % 4 == 0) {
                discoverAdapter!!.addRow(ExploreData(1, pollRandomItem(tags, places, users, mutableListOf()), pollRandomItem(tags, places, users, mutableListOf()),pollRandomItem(tags, places, users, mutableListOf())))
                discoverAdapter!!.addRow(ExploreData(2,pollCollection(collections), pollRandomItem(tags, places, users, mutableListOf()), pollRandomItem(tags, places, users, mutableListOf())))
            } else {
                discoverAdapter!!.addRow(ExploreData(1, pollRandomItem(tags, places, users, mutableListOf()), pollRandomItem(tags, places, users, mutableListOf()),pollRandomItem(tags, places, users, mutableListOf())))
                discoverAdapter!!.addRow(ExploreData(3, pollRandomItem(tags, places, users, mutableListOf()), pollRandomItem(tags, places, users, mutableListOf()),pollCollection(collections)))
            }
        } else {
            discoverAdapter!!.addRow(ExploreData(1, pollRandomItem(tags, places, users, collections), pollRandomItem(tags, places, users, collections), pollRandomItem(tags, places, users, collections)))
        }

        updateAdapter(tags, places, users, collections)
    }

    /**
     * Picks a kind uniformly among the non-empty lists, not weighted by their sizes, then removes
     * and returns that list's first element. Returns null when all four lists are empty. Callers
     * pass an empty list for collections to keep collections out of the draw.
     */
    private fun pollRandomItem(tags: MutableList<TagPost>,places: MutableList<GeoInfo>, users: MutableList<StreamlineUserStory>,collections: MutableList<ShowroomInfo>):Any? {
        val arrayList = mutableListOf<Int>()
        if (tags.isNotEmpty()) {
            arrayList.add(1)
        }
        if (places.isNotEmpty()) {
            arrayList.add(2)
        }
        if (users.isNotEmpty()) {
            arrayList.add(3)
        }
        if (collections.isNotEmpty()) {
            arrayList.add(4)
        }

        if (arrayList.isEmpty())
            return null

        return when (arrayList.random()) {
                1->{
                    val post = (tags.firstOrNull())
                    post?.let { tags.remove(it) }
                    post
                }
                2->{
                    val geoInfo = (places.firstOrNull())
                    geoInfo?.let { places.remove(it) }
                    geoInfo
                }
                3->{
                    val user = (users.firstOrNull())
                    user?.let { users.remove(it) }
                    user
                }
                4->{
                    val collection = (collections.firstOrNull())
                    collection?.let { collections.remove(it) }
                    collection
                }
                else -> null
            }
    }

    /**
     * Removes and returns the first collection, or null if the list is empty.
     */
    private fun pollCollection(collections: MutableList<ShowroomInfo>): ShowroomInfo?{
        val collection = (collections.firstOrNull())
        collection?.let { collections.remove(it) }
        return collection
    }

    private fun openItem(item: DiscoverViewItem) {
        // Runs the expanded-state handling directly, which flattens the top bar, without checking
        // the sheet's actual state.
        onStateChanged(STATE_EXPANDED)

        // Uses the first non-null of collection, user story, tag post and geo info; if all four
        // are null, nothing is opened.
        val post = item.getCollection() as Any? ?:
        item.getUserStory() as Any? ?:
        item.getTagPost() as Any? ?:
        item.getGeoInfo() as Any?

        post?.let {
            val userStories = discoverAdapter!!.getFlattedItems(true)
            val arrayLists = mutableListOf<MutableList<Post>>()
            // Builds one list per flattened item: the wrapped post for a TagPost and an empty list
            // for anything else, so positions line up with the items.
            for (story in userStories) {
                if(story is TagPost){
                    arrayLists.add(listOf(story.post).toMutableList())
                }else{
                    arrayLists.add(mutableListOf())
                }
            }
            val postCube = PostCubePresenters.openWithRecommendedDiscoverItems(homeMapPage!!,homeMapPage!!.getVisibleBounds(),userStories.filterNotNull(),post,emptyList(),null)
            // Marks the opened presenter with the source "discover_recommended" before FeedUtils
            // shows it with the per-item post lists.
            postCube.arguments!!.putString("view_source", "discover_recommended")
            FeedUtils.openPresenter(homeMapPage!!, postCube, arrayLists)
        }


    }
}
