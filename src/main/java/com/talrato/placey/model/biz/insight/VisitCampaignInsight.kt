/*
 * Holds four visit-campaign counters as Values objects and fills them in place from a JSON object
 * keyed by two-letter or one-letter codes. fromJSONObject returns the same instance, so it can be
 * chained. toString names each counter in snake_case, so the printed output matches neither the
 * JSON keys nor the property names.
 */
package com.talrato.placey.model.biz.insight

import com.google.common.base.MoreObjects
import org.json.JSONObject

data class VisitCampaignInsight(@JvmField var storeVisits: Values = Values(), // 實體隱藏店家造訪
                                @JvmField var geoinfoVisits: Values = Values(), // data package 曝光次數
                                @JvmField var geoInfoFollowers: Values = Values(), // Anyplace 追蹤人數 Geoinfo followers
                                @JvmField var callToActions: Values = Values()) : Insight() {
    override fun toString() =
        MoreObjects.toStringHelper(this)
                .add("store_visits", storeVisits)
                .add("geoinfo_visits", geoinfoVisits)
                .add("geoinfo_followers", geoInfoFollowers)
                .add("call_to_actions", callToActions)
                .toString()

    override fun fromJSONObject(json: JSONObject?): VisitCampaignInsight {
        // A null json changes nothing. The key "c" is the same one ProfileInsight reads for its
        // call-to-action count.
        json?.apply {
            storeVisits.fromJSONObject(optJSONObject("sv"))
            geoinfoVisits.fromJSONObject(optJSONObject("gv"))
            geoInfoFollowers.fromJSONObject(optJSONObject("gf"))
            callToActions.fromJSONObject(optJSONObject("c"))
        }
        return this
    }
}
