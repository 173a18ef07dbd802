package com.talrato.sdk.api

import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.sdk.ApiCallback
import org.json.JSONObject

/**
 * User look-ups the profile pages make.
 */
object UserApi {

    /** (name, whether a user of that name exists). */
    @JvmStatic
    fun checkUserNameExist(name: String): ApiCallback<Pair<String, Boolean>> =
            call("account/is_user_id_available", params("uid" to name)) { Pair(name, !it.optBoolean("success")) }

    @JvmStatic
    fun queryClaimedPlaces(userId: String): ApiCallback<List<GeoInfo>> = ShowroomApi.getClaimedPlaces(userId)

    /** {user_list} of users the user follows. */
    @JvmStatic
    fun queryFollowingUsers(userId: String): ApiCallback<JSONObject> = ShowroomApi.queryFollowingUsers(userId)

    /** Drops the user from the viewer's suggestions. */
    @JvmStatic
    fun removeSuggestion(userId: String): ApiCallback<Boolean> = ok("profile/remove_suggestion", params("user_id" to userId))

    /** How many unread events the viewer has. */
    @JvmStatic
    fun getNotificationHint(): ApiCallback<Int> = ProfileApi.fetchUnreadCount()

    /** The user's posts around one post, filtered as the map is. */
    @JvmStatic
    fun getUserPosts(userId: String, postId: String, filter: String?, subFilters: List<String>?): ApiCallback<List<Post>> =
            call("geo/get_user_posts", params("user_id" to userId, "post_id" to postId, "filter" to filter, "subfilter_list" to subFilters)) { msg ->
                items(msg, "post_list") { Post.parse(it) }
            }

    /** The users among the phone's contacts (emails, phone numbers): contact entry -> user (invite pages). */
    @JvmStatic
    fun matchContacts(contacts: List<String>): ApiCallback<Map<String, com.talrato.placey.model.user.User>> =
            call("friend/match_contacts", params("contacts" to contacts)) { msg ->
                items(msg, "user_list") { it.optString("contact") to com.talrato.placey.model.user.User.parse(it) }.toMap()
            }
}
