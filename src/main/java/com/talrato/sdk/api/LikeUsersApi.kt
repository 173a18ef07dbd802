/*
 * Adds and removes a like on a post and pages through the users who liked it. Both like calls
 * return a FavoriteResult, which the private favorite helper reads from the answer's "favorite"
 * array. The user list is paged with the caller's Pagination, and two further names are aliases
 * for it.
 */
package com.talrato.sdk.api

import com.talrato.placey.model.FavoriteResult
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import org.json.JSONObject

/**
 * Likes ("favorites") on a post and the users who liked it.
 */
object LikeUsersApi {

    /**
     * A null cmpId or pool is sent as null; otherwise the pool is sent in its string form.
     */
    @JvmStatic
    fun addFavorite(postId: String, cmpId: String?, pool: Any?): ApiCallback<FavoriteResult> =
            call("post/add_favorite", params("post_id" to postId, "campaign_id" to cmpId, "pool" to pool?.toString())) { favorite(it) }

    /**
     * Parsed through the same favorite helper as addFavorite, so both calls return the same shape.
     */
    @JvmStatic
    fun removeFavorite(postId: String): ApiCallback<FavoriteResult> = call("post/remove_favorite", params("post_id" to postId)) { favorite(it) }

    /** The post's like state after the change: [post id, like count, 1 if liked]. */
    private fun favorite(msg: JSONObject): FavoriteResult = FavoriteResult().fromJSONArray(msg.optJSONArray("favorite"))

    /**
     * The same Pagination goes both to call and to items, and each element of user_list is parsed
     * into a User.
     */
    @JvmStatic
    fun query(postId: String, pagination: Pagination<*>): ApiCallback<List<User>> =
            call("post/like_users", params("post_id" to postId), pagination) { msg -> items(msg, "user_list", pagination) { User.parse(it) } }

    /**
     * queryLikeUsers and getLikedUsers both forward to query without change.
     */
    @JvmStatic fun queryLikeUsers(postId: String, pagination: Pagination<*>) = query(postId, pagination)
    @JvmStatic fun getLikedUsers(postId: String, pagination: Pagination<*>) = query(postId, pagination)
}
