/*
 * Map fragment where zooming is the only user interaction. Once the map is ready, its built-in
 * gestures and controls are turned off, and a FrameLayout wrapped around the map view handles
 * touches itself. A double tap zooms in one level, and a two-finger pinch becomes zoomBy updates
 * sent at most once per 50 ms. Both kinds of zoom use focusPoint when it is set. googleMap stays
 * null until getMapAsync delivers it, and the gesture handlers do nothing until then.
 */
package com.talrato.placey.map

import android.content.Context
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.talrato.placey.R
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import kotlin.math.log
import kotlin.math.min

class ZoomOnlyMap : SupportMapFragment() {

  /**
   * An inner class, so its handlers read the fragment's googleMap and focusPoint.
   */
  private inner class ZoomTouchLayout : FrameLayout {

    constructor(map: ZoomOnlyMap) : super(map.context!!)

    /**
     * -1 means no baseline span has been recorded yet for the current pinch.
     */
    private var lastSpan = -1f
    /**
     * Event time of the last camera update, used for the 50 ms limit; it is not reset between
     * pinches.
     */
    private var lastScaleTime = 0L

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
      override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        lastSpan = -1f
        return true
      }

      override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (null == googleMap) return false

        // The first scale event of a pinch only records the baseline, and zooming waits for an
        // event at least 50 ms after the previous update.
        if (lastSpan == -1f)
          lastSpan = detector.currentSpan
        else if (detector.eventTime - lastScaleTime >= 50) {
          // update the camera at most once every 50 ms
          lastScaleTime = detector.eventTime
          val update: CameraUpdate
          if (null != focusPoint) {
            // focusPoint is converted to screen pixels because zoomBy takes its focus as a screen
            // Point.
            val point = googleMap!!.projection.toScreenLocation(focusPoint)
            update = CameraUpdateFactory.zoomBy(computeZoomLevel(detector.currentSpan, lastSpan), point) ?: CameraUpdateFactory.zoomBy(computeZoomLevel(detector.currentSpan, lastSpan))
          } else
            update = CameraUpdateFactory.zoomBy(computeZoomLevel(detector.currentSpan, lastSpan))
          googleMap!!.animateCamera(update, 50, null)
          // The baseline moves to the current span, so each update zooms only by the change since
          // the last one.
          lastSpan = detector.currentSpan
        }
        return false
      }

      override fun onScaleEnd(detector: ScaleGestureDetector) {
        lastSpan = -1f
      }
    })

    private val tapListener = object : GestureDetector.SimpleOnGestureListener() {
      override fun onDoubleTap(e: MotionEvent): Boolean {
        if (null == googleMap) return false

        val zoom = googleMap!!.cameraPosition.zoom
        // Capped at 20, the value also passed to setMaxZoomPreference in onAttach; e.g. 19.5 becomes 20.
        if (zoom < 20) {
          val newZoom = min(zoom + 1, 20f)
          // Zooms toward focusPoint if set, otherwise keeps the current center.
          val position = focusPoint ?: googleMap!!.cameraPosition.target
          googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(position, newZoom))
        }
        // Returns true even at the cap, so dispatchTouchEvent treats any double tap as consumed.
        return true
      }
    }

    private val gestureDetector = GestureDetector(context, tapListener)

    /**
     * Dividing by log(1.55, 1.55), which is 1, leaves log base 1.55 of the span ratio; e.g. spans
     * 310 after 200 give ratio 1.55 and +1 level, while halving the span gives about -1.58.
     */
    private fun computeZoomLevel(newSpan: Float, oldSpan: Float): Float {
      val ratio = newSpan / oldSpan
      val powBase = 1.55
      return (log(ratio.toDouble(), powBase) / log(powBase, powBase)).toFloat()
    }

    /**
     * The tap detector sees every event first. Events it does not consume go to the scale detector
     * if they use several fingers, and those never reach the map; single-finger events pass on to
     * the child views.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
      if (gestureDetector.onTouchEvent(ev))
        return true
      return if (ev.pointerCount > 1) scaleDetector.onTouchEvent(ev) else super.dispatchTouchEvent(ev)
    }
  }

  private var viewCache: HashMap<Any, Any>? = null
  private var googleMap: GoogleMap? = null
  /**
   * When non-null, both zoom gestures center on this location instead of the camera target.
   */
  private var focusPoint: LatLng? = null

  override fun onAttach(context: Context) {
    super.onAttach(context)

    getMapAsync(object : OnMapReadyCallback {
      override fun onMapReady(googleMap: GoogleMap) {
        this@ZoomOnlyMap.also {
          googleMap.setBuildingsEnabled(false)
          googleMap.setIndoorEnabled(false)
          googleMap.setOnMarkerClickListener(MarkerClickConsumer)
          googleMap.setMaxZoomPreference(20f)
          googleMap.setMapStyle(com.google.android.gms.maps.model.MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style))

          // With these off, users can zoom only through ZoomTouchLayout's handlers.
          googleMap.uiSettings.also {
            it.isCompassEnabled = false
            it.isMapToolbarEnabled = false
            it.isRotateGesturesEnabled = false
            it.isScrollGesturesEnabled = false
            it.isTiltGesturesEnabled = false
            it.isZoomGesturesEnabled = false
            it.isZoomControlsEnabled = false
          }
          // Stored after configuration, so gestures act only on a map that is fully set up.
          it.googleMap = googleMap
        }
      }
    })
  }

  override fun onCreateView(layoutInflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
    val mapView = super.onCreateView(layoutInflater, parent, savedInstanceState)
    // Wrapping the map view lets the layout's dispatchTouchEvent see touches before the map does.
    return ZoomTouchLayout(this).also {
      it.addView(mapView)
    }
  }

  fun clearViewCache() {
    viewCache?.clear()
  }

  override fun onDestroyView() {
    super.onDestroyView()

    clearViewCache()
  }
}
