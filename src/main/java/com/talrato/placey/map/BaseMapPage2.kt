package com.talrato.placey.map

import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.talrato.placey.R
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.ui.geoinfo.GeoinfoView

/**
 * A map page with the standard layout (action bar over the map) that shows a place's panel when
 * one of its points is tapped.
 */
abstract class BaseMapPage2 : BaseMapPage() {
    override val layoutResId: Int
        get() = R.layout.base_map_page

    override fun onMapReady(map: GoogleMap) {
        super.onMapReady(map)
        onMapAvailable(map)
    }

    /** The map is ready and its listeners are set. */
    open fun onMapAvailable(map: GoogleMap) {}

    /** A marker at the position, the camera centred on it at street zoom. */
    fun showLocationMarker(position: LatLng) {
        val map = getMap() ?: return
        map.addMarker(MarkerOptions().position(position))
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14.5f))
    }

    /** The place's panel over the map. */
    open fun showGeoInfo(info: GeoInfo) {
        GeoinfoView.showInFragment(this, info, null, false, true, null)
    }

    override fun onPoiClicked(item: PointOfInterest): Boolean {
        if (onPoiClickCallback == null) onPoiSelected(item.position, listOf(item))
        return super.onPoiClicked(item)
    }

    /** Points tapped at a position: their posts open (see [openPoiPresenter]). */
    open fun onPoiSelected(position: LatLng, pois: List<PointOfInterest>) {
        if (pois.isNotEmpty()) openPoiPresenter(pois[0], pois, null, null, null, null)
    }

    open fun releaseMap() {}

    open fun clearViewCache() {}

    open fun findCachedView(id: Int): View? = view?.findViewById(id)
}
