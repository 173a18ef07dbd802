/*
 * Holds four profile counters as Values objects and fills them in place from a JSON object keyed
 * by short codes. fromJSONObject returns the same instance, so it can be chained after
 * construction. toString labels the counters with snake_case names rather than the property names.
 */
package com.talrato.placey.model.biz.insight

import com.google.common.base.MoreObjects
import org.json.JSONObject

data class ProfileInsight(@JvmField var followers: Values = Values(), // 追蹤人數
                          @JvmField var views: Values = Values(), // 個人檔案瀏覽次數
                          @JvmField var callToAction: Values = Values(), // 點擊行動呼籲次數
                          @JvmField var postEngagements: Values = Values() // 動態的參與人次
) : Insight() {

    override fun toString() =
        MoreObjects.toStringHelper(this)
            .add("followers", followers)
            .add("views", views)
            .add("call_to_action", callToAction)
            .add("post_engagements", postEngagements)
            .toString()

    override fun fromJSONObject(json: JSONObject?): ProfileInsight {
        // A null json leaves every counter unchanged. optJSONObject returns null for a missing key
        // or a non-object value, and that null is handed to the matching Values.
        json?.apply {
            followers.fromJSONObject(optJSONObject("fo"))
            views.fromJSONObject(optJSONObject("v"))
            callToAction.fromJSONObject(optJSONObject("c"))
            postEngagements.fromJSONObject(optJSONObject("pe"))
        }
        return this
    }
}
