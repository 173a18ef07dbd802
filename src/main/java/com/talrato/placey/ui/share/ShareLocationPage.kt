/*
 * A share page for one GeoInfo. It supplies share texts, drops the Instagram targets and renders a
 * map snapshot behind a location marker. createContentView hides the marker and lays a white cover
 * view over the parent, and createContainerView registers a one-shot layout listener. On first
 * layout the listener asks CameraIdleCallback to capture the map at the geo position and zoom
 * 14.5. The first camera idle nudges the camera and a later one takes the snapshot.
 * ScreenshotCallback fades the bitmap in, then shows the marker and removes the cover. The bitmap
 * is kept so it can be recycled on destroy.
 */
package com.talrato.placey.ui.share

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.map.CameraIdleHandler
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.service.avatar.AvatarExporter
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.formatCompactNumber
import com.talrato.sdk.UserConfig
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

class ShareLocationPage : SharePage() {

    companion object {
        private val TAG = ShareLocationPage::class.java.simpleName

        @JvmStatic
        fun launch(fragment: LayerFragment, geoInfo: GeoInfo) {
            // mGeoInfo is lateinit and is assigned only here before the fragment starts, so a page
            // created any other way throws on its first mGeoInfo access.
            fragment.startFragment(ShareLocationPage().apply { mGeoInfo = geoInfo })
        }
    }

    private var screenshot: Bitmap? = null
    private var backgroundView: View? = null
    private lateinit var mGeoInfo: GeoInfo

    /**
     * A relative image path built from the id, e.g. id 42 gives "geo-p/42.jpg".
     */
    override fun getShareText() = "geo-p/${mGeoInfo.id}.jpg"

    /**
     * Filters a mutable copy of the base targets, removing both Instagram buttons by icon
     * resource. Removing through the iterator avoids a ConcurrentModificationException.
     */
    override fun loadShareTargets() = super.loadShareTargets().toMutableList().apply {
        val iterator = iterator()
        while (iterator.hasNext()) {
            val option = iterator.next()
            when (option.iconResId) {
                R.drawable.instagram_button, R.drawable.instagram_stories_button -> iterator.remove()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each getter reads mGeoInfo when called. The description is two strings joined by a
        // newline, the second holding compact-formatted post and follower counts.
        shareContentProvider = object : SharePage.ShareContentProvider {
            override fun getImageUrl() = "geo-p/${mGeoInfo.id}.jpg"

            override fun getShareTitle() = getString(R.string.share_out_location, mGeoInfo.name)

            override fun getPath() = "1"

            override fun getId() = mGeoInfo.id

            override fun getDescription() = "${getString(R.string.share_on_talrato, mGeoInfo.name)}\n${getString(R.string.share_email_description,
                    formatCompactNumber(mGeoInfo.count.postCount), formatCompactNumber(mGeoInfo.count.followerCount))}"
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        setScreenName("GeoinfoShareView")
    }

    override fun onDestroyFragment(view: View) {
        super.onDestroyFragment(view)

        // Recycles only if not already recycled. After this the bitmap can no longer be drawn.
        screenshot?.apply {
            if (!isRecycled) recycle()
        }
    }

    /**
     * The listener is added before the first layout so the snapshot starts once the container has
     * real dimensions.
     */
    override fun createContainerView(container: ViewGroup) = super.createContainerView(container).apply {
        // take out the map snapshot
        viewTreeObserver.addOnGlobalLayoutListener(ScreenshotLayoutListener(this@ShareLocationPage, this))
    }

    override fun onBindInfoView(view: TextView) {
        view.text = highlightText(mGeoInfo.name, listOf(mGeoInfo.name))
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup): View {
        val root = inflater.inflate(R.layout.share_location_view, parent, false)

        // hide marker
        root.findViewById<View>(R.id.markerImageView).visibility = View.INVISIBLE

        // A white cover that hides the content until the snapshot is in place.
        backgroundView = View(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.WHITE)
        }
        // Added to parent, not to root, so showMarkerAndRemoveBackground removes it through
        // whatever parent it ends up in.
        parent.addView(backgroundView)

        return root
    }

    // step 1. captureMapSnapshot()
    private fun captureMapSnapshot(view: View, listener: Consumer<Bitmap>) {
        // The clip is a square as wide as the container, e.g. 1080 px wide gives a 1080×1080 rect,
        // passed for both rect arguments.
        val container = view.parent as ViewGroup
        val clipRect = Rect(0, 0, container.width, container.width)
        CameraIdleCallback(view, clipRect, clipRect)
            .capture(container, this.mGeoInfo.position, 14.5f, listener)
    }

    // step 2. showMarkerAndRemoveBackground()
    private fun showMarkerAndRemoveBackground(view: View) {
        // show marker
        view.findViewById<View>(R.id.markerImageView).visibility = View.VISIBLE

        // Does nothing if no cover was created.
        backgroundView?.run {
            (parent as ViewGroup).removeView(this)
        }
    }

    override fun onBindContainerView(view: View) {
        // On success it logs the share event and loads the cached file named from the user id and
        // "anim_00100". The view update is posted to the main thread. On failure nothing is shown.
        AvatarExporter.obtain(context!!).exportAnimationAvatar("anim_00100") { result ->
            if (result.success) {
                Analytics.logEvent("Share_Geoinfo")
                val thumbnail = FileSystem.getSnapshotCacheFile("${UserConfig.getUserId()}-anim_00100")
                runOnMainThread {
                    view.findViewById<ImageView>(R.id.avatarImageView).setImageURI(Uri.fromFile(thumbnail))
                }
            }
        }
    }

    private class ScreenshotLayoutListener(private val page: ShareLocationPage, private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removed before capturing so later layout passes do not start more captures.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            page.captureMapSnapshot(view, ScreenshotCallback(page, view))
        }
    }

    private class ScreenshotCallback(private val page: ShareLocationPage, private val view: View) : Consumer<Bitmap> {
        /**
         * Stores the bitmap for recycling, fades it from alpha 0 to 1 over 200 ms, and only then
         * reveals the marker and drops the cover.
         */
        override fun accept(value: Bitmap) {
            page.screenshot = value
            val imageView = view.findViewById<ImageView>(R.id.screenshotImageView)
            imageView.alpha = 0f
            imageView.setImageBitmap(value)
            imageView.animate().alpha(1f).apply {
                duration = 200
            }

            page.showMarkerAndRemoveBackground(view)
        }
    }

    private class CameraIdleCallback(private val view: View, rect: Rect, clipBound: Rect) : CameraIdleHandler(clipBound) {
        /**
         * Set on the first idle, so every later idle takes a snapshot instead of moving the
         * camera.
         */
        private var mapReady = false

        override fun onCameraIdle(map: GoogleMap, latLng: LatLng, zoom: Float, listener: Consumer<Bitmap>) {
            Logger.log(TAG, "onCameraIdle:: $latLng, zoom: $zoom")

            // first idle: shift the camera by half the marker's height; the next idle takes the snapshot
            if (!mapReady) {
                mapReady = true

                // Projects the position to screen, moves the point up by half the marker height
                // and projects it back. Centering there puts the location that many pixels below
                // center, e.g. a 100 px marker gives a 50 px shift.
                val projection = map.projection
                val point = projection.toScreenLocation(latLng).apply {
                    y -= view.findViewById<View>(R.id.markerImageView).height / 2
                }
                val target = projection.fromScreenLocation(point)

                map.animateCamera(CameraUpdateFactory.newLatLng(target))
            } else {
                // The snapshot is taken only after the camera has settled from the nudge.
                takeSnapshot(listener)
            }
        }
    }
}
