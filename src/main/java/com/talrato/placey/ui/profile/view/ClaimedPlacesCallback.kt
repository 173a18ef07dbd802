/*
 * Stores the claimed places in profileView.geoInfos and marks them queried. It then counts down
 * the caller's barrier or, without one, posts ApplyClaimedHeaderAction itself.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.sdk.ApiCallback

class ClaimedPlacesCallback internal constructor(val profileView: ProfileView, private val callback: CompletionBarrier?) : ApiCallback<List<GeoInfo>>() {

    override fun onCompleted(geoinfos: List<GeoInfo>) {
        profileView.mClaimedPlaceQueried = true
        // Clear followed by addAll replaces the list, so repeated queries do not accumulate
        // places.
        profileView.geoInfos?.clear()
        profileView.geoInfos?.addAll(geoinfos)
        if (callback != null) {
            callback.countDown()
        } else {
            profileView.postActionWhenAttached(ApplyClaimedHeaderAction(this))
        }
    }
}
