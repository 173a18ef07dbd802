/*
 * Describes one insight event to send, which toJSONObject turns into a JSON object with short
 * keys. The user id and action are put unconditionally, while the type, place and campaign are put
 * only when non-empty. The ACTION_ constants number kinds of action from 1 to 18, grouped by
 * prefix.
 */
package com.talrato.placey.model.biz.insight

import android.text.TextUtils

import com.google.common.base.MoreObjects

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class InsightRecord(var userId: String? = null,
                         var action: String? = null,
                         var googleType: String? = null,
                         var placeId: String? = null,
                         var campaignId: String? = null) {

    companion object {
        const val ACTION_PROFILE_FOLLOWERS = 1
        const val ACTION_PROFILE_VIEWS = 2
        const val ACTION_PROFILE_CALL_TO_ACTION = 3
        const val ACTION_PROFILE_POST = 4
        const val ACTION_POI_STORE_VISIT = 5
        const val ACTION_POI_GEOINFO_VIEW = 6
        const val ACTION_POI_GEOINFO_FOLLOWER = 7
        const val ACTION_POI_PROFILE_CLICK_THROUGH = 8
        const val ACTION_POI_TALRATO = 9
        const val ACTION_POI_CALL_TO_ACTION = 10
        const val ACTION_POI_POST = 11
        const val ACTION_VC_STORE_VISIT = 12
        const val ACTION_VC_GEOINFO_VIEW = 13
        const val ACTION_VC_GEOINFO_FOLLOWER = 14
        const val ACTION_VC_CALL_TO_ACTION = 15
        const val ACTION_AC_PROFILE_CLICK_THROUGH = 16
        const val ACTION_AC_REACH = 17
        const val ACTION_AC_IMPRESSION = 18
    }

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        // With Android's org.json, put with a null value removes the key instead of storing null,
        // so a null userId or action leaves that key out.
        val obj = JSONObject()
                .put("bizUsrId", userId)
                .put("aType", action)
        // TextUtils.isEmpty treats both null and "" as empty, so an empty string is never sent for
        // these optional keys.
        if (!TextUtils.isEmpty(googleType)) {
            obj.put("gType", googleType)
        }
        if (!TextUtils.isEmpty(placeId)) {
            obj.put("plcId", placeId)
        }
        if (!TextUtils.isEmpty(campaignId)) {
            obj.put("cmpId", campaignId)
        }
        return obj
    }

    fun toJSONArray(): JSONArray? = null

    override fun toString(): String {
        val b = MoreObjects.toStringHelper(this)
        b.add("user_id", userId)
        b.add("action", action)
        b.add("google_type", googleType)
        b.add("place_id", placeId)
        b.add("campaign_id", campaignId)
        return b.toString()
    }
}
