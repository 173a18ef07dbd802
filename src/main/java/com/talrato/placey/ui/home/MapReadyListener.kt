/*
 * Sets the starting camera once a LatLng is received. For a valid point, it fetches that point's
 * viewport and picks a zoom that fits the viewport into the map container. For an invalid point,
 * it uses the default center at zoom 2. Loading is shown first, and moveCamera is deferred through
 * runOnMapReady in both branches.
 */
package com.talrato.placey.ui.home

import android.widget.FrameLayout
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.Viewport
import com.talrato.placey.util.GeoUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.Geo
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.placey.map.util.MapZoomUtils

class MapReadyListener(private val page: HomeMapPage) : Consumer<LatLng> {
  override fun accept(lng: LatLng) {
    Logger.log(HomeMapPage.TAG, "  - onMapReady: moveCameraImmediately: $lng")
    page.setLoadingVisible(true)

    if (GeoUtils.isValid(lng)) {
      Geo.getViewport(lng).then(object : ApiCallback<Viewport?>() {
        override fun onCompleted(viewport: Viewport?) {
          val builder: LatLngBounds.Builder = LatLngBounds.Builder()
          // 14.5 stays as the zoom when the viewport comes back null.
          var zoom = 14.5f

          viewport?.let {
            builder.include(LatLng(it.SWy, it.SWx))
            builder.include(LatLng(it.NEy, it.NEx))

            val pb = builder.build()
            // Bounds come from the SW and NE corners, with y as latitude and x as longitude. The
            // fitted zoom is lowered by one, for example 12 becomes 11, so the camera sits one
            // level further out than the fit.
            zoom = MapZoomUtils.getZoomLevel(
                pb,
                page.requireView().findViewById<FrameLayout>(R.id.map_container).width,
                page.requireView().findViewById<FrameLayout>(R.id.map_container).height
            ).toFloat() - 1f
          }
          // The camera centers on lng itself, not on the viewport's center.
          val update: CameraUpdate = CameraUpdateFactory.newLatLngZoom(lng, zoom)

          page.runOnMapReady {
            page.getMap()?.moveCamera(update)
          }
        }
      })
    } else {
      val update: CameraUpdate = CameraUpdateFactory.newLatLngZoom(MapZoomUtils.DEFAULT_CENTER, 2f)
      page.runOnMapReady { page.getMap()?.moveCamera(update) }
    }
  }
}
