/*
 * Handles the API response for a tapped user avatar. It parses the "p" array into Feed posts
 * inside page.runOnMapReady. If any posts are found, it switches the page into journey mode and
 * shows a JourneyVideoView for that user; otherwise it shows a feed-not-found dialog. In both
 * branches mapLoadPending is cleared at the end.
 */
package com.talrato.placey.ui.home

import android.content.Intent
import com.talrato.app.util.json.JSONs
import com.google.common.base.Function
import org.json.JSONArray
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.model.user.UserGeo
import com.talrato.placey.util.Analytics
import com.talrato.placey.ui.home.view.JourneyVideoView
import com.talrato.placey.widget.DialogBuilder
import com.talrato.sdk.ApiCallback
import org.json.JSONObject

class AvatarMarkerCallback(val page: HomeMapPage, val geo: UserGeo): ApiCallback<JSONObject>() {
    override fun onCompleted(json: JSONObject) {
        page.runOnMapReady {
            // A missing "p" array is replaced by an empty JSONArray, so posts comes out empty and
            // the dialog branch runs instead of a null failure.
            val posts = JSONs.toList<JSONObject, Feed>(json.optJSONArray("p") ?: JSONArray(), Function { Feed.parse(it) })

            if (posts.isNotEmpty()) {
                LocalBroadcast.send(page.context, Intent("open_journey").putExtra("openFrom", 1))

                page.setJourneyMode(true)
                // getMap() is forced non-null here. The whole response json is passed on, not only
                // the parsed posts.
                JourneyVideoView.show(page, geo.user, json, page.getMap()!!.cameraPosition, page.resources.displayMetrics)
                Analytics.logEvent("HomeMap_ProfileJourney_Main")
            } else {
                val dialog = DialogBuilder.create(page.requireContext())
                dialog.setMessage(R.string.feed_not_found)
                page.showPopup(dialog)
            }
            page.mapLoadPending = false
        }
    }
}
