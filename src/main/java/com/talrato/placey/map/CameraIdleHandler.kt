package com.talrato.placey.map

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.ViewGroup
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.talrato.app.function.Consumer

/**
 * A map snapshot taken once the camera settles: a hidden MapView the size of the parent is added to
 * it and centred on a place; each camera idle goes to [onCameraIdle], which calls [takeSnapshot]
 * when the map is where it should be. The snapshot is clipped to [clipBound] and the view removed.
 */
abstract class CameraIdleHandler(private val clipBound: Rect) : GoogleMap.OnCameraIdleListener {
    private var mapView: MapView? = null
    private var map: GoogleMap? = null
    private var latLng: LatLng? = null
    private var zoom = 0f
    private var listener: Consumer<Bitmap>? = null

    /** Called on each camera idle of the map. */
    abstract fun onCameraIdle(map: GoogleMap, latLng: LatLng, zoom: Float, listener: Consumer<Bitmap>)

    fun capture(parent: ViewGroup, latLng: LatLng, zoom: Float, listener: Consumer<Bitmap>) {
        this.latLng = latLng
        this.zoom = zoom
        this.listener = listener
        val view = MapView(parent.context)
        view.alpha = 0f
        parent.addView(view, ViewGroup.LayoutParams(Math.max(1, parent.width), Math.max(1, parent.height)))
        mapView = view
        view.onCreate(null)
        view.getMapAsync { map ->
            this.map = map
            map.setOnCameraIdleListener(this)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
        }
    }

    override fun onCameraIdle() {
        val map = map ?: return
        onCameraIdle(map, latLng ?: return, zoom, listener ?: return)
    }

    fun takeSnapshot(listener: Consumer<Bitmap>) {
        val map = map ?: return
        map.setOnCameraIdleListener(null)
        map.snapshot { bitmap ->
            mapView?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                view.onDestroy()
            }
            mapView = null
            if (bitmap == null) return@snapshot
            val width = Math.min(clipBound.width(), bitmap.width - clipBound.left)
            val height = Math.min(clipBound.height(), bitmap.height - clipBound.top)
            listener.accept(if (width > 0 && height > 0) Bitmap.createBitmap(bitmap, clipBound.left, clipBound.top, width, height) else bitmap)
        }
    }
}
