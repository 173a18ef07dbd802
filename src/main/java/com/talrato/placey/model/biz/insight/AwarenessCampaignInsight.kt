/*
 * Holds awareness-campaign statistics read from one JSON object: three count series
 * (Insight.Values) and three type breakdowns (Insight.TypeCountList). fromJSONObject fills the
 * existing collections in place from short keys and returns the same instance, so callers can
 * chain it after construction.
 */
package com.talrato.placey.model.biz.insight

import com.google.common.base.MoreObjects

import org.json.JSONObject

data class AwarenessCampaignInsight(@JvmField var impressions: Insight.Values = Insight.Values(),
                                    @JvmField var reach: Insight.Values = Insight.Values(),
                                    @JvmField var profileClickThrough: Insight.Values = Insight.Values(),
                                    @JvmField var typesOfImpression: Insight.TypeCountList = Insight.TypeCountList(),
                                    @JvmField var typesOfReach: Insight.TypeCountList = Insight.TypeCountList(),
                                    @JvmField var typesOfProfileClickThrough: Insight.TypeCountList = Insight.TypeCountList()) : Insight() {

    override fun toString(): String {
        val b = MoreObjects.toStringHelper(this)
        b.add("impressions", impressions)
        b.add("reach", reach)
        b.add("profile_click_through", profileClickThrough)
        b.add("types_of_impression", typesOfImpression)
        b.add("types_of_reach", typesOfReach)
        b.add("types_of_profile_click_through", typesOfProfileClickThrough)
        return b.toString()
    }

    /**
     * Each field is appended to rather than replaced, so calling this twice on one instance
     * duplicates entries. A null obj leaves everything as it was. A missing key makes
     * optJSONObject return null, which parse ignores.
     */
    override fun fromJSONObject(obj: JSONObject?): AwarenessCampaignInsight {
        obj?.let {
            impressions.parse(it.optJSONObject("i"))
            reach.parse(it.optJSONObject("r"))
            profileClickThrough.parse(it.optJSONObject("p"))
            typesOfImpression.parse(it.optJSONObject("it"))
            typesOfReach.parse(it.optJSONObject("rt"))
            typesOfProfileClickThrough.parse(it.optJSONObject("pt"))
        }
        return this
    }
}
