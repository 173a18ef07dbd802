/*
 * Holds place statistics as seven count series, each an Insight.Values list filled from its own
 * sub-object of one JSON payload. fromJSONObject mutates the existing lists and returns the same
 * instance.
 */
package com.talrato.placey.model.biz.insight

import com.google.common.base.MoreObjects

import org.json.JSONObject

data class PlaceInsight(@JvmField var storeVisits: Insight.Values = Insight.Values(),
                        @JvmField var views: Insight.Values = Insight.Values(),
                        @JvmField var followers: Insight.Values = Insight.Values(),
                        @JvmField var profileClickThrough: Insight.Values = Insight.Values(),
                        @JvmField var framys: Insight.Values = Insight.Values(),
                        @JvmField var postEngagements: Insight.Values = Insight.Values(),
                        @JvmField var callToAction: Insight.Values = Insight.Values()) : Insight() {

    override fun toString(): String {
        val b = MoreObjects.toStringHelper(this)
        b.add("store_visits", storeVisits)
        b.add("views", views)
        b.add("followers", followers)
        b.add("profile_click_through", profileClickThrough)
        b.add("framys", framys)
        b.add("post_engagements", postEngagements)
        b.add("call_to_action", callToAction)
        return b.toString()
    }

    /**
     * Each field reads its own short key. A missing or non-object key gives null from
     * optJSONObject, and that series stays as it was. Because parse appends, reusing an instance
     * for a second payload joins the two series end to end.
     */
    override fun fromJSONObject(obj: JSONObject?): PlaceInsight {
        obj?.let {
            storeVisits.parse(it.optJSONObject("sv"))
            views.parse(it.optJSONObject("gv"))
            followers.parse(it.optJSONObject("gf"))
            profileClickThrough.parse(it.optJSONObject("p"))
            framys.parse(it.optJSONObject("f"))
            postEngagements.parse(it.optJSONObject("pe"))
            callToAction.parse(it.optJSONObject("c"))
        }
        return this
    }
}
