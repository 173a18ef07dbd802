package com.talrato.sdk.api

import com.talrato.placey.model.CollectItem
import com.talrato.sdk.ApiCallback
import org.json.JSONObject

/**
 * Collecting posts into showrooms in bulk, and who collected the user's posts.
 */
object CollectionApi {

    /** requests: (showroom, post) pairs as the caller builds them. */
    @JvmStatic
    fun addPostsToShowroom(requests: Any?): ApiCallback<Boolean> = ok("showroom/add_posts", params("requests" to requests))

    /** {list} of users who collected the user's posts, from offset. */
    @JvmStatic
    fun queryCollects(userId: String, pageSize: Int, offset: Int): ApiCallback<List<CollectItem>> =
            call("showroom/get_collects", params("user_id" to userId, "size" to pageSize, "offset" to offset)) { msg ->
                items(msg, "list") { CollectItem.parse(it) }
            }
}
