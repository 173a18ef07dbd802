/*
 * Shows one place on a map page, given its geo information directly or after fetching it by id.
 * showInfo packs the info, its position and a fixed zoom into the fragment arguments, and onCreate
 * unwraps the info into mInfo. Later lifecycle steps read mInfo to set the action bar title and to
 * call showLocationMarker and showGeoInfo.
 */
package com.talrato.placey.map

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.core.os.bundleOf
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.Geo
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.parceler.Parcels

/****
 * for the scenario to open one map with a Geo information only
 */
class SingleMapPage : BaseMapPage2() {
  private var viewCache: HashMap<Int, View?>? = null

  companion object {
    /**
     * Parcels.wrap makes the GeoInfo storable in the Bundle, and onCreate reads it back under the
     * same "data" key.
     */
    fun showInfo(fragment: LayerFragment, info: GeoInfo) {
      fragment.startFragment(SingleMapPage(), bundleOf(
          "data" to Parcels.wrap(info),
          "position" to info.position,
          "zoom" to 14.5f
      ))
    }

    fun openById(fragment: LayerFragment, id: String) {
      // start indicator
      LoadingIndicator.show(fragment.context)

      // On completion the indicator shown above is hidden before the result is handed to showInfo
      // through runWhenAdded.
      Geo.getPlace(id).then(object : ApiCallback<GeoInfo>() {
        override fun onCompleted(source: GeoInfo) {
          LoadingIndicator.hide()
          fragment.runWhenAdded { showInfo(fragment, source) }
        }
      })
    }
  }

  lateinit var mInfo: GeoInfo

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Arguments must be set and hold the "data" entry written by showInfo, because the !! throws
    // when arguments are null.
    mInfo = Parcels.unwrap(arguments!!.getParcelable<Parcelable>("data"))
  }

  override fun createLocationProvider() = MapLocationProvider.createEmptyProvider(this)

  override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
    super.onFragmentCreated(view, savedInstanceState)
    actionBar?.setTitle(mInfo.place.name)
  }

  override fun onMapAvailable(map: GoogleMap) {
    super.onMapAvailable(map)
    showLocationMarker(mInfo.position)
    showGeoInfo(mInfo)
  }

  /**
   * Any selection, whatever its position or list, just shows this page's own info again.
   */
  override fun onPoiSelected(position: LatLng, pois: List<PointOfInterest>) {
    showGeoInfo(mInfo)
  }

  /**
   * Left empty, so the base class's releaseMap code does not run for this page.
   */
  override fun releaseMap() {}

  override fun clearViewCache() {
    viewCache?.clear()
  }

  /**
   * The map is created on first use; a miss searches the current view and stores the result, even
   * a null one.
   */
  override fun findCachedView(id: Int): View? {
    if (viewCache == null)
      viewCache = HashMap()

    // look up the view by id once and keep it for later calls
    var cached = viewCache!![id]
    if (cached == null) {
      // With no view there is nothing to search, so nothing is cached.
      view ?: return null
      cached = view!!.findViewById(id)
      viewCache!![id] = cached
    }
    return cached
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // Clearing here keeps views from the destroyed hierarchy from being returned after the view is
    // recreated.
    clearViewCache()
  }
}
