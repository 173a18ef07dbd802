package com.talrato.sdk.api

import com.talrato.placey.model.feed.Feed
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback

/**
 * Older feed-model calls: editing a post, its collectors, a challenge's posts.
 */
object FeedApi {

    /** Stores the edited description and tags of the post. */
    @JvmStatic
    fun updateFeed(feed: Feed, oldHashtags: Any?, oldUsertags: Any?): ApiCallback<Boolean> =
            ok("post/update", params("post_id" to feed.id, "desc" to feed.description, "old_hashtags" to oldHashtags, "old_usertags" to oldUsertags))

    /** (users who collected the post, next cursor). */
    @JvmStatic
    fun getCollectors(postId: String, cursor: String?): ApiCallback<Pair<List<User>, String>> =
            call("post/get_collectors", params("post_id" to postId, "cursor" to cursor)) { msg ->
                Pair(items(msg, "user_list") { User.parse(it) }, msg.optString("cursor"))
            }

    @JvmStatic
    fun getChallengeFeeds(challengeId: String, excludeIds: Any?): ApiCallback<List<Feed>> =
            call("post/get_challenge_posts", params("challenge_id" to challengeId, "exclude_ids" to excludeIds)) { msg -> items(msg, "post_list") { Feed.parse(it) } }
}
