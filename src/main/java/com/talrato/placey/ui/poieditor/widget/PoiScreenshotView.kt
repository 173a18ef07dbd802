/*
 * Shows a 90 dp strip with a static map snapshot of a position, overlaid by a dark mask and a
 * centred "edit location on map" label. The position comes either directly from setLocation or
 * from geocoding an address in setAddress. A snapshot needs both a position and a laid-out size.
 * setLocation captures at once only when sizeMeasured is set. onSizeChanged sets that flag and
 * posts a capture whenever a position exists, so either order of layout and setLocation leads to a
 * capture.
 */
package com.talrato.placey.ui.poieditor.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.TextView
import com.talrato.app.function.Consumer
import com.talrato.placey.R
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.ui.geoinfo.MapSnapshotter
import com.talrato.placey.widget.easyview.FreeLayout
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PoiScreenshotView: FreeLayout {
    var mapImage: ImageView? = null
    var maskView: View? = null
    var addText: TextView? = null

    private var position: LatLng? = null
    var mPosition: LatLng?
        get() = position
        set(loc) { position = loc }

    var sizeMeasured = false

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setup(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup(context)
    }

    constructor(context: Context) : super(context) {
        setup(context)
    }

    private fun captureMap() {
        // snapshot the map area covered by this view's bounds
        val snapshotter = MapSnapshotter(Rect(left, top, right, bottom), true)
        snapshotter.setCacheEnabled(true)
        snapshotter.snapshot(this, position, 14.5f, Consumer<Bitmap> { bitmap -> mapImage?.setImageBitmap(bitmap) })
    }

    private fun setup(context: Context) {
        FreeLayout(context).also { addFreeView(it, MATCH_PARENT, WRAP_CONTENT) }.apply {
            this@PoiScreenshotView.setHeightInDp(this, 90f)
            mapImage = ImageView(context).also { addFreeView(it, MATCH_PARENT, MATCH_PARENT) }
            // The mask is added after the image so it is drawn over the map, and the text is added
            // last so it sits on top of the mask.
            maskView = View(context).also { addFreeView(it, MATCH_PARENT, MATCH_PARENT) }.apply { setBackgroundColor(0xaa000000.toInt()) }
            addText = TextView(context).also { addFreeView(it, MATCH_PARENT, MATCH_PARENT) }.apply {
                setTextColor(0xffffffff.toInt())
                gravity = Gravity.CENTER
                textSize = 14f
                setText(R.string.edit_location_on_map)
            }
        }
    }

    /**
     * When no position has been set, this falls back to the current position from LocationService
     * without storing it.
     */
    fun getLocation(): LatLng? = position ?: LocationService.getService(context).getCurrentLatLng()

    fun isMaskShown(): Boolean {
        // isShown is also false when an ancestor is hidden or the view is not attached, not only
        // when the mask itself is invisible.
        return maskView?.isShown ?: false
    }

    fun setMaskVisible(visible: Boolean) {
        maskView?.visibility = if (visible) VISIBLE else INVISIBLE
        addText?.visibility = if (visible) VISIBLE else INVISIBLE
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        sizeMeasured = true

        // Posting defers the capture until after the current layout pass, so the bounds used in
        // captureMap are final.
        post {
            if (mPosition != null) captureMap()
        }
    }

    fun setAddress(address: String, callback: (Boolean, String?, String?) -> Unit) {
        GlobalScope.launch(Dispatchers.Default) {
            var country: String? = null
            var city: String? = null
            val pair = try {
                LocationService.getService(context).getLocationsByName(address, 1).firstOrNull()?.let {
                    country = it.countryName
                    // joinToString writes null parts as "null". For example, with only locality
                    // "X" set, city becomes "null#null#X#null".
                    city = listOf(it.adminArea, it.subAdminArea, it.locality, it.subLocality).joinToString("#")
                    address to LatLng(it.latitude, it.longitude)
                }
            } catch (e: IOException) { e.printStackTrace(); null }

            withContext(Dispatchers.Main) {
                pair?.let {
                    // The position is stored, and captured if the view is measured, before the
                    // callback runs on the main thread.
                    setLocation(it.second)
                    callback(true, country, city)
                } ?: callback(false, country, city)
            }
        }
    }

    fun setLocation(position: LatLng) {
        this.position = position
        if (position != null && sizeMeasured) captureMap()
    }
}
