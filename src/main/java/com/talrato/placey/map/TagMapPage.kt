/*
 * Shows a map of the places tagged with one hashtag and can add a bottom swipe grid of the same
 * posts. `open` checks the position, builds the arguments (`data` tag, `position`, zoom, optional
 * `bottom_swipe_view` flag) and starts the page. `onCreate` reads the tag, and the location
 * provider queries `Geo.queryByTag` for each visible bounds. Each query yields map points for the
 * map and posts for the grid. The swipe view exists only after `onInitialPositionLocated`, so
 * every use of it is null-safe. Feeds opened from the map or the grid carry a view source that
 * `onClosePresenter` uses to route their close.
 */
package com.talrato.placey.map

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.util.json.JSONs
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.map.widget.major.MajorVideoView
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.search.SearchMapPage
import com.talrato.placey.ui.search.bottom.SearchBottomSwipeView
import com.talrato.placey.ui.search.bottom.TagBottomSwipeView
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.BottomSwipeView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.Geo
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.common.base.Function
import org.json.JSONObject

class TagMapPage : BaseMapPage2(), SearchBottomSwipeView.BottomItemClickListener<Post> {
    private lateinit var mTag: String
    /**
     * Stays null unless the `bottom_swipe_view` argument is true, and until the initial position
     * has been located.
     */
    private var searchSwipeView: SearchBottomSwipeView<Post>? = null

    /**
     * `collapseIfOpen` returning true consumes the press. A null view or false falls through to
     * the default handling.
     */
    override fun onBackPressed(): Boolean = (searchSwipeView?.collapseIfOpen() ?: false) || super.onBackPressed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `!!` throws on creation when `data` is missing. `open` always supplies it.
        mTag = arguments?.getString("data")!!
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        actionBar?.setTitle(getString(R.string.hashtag, mTag))

        if (arguments?.getBoolean("bottom_swipe_view", false) == true) {
            actionBar?.setOnClickListener {
                // This closes the page with RESULT_OK and the tag only when the swipe view did not
                // consume the press. If `searchSwipeView` is still null, the comparison is false
                // and nothing happens.
                if (searchSwipeView?.collapseIfOpen() == false) {
                    finishFragment(Activity.RESULT_OK, bundleOf("data" to mTag))
                }
            }
        }
    }

    override fun createLocationProvider(): LocationProvider {
        return object : LocationProvider(this@TagMapPage) {
            override fun onQueryTiles(bounds: LatLngBounds, callback: LocationProvider.LocationCallback<LocationProvider.LocationResult>) {
                // Called with the bounds of the tiles being shown. Each call issues a separate tag
                // query limited to those bounds.
                Geo.queryByTag(mTag, bounds).then(object : ApiCallback<JSONObject>() {
                    override fun onCompleted(jsonObject: JSONObject) {
                        val geoList = JSONs.toList(jsonObject.getJSONArray("geo_list"),
                                Function<JSONObject, GeoInfo> { GeoInfo.parse(it) })
                        val poiList = arrayListOf<PointOfInterest>()
                        val postList = arrayListOf<Post>()
                        // Building both lists at the same index keeps `poiList`, `postList` and
                        // `geoList` in the same order.
                        for (i in geoList.indices) {
                            poiList.add(PointOfInterest.from(geoList[i]))
                            postList.add(Post().from(geoList[i].postMin).also {
                                // `onItemClick` reads `geo.id` from these posts, so `geo` must be
                                // set here.
                                it.geo = geoList[i]
                            })
                        }
                        val result = LocationProvider.LocationResult.LocationResultBuilder().apply { setPointsOfInterest(poiList) }.build()
                        // Before the swipe view exists, the parsed posts are dropped and only the
                        // map gets results. The assignment is posted to the main thread because it
                        // updates a view.
                        if (null != searchSwipeView) {
                            runOnMainThread {
                                searchSwipeView?.items = postList
                            }
                        }
                        // The map callback receives the points whether or not a swipe view is
                        // present.
                        callback.accept(result)
                    }
                })
            }
        }
    }

    override fun onClosePresenter(presenter: PostCubePresenter<*, *>?, viewSource: String, data: Bundle) {
        Analytics.trackScreen(screenName = "Search_MapView")
        // This matches the view source set in `onItemClick`. Feeds opened from the grid report
        // back to the swipe view, and all others go to the map.
        if ("bottom_swipeview:tag" == viewSource) {
            searchSwipeView?.onPostAction(presenter!!, viewSource, data)
        } else {
            super.onClosePresenter(presenter, viewSource, data)
        }
    }

    override fun onInitialPositionLocated() {
        super.onInitialPositionLocated()

        if (arguments?.getBoolean("bottom_swipe_view", false) == true) {
            val bsv = TagBottomSwipeView(this)
            bsv.onItemClickListener = this
            // Map padding follows the sheet's current height only in states 1 and 2. Other states
            // leave the padding unchanged.
            bsv.setOnViewStateChangeListener { _, _, _ ->
                if (bsv.state == 1 || bsv.state == 2) {
                    adjustMapPadding(bsv.currentHeight)
                }
            }
            bsv.show()
            // Assigned after `show`, so the query callback and back handling see the view only
            // from this point.
            searchSwipeView = bsv
        }
    }

    override fun openPoiPresenter(focusedItem: PointOfInterest, items: List<PointOfInterest>,
                          onMapBubbleClick: Consumer<GeoInfo>?, onRefresh: Consumer<PointOfInterest>?, onPageFinish: Callback?, onFail: Callback?) {
        // The `poi` view source sends this feed's close to the default handling in
        // `onClosePresenter`. Refresh reports the currently focused item. Failure shows a
        // not-found dialog.
        FeedUtils.openPresenter(this, createPresenter(items, getAdsPosts()).also { it.arguments?.putString("view_source", "poi") }, null,
                Callback { onRefresh?.accept(getFocusedItem()) },
                onPageFinish,
                Callback {
                    val dialog = DialogBuilder.create(context)
                    dialog.setMessage(R.string.feed_not_found)
                    dialog.addOkButton()
                    showPopup(dialog)
                })
    }

    override fun onMajorVideoViewClick(majorVideoView: MajorVideoView, items: List<PointOfInterest>) {
        Analytics.logEvent("Search_MapBubbleClick")
        super.onMajorVideoViewClick(majorVideoView, items)
    }

    override fun createPresenter(source: List<PointOfInterest>, adsList: List<AdsPost>): PostCubePresenter<String, Int> {
        val idList = ArrayList<String>(source.size)
        source.forEach { idList.add(it.place.id) }
        // Ids keep the order of `source`, and the feed starts at the first entry. For POIs A, B, C
        // the list is [A, B, C] and the feed starts at A. An empty list throws on `source[0]`.
        return PostCubePresenters.createTagPresenter(this, mTag, idList, source[0].place.id, adsList)
    }

    override fun onMapClick() {
        super.onMapClick()
        // Tapping the map collapses the sheet as well as doing the base handling.
        searchSwipeView?.changeState(BottomSwipeView.STATE_COLLAPSED)
    }

    override fun onItemClick(position: Int, item: Post, items: List<Post>) {
        val idList = ArrayList<String>(items.size)
        // Relies on `geo` having been set on every post in the query callback. Clicking the second
        // of posts P1, P2, P3 opens a feed over [P1.geo.id, P2.geo.id, P3.geo.id] that starts at
        // P2.geo.id.
        items.forEach { idList.add(it.geo.id) }
        val presenter = PostCubePresenters.createTagPresenter(this, mTag, idList, item.geo.id, getAdsPosts())
        presenter.arguments?.putString("view_source", "bottom_swipeview:tag")
        Analytics.logEvent("Search_GridVideoClick")
        FeedUtils.openPresenter(this, presenter, null, null, null, null)
    }

    companion object {
        fun open(host: LayerFragment, tag: String, position: LatLng, bottomSwipeView: Boolean = false,
                 onPageFinish: Consumer<Boolean>? = null) {
            // With an invalid position no page opens. `onPageFinish` gets false at once and true
            // when the not-found dialog is dismissed.
            if (!GeoUtils.isValid(position)) {
                onPageFinish?.accept(false)
                val dialog = DialogBuilder.create(host.context)
                dialog.setMessage(R.string.feed_not_found)
                dialog.setOnDismissListener { onPageFinish?.accept(true) }
                dialog.addOkButton()
                host.showPopup(dialog)
                return
            }

            // The page hides the bottom navigation and opens at zoom 8.
            TagMapPage().also { it.isBottomNavigationShown = false }.also {
                val bundle = bundleOf("data" to tag,
                        "position" to position,
                        "zoom" to 8.0f)
                Analytics.trackScreen(screenName = "Search_MapView")

                // With the grid, the page is started for a result under
                // `SearchMapPage.REQUEST_CODE`. This lets the action bar's RESULT_OK carrying the
                // tag reach the host. Without the grid no result is expected.
                if (bottomSwipeView) {
                    bundle.putBoolean("bottom_swipe_view", true)
                    host.startFragmentForResult(it, SearchMapPage.REQUEST_CODE, bundle)
                } else {
                    host.startFragment(it, bundle)
                }
            }
        }
    }

}
