/*
 * Models one page of the news feed: a list of FollowingFeedInfo sections, a page token and a
 * suggestion flag. parse builds a default instance and fills it from an org.json object, and each
 * section goes through FollowingFeedInfo.parse.
 */
package com.talrato.placey.model.newsfeed

import com.talrato.app.util.json.JSONs
import com.google.common.base.MoreObjects
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class NewsFeed(
    @SerializedName("feed_info_list") var feedInfo: List<FollowingFeedInfo> = arrayListOf(),
    @SerializedName("page_token")     var pageToken: String                 = "",
    @SerializedName("is_suggest")     var isSuggest: Boolean                = true
) {
    companion object {
        @JvmStatic
        fun parse(json: JSONObject?): NewsFeed {
            return NewsFeed().fromJSONObject(json)
        }
    }
    /**
     * The debug text leaves out isSuggest.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("feedInfo", feedInfo)
                .add("pageToken", pageToken)
                .toString()
    }
    fun fromJSONObject(json: JSONObject?) : NewsFeed {
        json ?: return this
        feedInfo = JSONs.toList<JSONObject, FollowingFeedInfo>(json.optJSONArray("feed_info_list")) { FollowingFeedInfo.parse(it) }
        pageToken = json.optString("page_token")
        // The current value is passed as the fallback, so isSuggest, which is true by default, is
        // kept when the key is absent.
        isSuggest = json.optBoolean("is_suggest", isSuggest)
        return this
    }
}
