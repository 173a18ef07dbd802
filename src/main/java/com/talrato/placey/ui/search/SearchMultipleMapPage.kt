/*
 * Shows every place matching a keyword on the map instead of a single place. Its location provider
 * asks RecommendApi for places by keyword within each queried bounds, and keeps those from two
 * response lists in a shared pois list. Places that have posts go to the mixed bottom list, and
 * all places are returned to the map as points of interest. The base page's recommendation loading
 * is turned off and the camera is cached on resume. Clicks in the bottom list open a post cube
 * whose view source tag routes its actions back to that list, and start launches the page for a
 * result with a place and an initial camera.
 */
package com.talrato.placey.ui.search

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.talrato.app.base.DataCache
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.map.LocationProvider
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.search.bottom.MixedBottomSwipeView
import com.talrato.placey.ui.search.bottom.SearchBottomSwipeView
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.RecommendApi
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.json.JSONObject
import org.parceler.Parcels

class SearchMultipleMapPage : SearchMapPage() {

    override fun createLocationProvider(): LocationProvider? {
        return object : LocationProvider(this) {

            override fun onQueryTiles(bounds: LatLngBounds,
                                      callback: LocationProvider.LocationCallback<LocationProvider.LocationResult>) {
                // The keyword is the name of the place the page was opened with.
                RecommendApi.queryGeoList(mInfo.place.name, bounds).then(object : ApiCallback<JSONObject>() {

                    override fun onCompleted(jsonObject: JSONObject) {
                        // Each response replaces the list instead of appending to it, so only the
                        // latest bounds' places remain, with places under geo_list_with_post
                        // first.
                        val pois = pois.apply { clear() }
                        pois.addAll(parsePois(jsonObject, "geo_list_with_post"))
                        pois.addAll(parsePois(jsonObject, "geo_list"))

                        // Only places that have a post reach the bottom list, converted back to
                        // GeoInfo; all places, with or without posts, go to the map callback.
                        val posts = pois
                                .filter { it.hasPost() }
                                .map { GeoInfo.from(it) }
                        runWhenAdded {
                            bottomSwipeView?.items = posts
                        }

                        callback.accept(LocationProvider.LocationResult.LocationResultBuilder().setPointsOfInterest(pois).build())
                    }
                })
            }

        }
    }

    /**
     * Shared across every provider response; it holds only the places of the last completed query.
     */
    private val pois = mutableListOf<PointOfInterest>()

    /** The places listed under key in the answer, as map points. */
    private fun parsePois(json: JSONObject, key: String): List<PointOfInterest> {
        // optJSONArray gives null for a missing or non-array key, which becomes an empty list, so
        // either list may be absent.
        val array = json.optJSONArray(key) ?: return listOf()
        // Each entry is parsed to GeoInfo and then wrapped as a point; an entry that is not an
        // object makes getJSONObject throw.
        return (0 until array.length()).map { PointOfInterest.from(GeoInfo.parse(array.getJSONObject(it))) }
    }

    override fun onMapReady(map: GoogleMap) {
        super.onMapReady(map)
        // 因為有 bottom swipe
        val dp16 = DisplayUtils.dpToPx(16)
        // 16dp of padding on every side keeps map controls and camera fits away from the screen
        // edges.
        map.setPadding(dp16, dp16, dp16, dp16)
    }

    override fun onMapResumed() {
        super.onMapResumed()
        // The camera target and zoom are stored under the reserved_camera keys in the shared cache
        // on every resume, replacing the previous values.
        DataCache.getInstance().put("reserved_camera:position", getMap()!!.cameraPosition.target)
        DataCache.getInstance().put("reserved_camera:zoom", getMap()!!.cameraPosition.zoom)
    }

    override fun createBottomSwipeView(): SearchBottomSwipeView<Any>? {
        return MixedBottomSwipeView(this)
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        setScreenName("Discover_SearchKeywordMap")
        // Disables the base page's recommendation query, because the bottom list is filled from
        // the keyword results instead.
        setRecommendEnabled(false)
    }

    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        // This tag is the one set in onItemClick, so actions from cubes opened from the list go
        // back to it; all other actions go to the place panel.
        if ("bottom_swipeview:multiple" == viewSource) {
            bottomSwipeView?.onPostAction(presenter, viewSource, data)
        } else {
            super.onPostAction(presenter, viewSource, data)
        }
    }

    override fun onGeoinfoViewStatePreChanged(view: GeoinfoView, newState: Int) {
        super.onGeoinfoViewStatePreChanged(view, newState)
        // Runs after the base class has handled states 2 and 3: panel state 0 brings the bottom
        // list back and re-offsets the location button, and state 1 hides the list.
        when (newState) {
            0 -> {
                bottomSwipeView?.apply {
                    visibility = View.VISIBLE
                    setMyLocationButtonMargin(currentHeight)
                }
            }
            1 -> {
                bottomSwipeView?.apply {
                    visibility = View.GONE
                }
            }
        }
    }

    override fun onItemClick(position: Int, item: Any, items: List<Any>) {
        // Passes the visible bounds, all current list items, the clicked item, an empty list and
        // null, then tags the returned arguments with this list's view source.
        val arguments = PostCubePresenters.openWithRecommendedDiscoverItems(this, getVisibleBounds(), items, item, listOf(), null).apply {
            arguments?.putString("view_source", "bottom_swipeview:multiple")
        }

        FeedUtils.openPresenter(this, arguments)
    }

    companion object {

        private val TAG = SearchMultipleMapPage::class.java.simpleName

        @JvmStatic
        fun start(layerFragment: LayerFragment, info: GeoInfo, position: LatLng, zoom: Float) {
            layerFragment.startFragmentForResult(SearchMultipleMapPage(), SearchMapPage.REQUEST_CODE,
                    bundleOf("data" to Parcels.wrap(info),
                            "position" to position, "zoom" to zoom))
        }

    }

}
