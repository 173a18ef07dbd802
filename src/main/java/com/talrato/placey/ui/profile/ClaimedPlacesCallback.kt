/*
 * Stores the fetched claimed places on the page and replaces any previous list. It then either
 * counts down a shared completion barrier or, when there is no barrier, schedules
 * ClaimedPlacesAction itself.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.sdk.ApiCallback

class ClaimedPlacesCallback(val page: ProfilePageNew, private val observer: CompletionBarrier?) : ApiCallback<List<GeoInfo>>() {
    override fun onCompleted(source: List<GeoInfo>) {
        page.reloadPending = true
        page.geoInfos.clear()
        page.geoInfos.addAll(source)
        // With a barrier, the final refresh is left to the barrier's listener, so no reload is
        // scheduled here.
        if (observer != null) {
            observer.countDown()
        } else {
            page.runWhenAdded(ClaimedPlacesAction(this))
        }
    }
}
