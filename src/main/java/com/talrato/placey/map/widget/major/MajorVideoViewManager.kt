/*
 * Places video views over the map's marker positions and runs the go-global preview player and its
 * one-time tutorial overlay. refreshMarkers builds a new set of views from the cluster renderer's
 * items and hands them to applyVideoBatch. Both compare against queryTimestamp, so markQueryTime
 * must run before a refresh, or the refresh returns without doing anything. primaryView and
 * goGlobalView are long-lived views whose releaseNow does nothing; they are kept out of batches
 * and are always brought to the front. The companion's enabledFlag selects the go-global
 * behaviour: true uses the player and mask, false uses the tutorial, and null uses neither.
 */
package com.talrato.placey.map.widget.major

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.bitblast.ImageLoader
import com.talrato.bitblast.Action
import com.talrato.bitblast.Target
import com.talrato.placey.AppBottomNavigationView
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.map.renderer.MajorMarkerRenderer
import com.talrato.placey.map.widget.BaseVideoView
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.ui.home.explore.ExploreView
import com.talrato.placey.ui.search.MapSearchPage
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.Analytics
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.widget.GlobalPlayableVideoView
import com.talrato.placey.widget.GlobalTutorialView
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.sdk.api.EventApi2
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.common.collect.Lists

/**
 * mapPage supplies the map, its projection, the cluster manager and the page views; parentLayout
 * holds every overlay view this manager adds, reorders or removes.
 */
class MajorVideoViewManager(private val mapPage: BaseMapPage, private val parentLayout: ViewGroup) {

    /**
     * Read once at construction, so it stays null if the page had no context then; several methods
     * check it before touching UserPrefs.
     */
    val context: Context? = mapPage.context
    /**
     * Only markQueryTime changes this value. Each VideoBatch keeps the value it was built with,
     * and applyVideoBatch and refreshMarkers test that stored value against this one for equality.
     */
    private var queryTimestamp: Long = 0
    /**
     * Created once by showGoGlobalPoi, and only when autoPlay is requested and enabledFlag is
     * true. It is added to the page's goGlobalContainer.
     */
    var goGlobalPlayer: GlobalPlayableVideoView? = null
        private set
    var tutorialView: GlobalTutorialView? = null
        private set
    /**
     * Logs how far the current clip has played. It is run and then cleared when the clip
     * completes, when a different post is loaded and in hideGoGlobalPlayer, so each playback is
     * reported at most once.
     */
    private var pendingPlayRunnable: Runnable? = null
    /**
     * Polls the player every 20 ms after it is prepared, until playback has started. It is removed
     * when a new post is loaded.
     */
    private var pendingCheckRunnable: Runnable? = null
    /**
     * Set while the tutorial is showing. Hiding the tutorial clears it, so the 5-second delayed
     * post that would run it then does nothing.
     */
    private var tutorialHideRunnable: Runnable? = null
    /**
     * Clears itself before calling the caller's callback, so each registered callback fires at
     * most once.
     */
    private var tutorialDismissRunnable: Runnable? = null
    /**
     * Replaced on every auto-playing showGoGlobalPoi call and invoked when the player's clip
     * completes.
     */
    private var goGlobalOnComplete: (() -> Unit)? = null
    /**
     * Set by hideGoGlobalPlayer after the player is released, so the next showGoGlobalPoi reloads
     * the video even if the post is the same.
     */
    private var goGlobalPlayerReleased: Boolean = false
    /**
     * True from selectPois until its 250 ms delayed callback fires or clearSelection runs.
     * Clearing it first cancels delivery of the callback.
     */
    var selectionPending: Boolean = false

    // Higher weight first
    var poiComparator: Comparator<Pair<PointOfInterest, Marker>> =
        Comparator { a, b -> b.first.weight.compareTo(a.first.weight) }
    /**
     * Posted on the player 2000 ms after the clip is prepared. hideGoGlobalPlayer removes it, so
     * the event is logged only if the player is not hidden within those two seconds.
     */
    private var goGlobalPreviewRunnable: Runnable = Runnable {
        if (enabledFlag == true) {
            Analytics.logEvent("HomeMap_GoGlobal_BigVideoPreview")
        }
    }

    /**
     * previousBatch is the batch shown before the current one. applyVideoBatch checks it to choose
     * how each new view appears.
     */
    private var currentBatch: VideoBatch? = null
    private var previousBatch: VideoBatch? = null
    /**
     * Created by showPrimaryPoi. refreshMarkers keeps it as the topmost overlay view and never
     * puts it in a batch.
     */
    var primaryView: MajorVideoView? = null
        private set
    var goGlobalView: MajorVideoView? = null
        private set
    /**
     * When set, the next refresh that gets past its early return sends the "ev.PoiQueryFinish"
     * broadcast carrying this value, but only if at most one view is shown; the field is then
     * cleared either way.
     */
    var poiQueryTimestamp: Long? = null

    /**
     * The views shown for one query timestamp. views may be null: getViewCount treats null as
     * zero, while the other accessors expect a list.
     */
    class VideoBatch(private val timestamp: Long, private val views: List<MajorVideoView>?) {
        /**
         * Matches on equal pointOfInterest, not on view identity, so a fresh view for a POI that
         * was already shown still counts as present.
         */
        fun containsPoi(view: MajorVideoView): Boolean {
            return views!!.any { it.pointOfInterest == view.pointOfInterest }
        }

        fun getView(index: Int): MajorVideoView {
            return views!![index]
        }

        fun getTimestamp(): Long {
            return timestamp
        }

        fun isDifferentTimestamp(newTimestamp: Long): Boolean {
            return timestamp != newTimestamp
        }

        fun getViews(): List<MajorVideoView>? = views

        /**
         * Releases every view in the batch. applyVideoBatch calls it when the batch's timestamp no
         * longer matches the manager's.
         */
        fun refreshViews() {
            getViews()!!.forEach { it.releaseNow() }
        }

        fun getViewCount(): Int {
            return views?.size ?: 0
        }

        /**
         * Returns only the hash part of the default "ClassName@hash" text. For example,
         * "…$VideoBatch@1a2b" splits into two tokens and yields "1a2b"; any other shape returns
         * the full string.
         */
        override fun toString(): String {
            val str = super.toString()
            if (str.contains("@")) {
                val tokens = str.split("@".toRegex())
                var lastIndex = tokens.size - 1
                // Trailing empty tokens are dropped, as Java's String.split does. For example,
                // "a@" leaves one token, so the full string is returned.
                while (lastIndex >= 0 && tokens[lastIndex].isEmpty()) {
                    lastIndex--
                }
                val cleaned: List<String> =
                    if (lastIndex < 0) emptyList() else tokens.slice(0..lastIndex)
                if (cleaned.size == 2) {
                    return cleaned[1]
                }
            }
            return str
        }
    }

    /**
     * Does nothing unless enabledFlag is true. Showing the mask succeeds only once, because
     * showing it also marks the tutorial as shown; hiding is always carried out.
     */
    private fun updateMaskVisibility(visible: Boolean) {
        // Early return if not enabled
        if (enabledFlag != true) {
            return
        }

        // If trying to show mask but tutorial is not pending, don't show
        if (visible && context != null && !UserPrefs.getInstance(context).shouldShowTutorial(GO_GLOBAL_TUTORIAL)) {
            return
        }

        // Showing the mask marks the tutorial as no longer pending
        if (visible && context != null) {
            UserPrefs.getInstance(context).setTutorialShown(GO_GLOBAL_TUTORIAL)
        }

        // Update mask visibility in HomeMapPage
        if (mapPage is HomeMapPage) {
            val maskLayout = mapPage.requireView().findViewById<FrameLayout>(R.id.goGlobalMaskLayout)
            maskLayout.visibility = if (visible) View.VISIBLE else View.GONE
        }

        // Update navigation bar mask visibility
        (mapPage.activity as? MainActivity)?.let { activity ->
            if (visible) {
                // Returning true consumes every touch on the navigation mask; only ACTION_DOWN
                // hides the mask and the player.
                activity.findViewById<AppBottomNavigationView>(R.id.bottomNavigationView)
                    .getMaskView().setOnTouchListener { v, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            updateMaskVisibility(false)
                            goGlobalPlayer?.visibility = View.GONE
                        }
                        true
                    }
            }

            // Runs for both show and hide, so the navigation mask always matches the page mask.
            activity.findViewById<AppBottomNavigationView>(R.id.bottomNavigationView)
                .setMaskVisible(visible)
        }
    }


    fun getMapPage(): BaseMapPage = mapPage

    fun getParentLayout(): ViewGroup = parentLayout

    /**
     * Delegates to computePoiMarkerSize.
     */
    fun getPoiMarkerSize(poi: PointOfInterest?): Float {
        return computePoiMarkerSize(poi)
    }

    /**
     * Simple stickers always get minMarkerSize. Other markers grow linearly from minMarkerSize at
     * zoom 8 to maxMarkerSize at the map's max zoom. For example, with sizes 108 and 120, max zoom
     * 21 and zoom 14.5: 12 × 6.5 / 13 + 108 = 114. At zoom 8 or below the minimum is returned.
     */
    fun computePoiMarkerSize(poi: PointOfInterest?): Float {
        val map = mapPage.getMap()
        if (poi != null && FeedUtils.isSimpleSticker(poi.post.id)) {
            return minMarkerSize.toFloat()
        }
        val level = map!!.cameraPosition.zoom.toDouble()

        return level.takeIf { it > 8.0 }.let { zoom ->
            zoom?.let {
                val base = minMarkerSize
                val range = (maxMarkerSize - minMarkerSize) * (it - 8.0)
                (range / (map.maxZoomLevel - 8.0f) + base).toFloat()
            } ?: minMarkerSize.toFloat()
        }
    }

    /**
     * Uses the same zoom interpolation as computePoiMarkerSize but skips the sticker check.
     * refreshMarkers uses it for the on-screen footprint of every marker.
     */
    fun computeBaseMarkerSize(): Float {
        val map = mapPage.getMap()!!
        val level = map.cameraPosition.zoom.toDouble()

        return level.takeIf { it > 8.0 }.let { zoom ->
            zoom?.let {
                val base = minMarkerSize
                val range = (maxMarkerSize - minMarkerSize) * (it - 8.0)
                (range / (map.maxZoomLevel - 8.0f) + base).toFloat()
            } ?: minMarkerSize.toFloat()
        }
    }

    // Width and height both follow the base marker size
    private fun getMarkerHeightPx(): Int {
        return DisplayUtils.dpToPx(computeBaseMarkerSize())
    }

    private fun getMarkerWidthPx(): Int {
        return DisplayUtils.dpToPx(computeBaseMarkerSize())
    }

    /**
     * The tapped view's POI comes first. A primary view reports only its own POI. Any other view
     * also gathers the POIs of the other attached, unreleased, non-primary, non-campaign views.
     * Both paths deliver the list after 250 ms, and only if clearSelection has not run in the
     * meantime.
     */
    fun selectPois(view: MajorVideoView, callback: Consumer<List<PointOfInterest>>?) {
        selectionPending = true
        // Start press down animation on the selected view
        view.animatePressDown()
        view.isPressed = false

        val pois = Lists.newArrayList<PointOfInterest>().also {
            it.add(view.pointOfInterest)
        }

        // Special handling if the view is primary
        if (view == primaryView) {
            view.postDelayed({
                if (selectionPending) {
                    selectionPending = false
                    callback?.accept(pois)
                }
            }, 250)
            return
        }

        // Collect POIs from other non-primary, non-released, non-campaign MajorVideoViews
        (parentLayout.childCount - 1 downTo 0).forEach { i ->
            val child = parentLayout.getChildAt(i)
            if (child is MajorVideoView &&
                child != view &&
                !child.isReleased &&
                child != primaryView &&
                child.pointOfInterest?.isCampaign() != true
            ) {
                pois.add(child.pointOfInterest)
            }
        }

        view.postDelayed({
            if (selectionPending) {
                selectionPending = false
                callback?.accept(pois)
            }
        }, 250)
    }

    /**
     * The primary view's releaseNow does nothing, so this uses forceRelease. Nulling the field
     * makes the next showPrimaryPoi create a new view.
     */
    fun removeUploadingMarker() {
        Logger.debug("testUploading removeUploadingMarker")
        primaryView?.forceRelease()
        primaryView = null
    }

    /**
     * If the thread time has not moved, the previous value plus one is used. For example, a
     * previous value of 500 and a thread time of 500 give 501, so the next refresh is never
     * skipped.
     */
    fun markQueryTime() {
        // This is based on the calling thread's CPU time, not wall time, and always advances. It is
        // only compared for equality with batch timestamps.
        queryTimestamp = maxOf(SystemClock.currentThreadTimeMillis(), queryTimestamp + 1)
    }

    /**
     * Always records the batch, shifting the old one into previousBatch, even when the batch is
     * then discarded as stale.
     */
    private fun applyVideoBatch(newBatch: VideoBatch) {
        previousBatch = currentBatch
        currentBatch = newBatch

        // A batch whose timestamp differs from the current query time has its views released
        // instead of shown.
        if (newBatch.isDifferentTimestamp(queryTimestamp)) {
            newBatch.refreshViews()
            return
        }

        val viewCount = newBatch.getViewCount()
        if (viewCount == 0) {
            return
        }

        for (i in 0 until viewCount) {
            val view = newBatch.getView(i)

            // A view whose POI was also in the previous batch gets showOnMap(false) on the next
            // post. A new view is hidden, gets showOnMap(true) after 10 ms, and becomes visible
            // one post later, so it does not appear before it is set up.
            val startFade = previousBatch?.containsPoi(view) == true
            if (!startFade) {
                view.visibility = View.INVISIBLE
                view.postDelayed({
                    view.showOnMap(!startFade)
                    view.post { view.visibility = View.VISIBLE }
                }, 10L)
            } else {
                view.post { view.showOnMap(!startFade) }
            }
        }
    }

    /**
     * Skips the whole rebuild when the current batch was already built for this query time, so
     * repeated calls need markQueryTime in between.
     */
    fun refreshMarkers() {
        currentBatch?.getTimestamp()
            ?.takeIf { it == queryTimestamp }
            ?.let { return }

        val oldViews = Lists.newArrayList<MajorVideoView>()
        val allChildren = Lists.newArrayList<BaseVideoView>()
        val newViews = ArrayList<MajorVideoView>()

        val childCount = parentLayout.childCount
        // Every BaseVideoView child is collected for reordering. MajorVideoView children also
        // become reuse candidates, with their press cancelled.
        repeat(childCount) { idx ->
            val child = parentLayout.getChildAt(idx)
            if (child is BaseVideoView) {
                allChildren.add(child)
                when (child) {
                    !is MajorVideoView -> child.clearAnimation()
                    else -> {
                        oldViews.add(child)
                        child.setCancellingPress(true)
                        child.clearAnimation()
                    }
                }
            }
        }

        // Each marker is mapped back to its item by searching the renderer's items. Items with no
        // match, or whose place has no valid position, are logged and skipped.
        val clusterRenderer = mapPage.majorClusterManager?.getRenderer() as MajorMarkerRenderer
        val markers = clusterRenderer.getItems().map { clusterRenderer.getMarker(it) }
        Logger.debug("[MajorMarkers] markers.size(): ${markers.size}")

        val visibleRect = Rect()
        val validMarkerPairs = run {
            val pois = ArrayList<Pair<PointOfInterest, Marker>>()
            for (marker in markers) {
                val poi = clusterRenderer.getItems().firstOrNull { clusterRenderer.getMarker(it) == marker }
                if (poi == null) {
                    Logger.debug("[MajorMarkers] poi == null")
                } else if (!poi.place.hasValidPosition()) {
                    Logger.debug("[MajorMarkers] poi.place is invalid.")
                } else {
                    pois.add(poi to marker)
                }
            }

            // Heaviest first under the default comparator, then capped at the tile provider's
            // limit, so views are made only for the top-ranked POIs.
            pois.sortedWith(poiComparator).take(mapPage.mapTileProvider!!.limit())
        }

        // Global coordinates; the projection's screen points are tested against this rectangle.
        parentLayout.getGlobalVisibleRect(visibleRect)

        val campaignPositions = ArrayList<LatLng>()

        validMarkerPairs.forEachIndexed { index, (poi, marker) ->
            Logger.debug("[MajorMarkers] i -> $index, weight -> ${poi.weight}, createdAt -> ${poi.post.createdAt}")

            // The marker's box is centred on the projected point. For example, a point at x = 100
            // with a 60 px width spans 70–130. The POI is kept if any corner of the box lies
            // inside the visible rectangle.
            val point = mapPage.getMap()!!.projection.toScreenLocation(poi.place.position)
            val width = getMarkerWidthPx()
            val height = getMarkerHeightPx()
            val xStart = point.x - width / 2
            val xEnd = xStart + width
            val yStart = point.y - height / 2
            val yEnd = yStart + height

            if (visibleRect.contains(xStart, yStart) ||
                visibleRect.contains(xEnd, yStart) ||
                visibleRect.contains(xStart, yEnd) ||
                visibleRect.contains(xEnd, yEnd)
            ) {
                // A view is reused only when both its post and its POI are equal to the
                // candidate's. Taking it out of oldViews keeps it from being released. Detaching
                // it lets the ordering loop re-add it in the new z-order.
                val existingView = oldViews.firstOrNull {
                    it.postMin?.let { pm ->
                        pm == poi.post && it.pointOfInterest == poi
                    } == true
                }?.also {
                    oldViews.remove(it)
                    it.clearAnimation()
                    it.setMarker(marker)
                    it.setPointOfInterest(poi, false)
                    newViews.add(it)
                    parentLayout.removeView(it)
                    if (poi.isCampaign()) {
                        campaignPositions.add(poi.position)
                    }
                } ?: MajorVideoView(this).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    setMarker(marker)
                    setPointOfInterest(poi, true)
                    newViews.add(this)
                    if (poi.isCampaign()) {
                        campaignPositions.add(poi.position)
                    }

                    // Starts caching the post's video as soon as a view is created for it.
                    this@MajorVideoViewManager.context?.let { ctx ->
                        if (poi.hasPost()) {
                            VideoCacheUtils.cachePost(ctx, poi.post, HomeMapPage.PAGE_NAME)
                        }
                    }

                    // Sends an impression once per post, and only when the campaign has an owner.
                    // impressionInsightSent is set after sending, so later refreshes skip it.
                    if (poi.hasPost() && poi.isCampaign() &&
                        !TextUtils.isEmpty(poi.post.campaign.cmp_id) &&
                        !poi.post.impressionInsightSent
                    ) {
                        val postMin = poi.post
                        val campaign = postMin.campaign

                        (campaign.cmp_owner?.let { owner ->
                            EventApi2.sendImpressionEvent(
                                owner.id,
                                "320",
                                postMin.id,
                                null,
                                campaign.cmp_id,
                                if (owner.isFollowing) 1 else 0,
                                campaign.ad_id,
                                if (TextUtils.isEmpty(campaign.cmp_id)) "" else "1",
                                null
                            )
                            postMin.impressionInsightSent = true
                        })
                    }
                }
            }
        }

        // Old views that found no POI are released. They leave the reorder list unless they are
        // goGlobalView or primaryView, which stay in it.
        oldViews.forEach { it.releaseNow() }
        allChildren.removeAll(oldViews.filter { it != goGlobalView && it != primaryView })
        allChildren.addAll(newViews.filter { it !in allChildren })

        // Non-campaign views sort before campaign views, and within each group by ascending
        // bottomY. Views added later draw on top, so campaign views cover the others and lower
        // views cover higher ones.
        allChildren.sortWith(Comparator { a, b ->
            val isCampaignA = a is MajorVideoView && a.pointOfInterest!!.isCampaign()
            val isCampaignB = b is MajorVideoView && b.pointOfInterest!!.isCampaign()
            when {
                isCampaignA && !isCampaignB -> 1
                !isCampaignA && isCampaignB -> -1
                else -> a.bottomY.compareTo(b.bottomY)
            }
        })

        var goGlobalChild: MajorVideoView? = null
        // This local shadows the field; the loop matches against this.primaryView.
        var primaryView: MajorVideoView? = null

        val iterator = allChildren.iterator()
        while (iterator.hasNext()) {
            val child = iterator.next()
            when {
                child is MajorVideoView && child == goGlobalView -> {
                    goGlobalChild = child
                }
                child is MajorVideoView && child == this.primaryView -> {
                    primaryView = child
                }
                // Only detached children are added, in sorted order. A non-campaign view at the
                // same position as a campaign view is dropped instead. Children that are still
                // attached keep their current place.
                child.parent == null -> {
                    if (child is MajorVideoView) {
                        if (!child.pointOfInterest!!.isCampaign() &&
                            campaignPositions.contains(child.pointOfInterest!!.position)
                        ) {
                            iterator.remove()
                        } else if (child.parent == null) {
                            parentLayout.addView(child)
                        } else {
                            parentLayout.bringChildToFront(child)
                        }
                    } else {
                        parentLayout.addView(child)
                    }
                }
                else -> {}
            }
        }

        // goGlobalView is raised above the batch views and moved to the end of the list. Its
        // player, if any, is attached to or raised within goGlobalContainer.
        if (goGlobalChild != null) {
            if (goGlobalChild.parent == null) {
                parentLayout.addView(goGlobalChild)
            } else {
                parentLayout.bringChildToFront(goGlobalChild)
            }

            goGlobalPlayer?.let {
                if (it.parent == null) {
                    mapPage.requireView().findViewById<FrameLayout>(R.id.goGlobalContainer).addView(it)
                } else {
                    mapPage.requireView().findViewById<FrameLayout>(R.id.goGlobalContainer).bringChildToFront(it)
                }
            }
            allChildren.remove(goGlobalChild)
            allChildren.add(goGlobalChild)
        }

        // Handled after goGlobalView, so the primary view ends up topmost.
        primaryView?.let {
            if (it.parent == null) {
                parentLayout.addView(it)
            } else {
                parentLayout.bringChildToFront(it)
            }
            allChildren.remove(it)
            allChildren.add(it)
        }

        // Only ordinary views go into the batch, so applyVideoBatch never releases or re-shows the
        // two long-lived views.
        val displayables: List<MajorVideoView> = allChildren
            .filterIsInstance<MajorVideoView>()
            .filter { it != goGlobalView && it != primaryView }

        applyVideoBatch(VideoBatch(queryTimestamp, displayables))

        // The broadcast is sent only when at most one view is shown, counting goGlobalView; the
        // pending timestamp is cleared either way.
        poiQueryTimestamp?.let { timestamp ->
            val hasGoGlobal = goGlobalChild != null
            if ((displayables.size + if (hasGoGlobal) 1 else 0) <= 1) {
                val intent = Intent("ev.PoiQueryFinish").apply {
                    putExtra("poiQueryTasktimestamp", timestamp)
                }
                LocalBroadcast.send(context, intent)
            }
            poiQueryTimestamp = null
        }
    }

    /**
     * Cancels any pending selectPois callback and the press state of every MajorVideoView.
     */
    fun clearSelection() {
        selectionPending = false
        (parentLayout.childCount - 1 downTo 0).forEach { idx ->
            (parentLayout.getChildAt(idx) as? MajorVideoView)?.setCancellingPress(true)
        }
    }

    /**
     * Also detaches primaryView and goGlobalView, but the fields keep their references;
     * showPrimaryPoi and showGoGlobalPoi re-add them when their parent is null.
     */
    fun clearViews() {
        parentLayout.removeAllViews()
    }

    /**
     * The view is created when missing or released. Its empty releaseNow means batch releases
     * never tear it down.
     */
    fun showPrimaryPoi(poi: PointOfInterest) {
        if (primaryView == null || primaryView?.isReleased == true) {
            primaryView = object : MajorVideoView(this@MajorVideoViewManager) {
                public override fun releaseNow() {}
            }
            primaryView?.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        if (primaryView?.parent == null) {
            parentLayout.addView(primaryView)
        }

        primaryView?.setPointOfInterest(poi, true)
        primaryView?.showOnMap(true)
    }

    /**
     * Passes the position to the primary view's startUploading.
     */
    fun seekPrimaryTo(position: Int) {
        primaryView?.startUploading(position)
    }

    /**
     * Calls updatePosition on every attached MajorVideoView.
     */
    fun stopMajorVideos() {
        val childCount = parentLayout.childCount
        var index = 0
        while (index < childCount) {
            val child = parentLayout.getChildAt(index)
            if (child is MajorVideoView) {
                child.updatePosition()
            }
            index++
        }
    }

    fun setGoGlobalActive(active: Boolean) {
        goGlobalView?.setActivate(active)
    }

    /**
     * When enabledFlag is true, goGlobalView is hidden so the player can stand in for it;
     * otherwise it is visible. The tutorial path runs only with enabledFlag false, and auto-play
     * only with autoPlay and enabledFlag true. Snapshot and video reloads happen only when the
     * post changes.
     */
    fun showGoGlobalPoi(poi: PointOfInterest, autoPlay: Boolean, onComplete: (() -> Unit)?) {
        if (goGlobalView == null || goGlobalView!!.isReleased) {
            goGlobalView = object : MajorVideoView(this@MajorVideoViewManager) {
                public override fun releaseNow() {}
            }.apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            parentLayout.addView(goGlobalView)
            goGlobalPlayer?.let { player ->
                if (player.parent == null) {
                    mapPage.requireView().findViewById<FrameLayout>(R.id.goGlobalContainer).addView(player)
                }
                mapPage.requireView().findViewById<FrameLayout>(R.id.goGlobalContainer).bringChildToFront(player)
            }
        }

        setGoGlobalActive(true)
        goGlobalView!!.visibility = if (enabledFlag == true) View.INVISIBLE else View.VISIBLE
        goGlobalView!!.setPointOfInterest(poi, true)
        goGlobalView!!.setGoGlobalMajorView()

        // Deferred to the layout's message queue. It re-adds the view if clearViews detached it in
        // the meantime.
        parentLayout.post {
            if (goGlobalView!!.parent == null) {
                parentLayout.addView(goGlobalView)
            }
            goGlobalView!!.showOnMap(true)
        }

        // The tutorial view is built at most once per manager, and only while the tutorial has not
        // been shown yet.
        if (tutorialView == null) {
            context!!.let { ctx ->
                if (UserPrefs.getInstance(ctx).shouldShowTutorial(GO_GLOBAL_TUTORIAL)) {
                    tutorialView = GlobalTutorialView(ctx, null).apply {
                        maskView.setOnTouchListener { v, event ->
                            if (event.action == MotionEvent.ACTION_DOWN) {
                                setTutorialVisible(false)
                            }
                            true
                        }
                    }
                    tutorialView?.visibility = View.INVISIBLE
                    mapPage.requireView().findViewById<FrameLayout>(R.id.goGlobalTutorialContainer).addView(tutorialView)
                }
            }
        }
        // When no tutorial view exists, the null postId differs from any id, but tv is null, so
        // nothing happens.
        if (tutorialView?.postId != poi.post.id) {
            val tv = tutorialView
            if (tv != null) {
                tv.postId = poi.post.id
                tv.snapshotImageView.setImageBitmap(null)

                // Prefers the video thumbnail path; when it is empty, falls back to the sticker
                // thumbnail, with a matching cache file.
                val videoPath = FeedUtils.getVideoThumbnailPath(poi.post.displayResources)
                val model: String = if (videoPath.isNotEmpty()) {
                    videoPath
                } else {
                    FeedUtils.getStickerThumbnailPath(tv.snapshotImageView.context, poi.post.id)
                }

                val filePath = if (videoPath.isNotEmpty()) {
                    FileSystem.getSnapshotCacheFile(poi.post.displayResources).path
                } else {
                    FileSystem.getVideoThumbnailById(poi.post.id).path
                }

                ImageLoader.with(ApplicationLoader.applicationContext()).apply {
                    from(model)
                    to(filePath)
                    into(object : Target<Bitmap> {
                        override fun onLoaded(bitmap: Bitmap?, from: ImageLoader.LoadedFrom) {
                            bitmap?.let {
                                // The rotation string is treated as degrees. Null, empty or "0"
                                // leaves the bitmap as it is.
                                val rotation = poi.post.rotation
                                if (rotation.isNullOrEmpty() || rotation == "0") {
                                    tv.snapshotImageView.setImageBitmap(it)
                                } else {
                                    val matrix = Matrix()
                                    matrix.postRotate(rotation.toFloat())
                                    val rotatedBitmap = Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
                                    tv.snapshotImageView.setImageBitmap(rotatedBitmap)
                                }
                            }
                        }

                        override fun onFailed(errorDrawable: Drawable?) {}

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                    })
                }

                // The tutorial is shown only when the home page is on top, the search page is not
                // visible and the explore view is not showing.
                val currentFragment = mapPage.topFragment
                if (currentFragment is HomeMapPage) {
                    val searchFragment = MapSearchPage.currentPage
                    if (searchFragment == null || searchFragment.isVisible != true) {
                        val exploreView = ExploreView.instance
                        if (exploreView == null || exploreView.visibility != View.VISIBLE) {
                            // Hiding first, then showing on the next post, restarts the tutorial's
                            // visibility and its 5-second auto-hide.
                            if (enabledFlag == false) {
                                setTutorialVisible(false)
                                parentLayout.post {
                                    setTutorialVisible(true)
                                }
                            }
                        }
                    }
                }
            }
        }

        if (autoPlay != true || enabledFlag != true) {
            return
        }

        goGlobalOnComplete = onComplete

        // The player is created once. The mask tap handler is installed only while the tutorial is
        // still pending on the home page.
        if (goGlobalPlayer == null) {
            // Setup mask touch listener in HomeMapPage only when the player is first created
            if (UserPrefs.getInstance(context!!).shouldShowTutorial(GO_GLOBAL_TUTORIAL) && mapPage is HomeMapPage) {
                mapPage.requireView().findViewById<FrameLayout>(R.id.goGlobalMaskLayout)
                    .setOnTouchListener { v, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            updateMaskVisibility(false)
                            // Hide the player and show the go global view again when tapping mask
                            goGlobalPlayer?.visibility = View.GONE
                            goGlobalView?.visibility = View.VISIBLE
                        }
                        true
                    }
            }

            goGlobalPlayer = GlobalPlayableVideoView(context!!, null).apply {
                scaleTypeVideoView.setScaleType(ScaleTypeVideoView.ScaleType.FIT_XY)
                scaleTypeVideoView.setMute(true)
                // On completion the snapshot is shown again, playback resets, the caller's
                // onComplete runs and the progress log is sent.
                scaleTypeVideoView.setOnVideoCompletedListener(object : ScaleTypeVideoView.OnVideoCompletedListener {
                    override fun onCompleted() {
                        snapshotImageView.visibility = View.VISIBLE
                        scaleTypeVideoView.clearAnimation()
                        resetPlayback()
                        goGlobalOnComplete?.invoke()
                        pendingPlayRunnable?.run {
                            run()
                            pendingPlayRunnable = null
                        }
                    }
                })
                setAnimationListener(object : GlobalPlayableVideoView.AnimationListener {
                    override fun onAnimationStart() {}

                    // When the player's animation ends, goGlobalView takes its place again.
                    override fun onAnimationEnd() {
                        // Hide mask when animation completes
                        updateMaskVisibility(false)
                        // Go global player becomes invisible after the animation
                        this@apply.visibility = View.GONE
                        // Go global view shows again
                        goGlobalView?.visibility = View.VISIBLE
                    }
                })
            }

            // A measure spec of 0 is UNSPECIFIED, so the player takes its natural size; that size,
            // with 10 extra pixels of height, becomes its fixed layout size.
            goGlobalPlayer!!.measure(0, 0)
            val width = goGlobalPlayer!!.measuredWidth
            val height = goGlobalPlayer!!.measuredHeight + 10
            goGlobalPlayer!!.layoutParams = ViewGroup.LayoutParams(width, height)
            mapPage.requireView().findViewById<FrameLayout>(R.id.goGlobalContainer).addView(goGlobalPlayer)
            goGlobalPlayer!!.visibility = View.INVISIBLE
        }

        // Reloads when the post differs, or when hideGoGlobalPlayer released the player since the
        // last load.
        goGlobalPlayer?.let { player ->
            if (player.postId != poi.post.id || goGlobalPlayerReleased) {
                goGlobalPlayerReleased = false
                player.postId = poi.post.id
                player.snapshotImageView.setImageBitmap(null)
                player.snapshotImageView.visibility = View.VISIBLE

                FeedUtils.loadSnapshotWithCallback(
                    player.snapshotImageView.context,
                    poi.post.displayResources,
                    poi.post.id,
                    player.snapshotImageView,
                    object : Action.Callback {
                        // Rotates the loaded snapshot in place. This expects the image view to
                        // hold a BitmapDrawable.
                        override fun onSuccess() {
                            val rotation = poi.post.rotation
                            if (rotation.isNullOrEmpty() || rotation == "0") {
                                return
                            }

                            val matrix = Matrix()
                            matrix.postRotate(rotation.toFloat())

                            val drawable = player.snapshotImageView.drawable as BitmapDrawable
                            val originalBitmap = drawable.bitmap
                            val rotatedBitmap = Bitmap.createBitmap(
                                originalBitmap,
                                0,
                                0,
                                originalBitmap.width,
                                originalBitmap.height,
                                matrix,
                                true
                            )
                            player.snapshotImageView.setImageBitmap(rotatedBitmap)
                        }

                        override fun onError() {}
                    }
                )

                val scaleTypeVideoView = player.scaleTypeVideoView
                // The previous clip's progress is logged, and its start-poll cancelled, before the
                // source changes.
                pendingPlayRunnable?.run {
                    run()
                    pendingPlayRunnable = null
                }
                pendingCheckRunnable?.let {
                    scaleTypeVideoView.removeCallbacks(it)
                    pendingCheckRunnable = null
                }

                scaleTypeVideoView.setPreparing(true)

                val videoPath = FeedUtils.getVideoPath(
                    scaleTypeVideoView.context,
                    poi.post.displayResources,
                    true
                )

                // The third argument is true when the video is not yet in the local cache.
                scaleTypeVideoView.setDataSourceFromPath(
                    videoPath,
                    poi.post.rotation,
                    !FeedUtils.isVideoCached(scaleTypeVideoView.context, poi.post.displayResources),
                    object : ScaleTypeVideoView.OnPreparedListener {
                        override fun onPrepared() {
                            scaleTypeVideoView.startPlayback()
                            scaleTypeVideoView.setLooping(false)
                            scaleTypeVideoView.setPreparing(false)
                            goGlobalPlayer?.postDelayed(goGlobalPreviewRunnable, 2000L)

                            // Hides the snapshot once the position passes 0. While it is still at
                            // 0, it re-posts every 20 ms only if the player is attached and
                            // visible; otherwise polling stops.
                            pendingCheckRunnable = object : Runnable {
                                override fun run() {
                                    if (player.scaleTypeVideoView.getCurrentPosition() > 0) {
                                        scaleTypeVideoView.post {
                                            player.snapshotImageView.visibility = View.INVISIBLE
                                        }
                                    } else if (goGlobalPlayer?.parent != null && goGlobalPlayer?.visibility == View.VISIBLE) {
                                        scaleTypeVideoView.postDelayed(this, 20L)
                                    }
                                }
                            }
                            scaleTypeVideoView.postDelayed(pendingCheckRunnable, 20L)
                        }
                    }
                )

                // Reads the position when the runnable runs, not when it is created. A position
                // within 500 ms of the end counts as finished: with a duration of 8000 and a
                // position of 7600, 8.0 s is reported. The analytics event needs at least 2 s and
                // enabledFlag true.
                pendingPlayRunnable = Runnable {
                    val currentPos = scaleTypeVideoView.currentPosition
                    val duration = scaleTypeVideoView.getDuration()
                    val effectiveCurrent = if (currentPos + 500 >= duration) duration else currentPos

                    val currentTimeSec = effectiveCurrent.toFloat() / 1000.0f
                    val durationSec = duration.toFloat() / 1000.0f

                    if (currentTimeSec >= 2 && enabledFlag == true) {
                        Analytics.logEvent("HomeMap_BigVideoPreview")
                    }

                    EventApi2.log(
                        poi.user.id,
                        "403",
                        poi.post.id,
                        poi.place.id,
                        poi.post.campaign.cmp_id,
                        if (poi.user.isFollowing) 1 else 0,
                        null,
                        "31",
                        null,
                        currentTimeSec,
                        durationSec,
                        null,
                        poi.post.pool
                    )
                }

                // Makes sure the player is attached and drawn above its siblings before it is
                // positioned.
                if (player.parent == null) {
                    parentLayout.addView(player)
                } else {
                    parentLayout.bringChildToFront(player)
                }

                // Centres the player on the POI's screen point. For example, a 200 px width and x
                // = 540 give x = 440.
                val point = mapPage.getMap()!!.projection.toScreenLocation(poi.place.position)
                val x = (point.x - player.layoutParams.width / 2).toFloat()
                val y = (point.y - player.layoutParams.height / 2).toFloat()

                player.x = x
                player.y = y
                player.requestLayout()

                player.setMessageTextView(poi)

                val currentFragment = mapPage.topFragment
                if (currentFragment is HomeMapPage) {
                    val searchFragment = MapSearchPage.currentPage
                    if (searchFragment == null || searchFragment.isVisible != true) {
                        val exploreView = ExploreView.instance
                        if (exploreView == null || exploreView.visibility != View.VISIBLE) {
                            // The mask is hidden now and shown on the next post, and the player's
                            // animation is restarted there.
                            if (enabledFlag == true) {
                                updateMaskVisibility(false)
                                parentLayout.post {
                                    goGlobalPlayer?.let { p ->
                                        updateMaskVisibility(true)
                                        p.visibility = View.VISIBLE
                                        p.cancelAnimation()
                                        p.startAnimation()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * forceHide clears keepVisible. Playback always stops and the player is released, and the
     * released flag forces a reload next time. The view itself is hidden only when keepVisible is
     * false.
     */
    fun hideGoGlobalPlayer(forceHide: Boolean = false) {
        if (goGlobalView != null) {
            goGlobalView!!.visibility = View.VISIBLE
        }

        goGlobalPlayer?.let {
            if (forceHide == true) {
                it.keepVisible = false
            }

            var player = it
            player.removeCallbacks(goGlobalPreviewRunnable)
            val videoView = player.scaleTypeVideoView

            // Sends the progress log for the current clip before the player is stopped.
            pendingPlayRunnable?.run {
                run()
                pendingPlayRunnable = null
            }

            videoView.stopPlayback()
            videoView.releasePlayer()
            goGlobalPlayerReleased = true
            player.cancelAnimation()

            if (!player.keepVisible) {
                updateMaskVisibility(false)
                player.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the snapshot over the player, then calls play.
     */
    fun showGoGlobalSnapshot() {
        goGlobalPlayer?.let {
            it.snapshotImageView.visibility = View.VISIBLE
            it.play()
        }
    }

    /**
     * Does nothing when no tutorial view exists.
     */
    fun startTutorialAnimation(callback: () -> Unit) {
        tutorialView?.let {
            it.setClickAnimationEndCallback(callback)
            it.playClickAnimation()
        }
    }

    /**
     * Replaces any earlier callback. It fires when a visible tutorial is hidden.
     */
    fun setTutorialDismissCallback(callback: () -> Unit) {
        tutorialDismissRunnable = Runnable {
            tutorialDismissRunnable = null
            callback()
        }
    }

    /**
     * Acts only when enabledFlag is exactly false and a tutorial view exists. Showing succeeds
     * only once, since showing marks the tutorial as shown. goGlobalView is hidden while the
     * tutorial is shown. The tutorial hides itself after 5000 ms.
     */
    fun setTutorialVisible(visible: Boolean) {
        if (enabledFlag != false) return
        if (tutorialView == null) return

        // If trying to show tutorial but it is not pending, exit
        if (visible && context != null && !UserPrefs.getInstance(context).shouldShowTutorial(GO_GLOBAL_TUTORIAL)) {
            return
        }

        // Showing the tutorial marks it as no longer pending
        if (visible && context != null) {
            UserPrefs.getInstance(context).setTutorialShown(GO_GLOBAL_TUTORIAL)
        }

        // When hiding a currently shown tutorial, trigger the dismiss callback
        if (visible == false && tutorialView?.visibility == View.VISIBLE) {
            tutorialDismissRunnable?.run()
        }

        goGlobalView?.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        tutorialView!!.visibility = if (visible) View.VISIBLE else View.GONE

        (mapPage.activity as? MainActivity)?.let {
            if (visible) {
                it.findViewById<AppBottomNavigationView>(R.id.bottomNavigationView)
                    .getMaskView().setOnTouchListener { v: View, e: MotionEvent ->
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            setTutorialVisible(false)
                        }
                        true
                    }
            }

            it.findViewById<AppBottomNavigationView>(R.id.bottomNavigationView)
                .setMaskVisible(visible)
        }

        if (visible) {
            // Animates out both the tutorial and the navigation mask; the tutorial's animation
            // then calls setTutorialVisible(false).
            tutorialHideRunnable = Runnable {
                tutorialView?.let {
                    AnimationUtils2.animateOut(it, null, object : Consumer<Animation> {
                        override fun accept(animation: Animation?) {
                            setTutorialVisible(false)
                        }
                    })
                }

                (mapPage.activity as? MainActivity)?.let {
                    AnimationUtils2.animateOut(
                        it.findViewById<AppBottomNavigationView>(R.id.bottomNavigationView).getMaskView(),
                        null, null
                    )
                }
            }
            tutorialView!!.postDelayed({
                tutorialHideRunnable?.run()
                tutorialHideRunnable = null
            }, 5000)
        } else {
            tutorialHideRunnable = null
        }
    }

    /**
     * Applies only if the tutorial view already exists, so call it after showGoGlobalPoi has
     * created one.
     */
    fun setTutorialClickListener(listener: ((View?) -> Unit)) {
        tutorialView?.snapshotImageView?.setOnClickListener(listener)
    }

    /**
     * Applies only to the goGlobalView that exists at call time.
     */
    fun setGoGlobalDeactivateCallback(callback: () -> Unit) {
        goGlobalView?.setDeactivateCallback(callback)
    }

    /**
     * Applies only once showGoGlobalPoi has created the player.
     */
    fun setGoGlobalClickListener(listener: ((View?) -> Unit)) {
        goGlobalPlayer?.let {
            it.captionView.setOnClickListener(listener)
            it.scaleTypeVideoView.setOnClickListener(listener)
        }
    }

    companion object {
        /**
         * true selects the player and mask path, false the tutorial path, and null neither.
         */
        var enabledFlag: Boolean? = null

        /** The once-only go-global tutorial's name in UserPrefs' tutorial flags. */
        private const val GO_GLOBAL_TUTORIAL = "GoGlobalTutorial"

        /**
         * In dp, converted by DisplayUtils.dpToPx. Below API 23 both sizes are 108, so marker size
         * does not change with zoom.
         */
        val minMarkerSize: Int = 108
        private val maxMarkerSize: Int = if (Build.VERSION.SDK_INT >= 23) {
            AppConfig.getInstance()
            120
        } else {
            108
        }
    }
}
