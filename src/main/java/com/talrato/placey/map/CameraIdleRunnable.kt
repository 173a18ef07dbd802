/*
 * Runs when the map camera settles. It pushes the visible bounds to the three cluster managers,
 * then compares the new rounded zoom, tile level and tile point with the values stored on the
 * page, notifying camera listeners of each change. After that it either queries tiles, skips the
 * very first idle, or refreshes. The page's autofocus, focus-lock and expanded flags hold state
 * for one idle: the change checks set them, the query decision and the intent read them, and the
 * end of run clears them.
 */
package com.talrato.placey.map

import android.content.Intent
import com.talrato.app.function.Consumer
import com.talrato.app.stream.Stream
import com.talrato.app.log.Logger
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.map.geo.MapGeoUtils
import com.talrato.placey.map.geo.MapTileCalculator
import com.talrato.placey.ui.home.ExploreViewConfigurer
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.ui.home.explore.ExploreView
import com.talrato.placey.ui.home.view.MapPageNavigator
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils

internal class CameraIdleRunnable(private val page: BaseMapPage) :Runnable {
    override fun run() {
        // Nothing runs unless the map is ready and the fragment is attached.
        if (!page.isMapReady() || !page.isAdded) return

        // All three managers get the same bounds, built from the current projection and the page's
        // visible rect.
        page.majorClusterManager!!.setVisibleBounds(MapGeoUtils.getVisibleBounds(page.getMap()!!.getProjection(), page.getVisibleRect()))
        page.avatarClusterManager.setVisibleBounds(MapGeoUtils.getVisibleBounds(page.getMap()!!.getProjection(), page.getVisibleRect()))
        page.minorClusterManager!!.setVisibleBounds(MapGeoUtils.getVisibleBounds(page.getMap()!!.getProjection(), page.getVisibleRect()))

        val position = page.getMap()!!.getCameraPosition()
        val level = MapTileCalculator.getLevel(position.zoom)
        val xy = position.target
        val coord = MapTileCalculator.getTilePoint(level, xy.latitude, xy.longitude)
        // The comparison uses the rounded zoom, so movements that round to the same value do not
        // count as a zoom change.
        val roundedZoom = MapGeoUtils.roundTo(position.zoom.toDouble(), 1)

        // This must be read before page.zoom is overwritten below; 0f means no zoom has been
        // recorded yet.
        val isInit = page.zoom == 0f

        Logger.debug(BaseMapPage.getTag(), "cameraIdleRunnable level:$level position:$coord zoom:$roundedZoom")

        if (page.zoom != roundedZoom) {
            Logger.debug(BaseMapPage.getTag(), "-- zoom changed: ${page.zoom} -> $roundedZoom level: $level")
            // The direction is judged from the old value, so 15.3 to 14.8 logs a zoom out.
            if (page.zoom > roundedZoom) Analytics.logEvent("HomeMap_ZoomOut") else Analytics.logEvent("HomeMap_ZoomIn")

            page.setFocusLocked(true)

            // Listeners get the new zoom as an argument while page.zoom still holds the old one.
            Stream.of(page.cameraListeners).forEach(Consumer { it.onCameraZoom(position, roundedZoom) })
            page.zoom = roundedZoom

            // The level is rechecked only when the rounded zoom has changed.
            if (page.tileCoords.level != level) {
                Logger.debug(BaseMapPage.getTag(), "-- level changed: ${page.tileCoords.level} -> " + level)
                page.setExpanded(true)
                Stream.of(page.cameraListeners).forEach(Consumer { it.onCameraStateChanged(level) })
                page.tileCoords.level = level
            }
        }

        Logger.debug(BaseMapPage.getTag(), "-- position: ${page.tileCoords.position} -> ${coord}")

        if (coord != page.tileCoords.position) {
            page.setAutoFocus(true)
            // Listeners receive both the old and the new tile point before the page stores the new
            // one.
            Stream.of(page.cameraListeners).forEach(Consumer { it.onCameraMoved(position, page.tileCoords.position, coord) })
            page.tileCoords.position = coord
        }

        // A pending query on the provider allows a query without autoQuery or any flag; otherwise
        // a provider, autoQuery and at least one flag or an on-screen location are all needed.
        val canQueryMap = (page.mapTileProvider != null
                && (page.isAutoFocus() || page.isExpanded() || page.isFocusLocked() || page.isLocationOnScreen)
                && page.autoQuery)
                || page.mapTileProvider != null && page.mapTileProvider!!.hasPendingQuery()

        Logger.log("[onCameraIdle] isInit -> $isInit  queryTiles -> $canQueryMap")
        // On the first idle, when the tile point equals (0, 0), nothing is queried or refreshed.
        if (isInit && coord.equals(0, 0)) {
            Logger.debug(BaseMapPage.getTag(), "[onCameraIdle] ... no query, just init }")
        } else if (canQueryMap) {
            val now = System.currentTimeMillis()

            // The POI query timestamp is set only once, while lastQueryTime is updated on every
            // query.
            if (page.majorVideoViewManager?.poiQueryTimestamp == null)
                page.majorVideoViewManager?.poiQueryTimestamp = now

            page.lastQueryTime = now
            Logger.debug(BaseMapPage.getTag(), "[onCameraIdle] ... query partitions based on ${page.tileCoords} }")

            page.queryMapTiles(page.tileCoords, page.isExpanded())

            // Home map page only
            if (ExploreView.instance == null && page is HomeMapPage) {
                ExploreView.show(page)

                page.postAction {
                    ExploreViewConfigurer(page).configureExploreView()
                    ExploreView.instance?.setActionBarHeight(DisplayUtils.getActionBarHeight())
                    ExploreView.instance?.setOnVisibilityListener(page.getExploreCallback())
                }
            }
        } else {
            Logger.debug(BaseMapPage.getTag(), "[onCameraIdle] ... no query, just refresh map }")
            page.refreshMapTiles(200L)
        }

        // The flags are read into the intent before they are reset below.
        page.startActivitySafely(
            Intent("camera_idle")
                .putExtra("position_changed", page.isAutoFocus())
                .putExtra("level_changed", page.isExpanded())
        )

        // Clearing the flags here makes the next idle start from a clean state.
        page.setAutoFocus(false)
        page.setFocusLocked(false)
        page.setExpanded(false)
        page.setLocationFixed(false)

        if (AppConfig.getInstance(page.requireContext()).isMapInfoEnabled()) {
            // When map info is enabled, any failure to show it is printed and then ignored.
            try {
                MapPageNavigator.showMapInfo(page, page.getVisibleBounds().toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        page.onMapReset()
    }
}
