package com.talrato.placey.ui.profile

import com.talrato.app.AppLogger
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.sdk.ApiCallback

/**
 * Replaces the page's geoInfos with the returned list.
 */
class ClaimedPlacesCallback(val page: ProfilePageNew, private val observer: AppLogger.Callback?) : ApiCallback<List<GeoInfo>>() {
    override fun onCompleted(source: List<GeoInfo>) {
        page.setPendingFlag(true)
        // Cleared before adding, so the list is replaced rather than merged. An empty result
        // leaves it empty.
        page.geoInfos.clear()
        page.geoInfos.addAll(source)
        // With an observer, the reload is left to whoever waits on it. Without one, the page
        // reloads directly.
        if (observer != null) {
            observer.finish()
        } else {
            page.runWhenAdded(ClaimedPlacesAction(this))
        }
    }
}
