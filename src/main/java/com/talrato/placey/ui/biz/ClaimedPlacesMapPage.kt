package com.talrato.placey.ui.biz

import android.os.Bundle
import android.view.View
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.map.BaseMapPage2
import com.talrato.placey.map.LocationProvider
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.user.User
import com.google.android.gms.maps.model.LatLngBounds

/**
 * A business account's claimed places on the map (ClaimedPlaceManagementPage's "show on map"
 * row): the places handed in are the map's points (no area query), the camera starts on
 * the first one with a position, and a tapped place shows its panel.
 */
class ClaimedPlacesMapPage : BaseMapPage2() {
    private val places = ArrayList<GeoInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        places.addAll(requireArguments().getParcelableArrayList<GeoInfo>("places") ?: emptyList())
    }

    /** The claimed places inside the area, each its own point. */
    override fun createLocationProvider(): LocationProvider = object : LocationProvider(this) {
        override fun onQueryTiles(bounds: LatLngBounds, callback: LocationProvider.LocationCallback<LocationProvider.LocationResult>) {
            val inside = places.filter { it.hasValidPosition() && bounds.contains(it.position) }
            callback.accept(LocationProvider.LocationResult.LocationResultBuilder()
                    .setMajors(inside.map { PointOfInterest.from(it) }).build())
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        actionBar?.setTitle(requireArguments().getString("title"))
    }

    companion object {
        @JvmStatic
        fun show(fragment: LayerFragment, places: List<GeoInfo>, user: User) {
            val args = Bundle()
            args.putParcelableArrayList("places", ArrayList(places))
            args.putString("title", user.uid)
            places.firstOrNull { it.hasValidPosition() }?.let {
                args.putParcelable("position", it.position)
                args.putFloat("zoom", 14.5f)
            }
            fragment.startFragment(ClaimedPlacesMapPage(), args)
        }
    }
}
