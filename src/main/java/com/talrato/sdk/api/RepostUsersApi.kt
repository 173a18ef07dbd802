package com.talrato.sdk.api

import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback

/**
 * Reposts: reposting a post as the signed-in user, and who reposted it.
 */
object RepostUsersApi {

    @JvmStatic
    fun repost(postId: String): ApiCallback<Boolean> = ok("post/repost", params("post_id" to postId))

    @JvmStatic
    fun unrepost(postId: String): ApiCallback<Boolean> = ok("post/unrepost", params("post_id" to postId))

    /** (users who reposted the post, next page token). */
    @JvmStatic
    fun queryRepostUsers(postId: String, pageToken: String?, pageSize: Int): ApiCallback<Pair<List<User>, String>> =
            call("post/repost_users", params("post_id" to postId, "page_token" to pageToken, "size" to pageSize)) { msg ->
                Pair(items(msg, "user_list") { User.parse(it) }, msg.optString("page_token"))
            }
}
