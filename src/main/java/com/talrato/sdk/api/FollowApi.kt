package com.talrato.sdk.api

import com.talrato.placey.model.FollowRequestStatus
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination

/**
 * Following users, and the follow requests a private account receives.
 */
object FollowApi {

    /** The followed user as the viewer now sees them. */
    @JvmStatic
    fun follow(userId: String): ApiCallback<User> = call("follow/follow", params("user_id" to userId)) { User.parse(it) }

    @JvmStatic
    fun unfollow(userId: String): ApiCallback<Boolean> = ok("follow/unfollow", params("user_id" to userId))

    /** Follows (or, with follow false, stops following) a hashtag. */
    @JvmStatic
    fun followHashtag(tag: String, follow: Boolean): ApiCallback<Boolean> =
            ok(if (follow) "follow/follow_hashtag" else "follow/unfollow_hashtag", params("hashtag" to tag))

    /** The users asking to follow the (private) user; status is filled in from the answer (count, newest request's time). */
    @JvmStatic
    fun fetchFollowRequests(status: FollowRequestStatus?, timestamp: Any?, pagination: Pagination<*>): ApiCallback<List<User>> =
            call("follow/fetch_follow_requests", params("timestamp" to timestamp?.toString()), pagination) { msg ->
                status?.fromJSONObject(msg)
                items(msg, "user_list", pagination) { User.parse(it) }
            }

    @JvmStatic fun queryFollowRequests(status: FollowRequestStatus?, timestamp: Any?, pagination: Pagination<*>) = fetchFollowRequests(status, timestamp, pagination)

    /** Accepts or declines a follow request; answers the requesting user. */
    @JvmStatic
    fun sendRequestAction(userId: String?, action: Any?): ApiCallback<User> =
            call("follow/request_action", params("user_id" to userId, "action" to action?.toString())) { User.parse(it) }
}
