/*
 * Holds a user's follower, following, friend, post and repost totals as Gson maps them from the
 * server's keys, and any key missing from the JSON leaves that count at 0.
 */
package com.talrato.placey.model.user

import com.google.gson.annotations.SerializedName

class UserCount {
    @SerializedName("follower")
    var followerCount: Int = 0

    @SerializedName("following")
    var followingCount: Int = 0

    @SerializedName("following_location")
    var followingLocationCount: Int = 0

    @SerializedName("following_hashtag")
    var followingHashtag: Int = 0

    @SerializedName("friend")
    var friendCount: Int = 0

    @SerializedName("post")
    var postCount: Int = 0

    @SerializedName("repost")
    var repostCount: Int = 0
}
