package com.talrato.placey.model.newsfeed

import com.talrato.placey.model.User
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.model.post.Post
import org.json.JSONObject

/**
 * One section of the following feed (FollowingPage): a row of [feeds] of one [type] ("user",
 * "suggestUser", a place or hashtag group), or a "suggestInfo" marker with no feeds.
 */
class FeedSection(var type: String = "", var count: Int = 0, var feeds: MutableList<Feed> = arrayListOf()) {

    companion object {
        /** A feed_info_list entry: its post_list comes as posts, each kept as a Feed. */
        @JvmStatic
        fun parse(json: JSONObject): FeedSection {
            val posts = json.optJSONArray("post_list")
            val feeds = ArrayList<Feed>()
            for (i in 0 until (posts?.length() ?: 0)) feeds.add(toFeed(Post.parse(posts!!.optJSONObject(i))))
            return FeedSection(json.optString("type"), json.optInt("count"), feeds)
        }

        /** A post as the older feed model (Feed.toPost the other way). */
        @JvmStatic
        fun toFeed(post: Post): Feed = Feed(
            id = post.id, description = post.description, createdAt = post.createdAt,
            owner = User(post.owner.id, post.owner.name, post.owner.uid, post.owner.followStatus, isPrivate = post.owner.isPrivateInt == 1),
            isFavorite = post.isFavorite, isPrivate = post.privateInt == 1, duration = post.duration.toInt(), geo = post.geo,
            stats = Feed.Stats(post.count.favorites, post.count.replies, post.count.views),
            displayResources = Feed.DisplayResources(post.displayResources.preview, post.displayResources.cover),
            hashtags = post.hashtags, usertags = post.usertags)
    }
}
