/*
 * Fetches a user's followers from the follow/get_followers endpoint through the shared call
 * helper, in two forms: getFollowers returns the parsed users together with the server's
 * page_token, while searchFollowers gives a Pagination to both call and items and returns only the
 * users.
 */
package com.talrato.sdk.api

import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination

/**
 * A user's followers, whole or searched.
 */
object UserListApi {

    /** (followers whose name or id holds keyword, next page token). */
    @JvmStatic
    fun getFollowers(userId: String, keyword: String?): ApiCallback<Pair<List<User>, String>> =
            call("follow/get_followers", params("user_id" to userId, "keyword" to keyword)) { msg ->
                Pair(items(msg, "user_list") { User.parse(it) }, msg.optString("page_token"))
            }

    /**
     * The keyword is required here, and no page token reaches the caller because paging goes
     * through the Pagination passed to call and items.
     */
    @JvmStatic
    fun searchFollowers(userId: String, keyword: String, pagination: Pagination<*>): ApiCallback<List<User>> =
            call("follow/get_followers", params("user_id" to userId, "keyword" to keyword), pagination) { msg -> items(msg, "user_list", pagination) { User.parse(it) } }
}
