package com.talrato.placey.map

import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.Gson
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.PlacePostList
import com.talrato.placey.model.Viewport
import com.talrato.placey.util.FeedUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.Geo

/**
 * The map pages' provider by default: the places of the area and their posts from the backend
 * (Geo.getInfinitePlaces with the area as viewport), each place a
 * [com.talrato.placey.map.model.PointOfInterest] carrying its newest post, if any.
 */
open class MapLocationProvider(page: Fragment?) : LocationProvider(page) {
    override fun onQueryTiles(bounds: LatLngBounds, callback: LocationCallback<LocationResult>) {
        val viewport = Viewport(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude)
        Geo.getInfinitePlaces(bounds.center, viewport, "", null).then(object : ApiCallback<String>() {
            override fun onCompleted(json: String) {
                val places = Gson().fromJson(json, PlacePostList::class.java).items
                val points = places.map { placePost ->
                    val newest = placePost.posts.maxByOrNull { it.createdAt }
                    (if (newest != null) FeedUtils.toPointOfInterest(newest) else PointOfInterest()).apply { place = placePost.placeInfo }
                }
                callback.accept(LocationResult.LocationResultBuilder().setPointsOfInterest(points).build())
            }
        })
    }

    companion object {
        /** A provider that finds nothing anywhere, for pages that place their own markers. */
        @JvmStatic
        fun createEmptyProvider(page: Fragment?): MapLocationProvider = object : MapLocationProvider(page) {
            override fun onQueryTiles(bounds: LatLngBounds, callback: LocationCallback<LocationResult>) {
                callback.accept(LocationResult.LocationResultBuilder().build())
            }
        }
    }
}
