/*
 * Holds one section of a following feed: a type tag, a count, its posts, a follower count and
 * optional hashtag info. The SerializedName keys match the keys that fromJSONObject reads. parse
 * starts from a default instance and copies values out of an org.json object. Posts are parsed one
 * at a time through Post.parse, while the hashtag object is converted to a string and read back
 * with Gson.
 */
package com.talrato.placey.model.newsfeed

import com.talrato.app.util.json.JSONs
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.post.Post
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class FollowingFeedInfo(
    @SerializedName("type") var type: String = "",
    @SerializedName("count") var count: Int = 0,
    @SerializedName("post_list") var postList: List<Post> = arrayListOf(),
    @SerializedName("follower_count") var followerCount: Int = 0,
    @SerializedName("hashtag_info") var hashtag_info: HashtagInfo? = HashtagInfo()
) {
    /**
     * fromJSONObject never reads this, so it stays true unless the caller sets it.
     */
    var isFollowing = true

    companion object {
        const val TYPE_TITLE_LAST = "last"
        const val TYPE_TITLE_FOLLOWING = "following"
        const val TYPE_TITLE_SUGGEST = "suggested"

        const val TYPE_SUGGEST_HASHTAG = "suggestHashTag"
        const val TYPE_HASHTAG = "hashtag"
        const val TYPE_PLACE = "place"
        const val TYPE_SUGGEST_ADS = "suggestAads"
        const val TYPE_ADS = "ads"
        const val TYPE_REPOST = "repost"
        const val TYPE_COMMENT = "comment"
        const val TYPE_SUGGEST_INFO = "suggestInfo"
        const val TYPE_SUGGEST_USER = "suggestUser"
        const val TYPE_USER = "user"
        const val TYPE_SUGGESTED_USERS = "suggestedUsers"

        @JvmStatic
        fun parse(json: JSONObject?): FollowingFeedInfo {
            return FollowingFeedInfo().fromJSONObject(json)
        }
    }

    /**
     * Missing keys reset type and the two counts to an empty string or 0, but hashtag_info keeps
     * its earlier value when its key is absent.
     */
    fun fromJSONObject(json: JSONObject?) :FollowingFeedInfo{
        json ?: return this
        type = json.optString("type")
        count = json.optInt("count")
        postList = JSONs.toList<JSONObject, Post>(json.optJSONArray("post_list")) { Post.parse(it) }
        followerCount = json.optInt("follower_count")
        json.optJSONObject("hashtag_info")?.let { hashtag_info = Gson().fromJson(it.toString(), HashtagInfo::class.java) }
        return this
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
