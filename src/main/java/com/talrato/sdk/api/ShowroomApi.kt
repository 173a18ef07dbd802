/*
 * Wraps the showroom endpoints and some profile and place calls used alongside them. Every
 * showroom list read goes through rooms, which always hits showroom/get_showrooms; only the
 * parameters differ, such as owner, id list, post, saver or cursor. Writes go through ok, and
 * showrooms are addressed by srmId, sent as collection_id or collection_ids. fetchSaveStates
 * parses its answer and also changes the ShowroomInfo objects passed in. Many public names are
 * aliases for the method they forward to.
 */
package com.talrato.sdk.api

import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.placey.model.insight.InsightStruct
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.AddShowroom
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserCount
import com.talrato.placey.util.GeoUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig
import org.json.JSONObject

/**
 * Showrooms (a user's named collections of posts), saved collections, claimed places and the
 * counts and insights on the profile page.
 */
object ShowroomApi {

    /**
     * No pagination object is used here; cursor-based callers pass the cursor as an ordinary
     * parameter, which is dropped when null.
     */
    private fun rooms(vararg kv: Pair<String, Any?>): ApiCallback<List<ShowroomInfo>> =
            call("showroom/get_showrooms", params(*kv)) { msg -> items(msg, "collection_list") { ShowroomInfo.parse(it) } }

    /**
     * The owner is the signed-in user from UserConfig; include_hidden is always sent.
     */
    @JvmStatic fun getShowrooms(includeHidden: Boolean) = rooms("user_id" to UserConfig.getUserId(), "include_hidden" to includeHidden)
    @JvmStatic fun fetchShowrooms(includeHidden: Boolean) = getShowrooms(includeHidden)
    /**
     * Sends only user_id, so include_hidden is left out.
     */
    @JvmStatic fun getShowrooms(userId: String) = rooms("user_id" to userId)
    /**
     * A null cursor is omitted.
     */
    @JvmStatic fun fetchUserShowrooms(userId: String, cursor: String?) = rooms("user_id" to userId, "cursor" to cursor)
    /**
     * Sends the same request with collection_id added, and still answers a list.
     */
    @JvmStatic fun getShowroom(userId: String, showroomId: String) = rooms("user_id" to userId, "collection_id" to showroomId)

    /** These showrooms as the server now holds them. */
    @JvmStatic fun getShowrooms(list: List<ShowroomInfo>) = rooms("collection_ids" to list.map { it.srmId })

    /** The viewer's showrooms that hold the post. */
    @JvmStatic fun getPostShowrooms(postId: String) = rooms("user_id" to UserConfig.getUserId(), "post_id" to postId)
    /**
     * Sends the same request as getPostShowrooms.
     */
    @JvmStatic fun fetchShowroomsByPost(postId: String) = getPostShowrooms(postId)

    /** Other users' showrooms the viewer saved. */
    @JvmStatic fun fetchSavedCollections(userId: String, cursor: String?) = rooms("saved_by" to userId, "cursor" to cursor)

    /**
     * items() advances the pagination from the edge post of each page.
     */
    @JvmStatic
    fun getShowroomPosts(ownerId: String, showroomId: String, type: String, pagination: Pagination<*>): ApiCallback<List<Post>> =
            call("showroom/get_showroom_posts", params("user_id" to ownerId, "collection_id" to showroomId, "type" to type), pagination) { msg ->
                items(msg, "post_list", pagination) { Post.parse(it) }
            }

    /**
     * Sends the same request as getShowroomPosts.
     */
    @JvmStatic fun queryShowroomPosts(ownerId: String, showroomId: String, type: String, pagination: Pagination<*>) = getShowroomPosts(ownerId, showroomId, type, pagination)
    /**
     * Sends the same request as getShowroomPosts.
     */
    @JvmStatic fun fetchShowroomPosts(ownerId: String, showroomId: String, type: String, pagination: Pagination<*>) = getShowroomPosts(ownerId, showroomId, type, pagination)

    /**
     * type is always sent as the string "0"; the answer is wrapped in AddShowroom.
     */
    @JvmStatic
    fun addShowroom(name: String): ApiCallback<AddShowroom> = call("showroom/add_showroom", params("name" to name, "type" to "0")) { AddShowroom(it) }

    /**
     * isShow is stringified. A null name or isShow is omitted, so only the fields given are sent.
     */
    @JvmStatic
    fun editShowroom(showroomId: String, name: String?, isShow: Any?): ApiCallback<AddShowroom> =
            call("showroom/edit_showroom", params("collection_id" to showroomId, "name" to name, "is_show" to isShow?.toString())) { AddShowroom(it) }

    /**
     * Sends the same request as editShowroom.
     */
    @JvmStatic fun updateShowroom(showroomId: String, name: String?, isShow: Any?) = editShowroom(showroomId, name, isShow)

    /**
     * Only a success answer completes with true.
     */
    @JvmStatic
    fun deleteShowroom(showroomId: String): ApiCallback<Boolean> = ok("showroom/delete_showroom", params("collection_id" to showroomId))

    /**
     * The ids go as a JSON array in the order given.
     */
    @JvmStatic
    fun reorderShowrooms(ids: List<String>): ApiCallback<Boolean> = ok("showroom/reorder_showrooms", params("collection_ids" to ids))

    /**
     * place_id is omitted when null.
     */
    @JvmStatic
    fun addPostToShowroom(showroomId: String, postId: String, placeId: String?): ApiCallback<Boolean> =
            ok("showroom/add_post_to_showroom", params("collection_id" to showroomId, "post_id" to postId, "place_id" to placeId))

    /** The showroom's posts in this order. */
    @JvmStatic
    fun editShowroomPostOrder(showroom: ShowroomInfo, posts: List<Post>): ApiCallback<Boolean> =
            ok("showroom/edit_post_order", params("collection_id" to showroom.srmId, "post_ids" to posts.map { it.id }))

    /** actions: the (showroom, post) pairs to take out, as the caller builds them. */
    @JvmStatic
    fun removePosts(actions: Any?): ApiCallback<Boolean> = ok("showroom/remove_posts", params("actions" to actions))

    /** Takes the post out of every showroom of the viewer; answers the showrooms that held it. */
    @JvmStatic
    fun uncollect(postId: String): ApiCallback<List<ShowroomInfo>> =
            call("showroom/uncollect", params("post_id" to postId)) { msg -> items(msg, "collection_list") { ShowroomInfo.parse(it) } }

    /** Saves another user's showroom; answers how many the viewer has saved. */
    @JvmStatic
    fun saveCollection(info: ShowroomInfo): ApiCallback<Int> = call("showroom/save", params("collection_id" to info.srmId)) { it.optInt("count") }

    /**
     * Sends the same request as saveCollection.
     */
    @JvmStatic fun save(info: ShowroomInfo) = saveCollection(info)

    /**
     * The showroom is identified by its srmId.
     */
    @JvmStatic
    fun unsaveCollection(info: ShowroomInfo): ApiCallback<Boolean> = ok("showroom/unsave", params("collection_id" to info.srmId))

    /**
     * Sends the same request as unsaveCollection.
     */
    @JvmStatic fun unsave(info: ShowroomInfo) = unsaveCollection(info)

    /** Saves these showrooms and unsaves the rest of the given selections (each a ShowroomInfo). */
    @JvmStatic
    fun saveSelections(selections: Collection<ShowroomInfo>): ApiCallback<Boolean> = ok("showroom/save_selections", params("collection_ids" to selections.map { it.srmId }))

    /** Whether the viewer saved each showroom; marks them in place. */
    @JvmStatic
    fun fetchSaveStates(showrooms: List<ShowroomInfo>): ApiCallback<Boolean> =
            call("showroom/get_save_states", params("collection_ids" to showrooms.map { it.srmId })) { msg ->
                val saved = msg.optJSONArray("saved_ids")
                // The ids the server reports as saved, collected into a set so each showroom can
                // be looked up directly.
                val ids = HashSet<String>()
                // When saved_ids is absent, the loop runs zero times, so saved!! is reached only
                // when an array is present.
                for (i in 0 until (saved?.length() ?: 0)) ids.add(saved!!.optString(i))
                // Every showroom passed in is overwritten, including ones not listed: with A, B
                // and C and saved_ids ["B"], only B ends with isSave true.
                for (s in showrooms) s.isSave = ids.contains(s.srmId)
                // The result is always true once the answer is parsed; the actual states live on
                // the showroom objects.
                true
            }

    /**
     * bounds go through GeoUtils.toViewport; null bounds omit the viewport.
     */
    @JvmStatic
    fun queryGeoInfos(userId: String, bounds: LatLngBounds?, type: String, showroomId: String): ApiCallback<List<GeoInfo>> =
            call("showroom/get_geo_infos", params("user_id" to userId, "viewport" to bounds?.let { GeoUtils.toViewport(it) }, "type" to type, "collection_id" to showroomId)) { msg ->
                items(msg, "geo_list") { GeoInfo.parse(it) }
            }

    /**
     * Returns the raw JSON answer.
     */
    @JvmStatic
    fun getFollowingHashtags(userId: String): ApiCallback<JSONObject> = call("showroom/get_following_hashtags", params("user_id" to userId)) { it }

    /**
     * Uses the same endpoint as getFollowingHashtags, with keyword added.
     */
    @JvmStatic
    fun searchFollowingHashtags(text: String, userId: String): ApiCallback<JSONObject> =
            call("showroom/get_following_hashtags", params("user_id" to userId, "keyword" to text)) { it }

    /** {user_list} of users the user follows. */
    @JvmStatic
    fun queryFollowingUsers(userId: String): ApiCallback<JSONObject> = call("follow/get_following", params("user_id" to userId)) { it }

    /**
     * Each item of user_list is parsed with User.parse.
     */
    @JvmStatic
    fun getFollowedBy(userId: String): ApiCallback<List<User?>> =
            call("follow/get_followers", params("user_id" to userId)) { msg -> items(msg, "user_list") { User.parse(it) } }

    /**
     * Reuses profile/query but maps only its nested "count" object. When that object is missing,
     * gson maps an empty object instead, so the result still has default counts.
     */
    @JvmStatic
    fun getUserCount(userId: String): ApiCallback<UserCount> = call("profile/query", params("user_id" to userId)) { gson<UserCount>(it.optJSONObject("count")) }

    /**
     * Each item of geo_list is parsed with GeoInfo.parse.
     */
    @JvmStatic
    fun getClaimedPlaces(userId: String): ApiCallback<List<GeoInfo>> =
            call("geo/get_claimed_places", params("user_id" to userId)) { msg -> items(msg, "geo_list") { GeoInfo.parse(it) } }

    /**
     * Sends the same request as getClaimedPlaces.
     */
    @JvmStatic fun getClaimedGeoInfos(userId: String) = getClaimedPlaces(userId)

    /**
     * The single id is wrapped in a one-element place_ids array.
     */
    @JvmStatic
    fun unclaimGeoInfo(placeId: String): ApiCallback<Boolean> = ok("geo/unclaim", params("place_ids" to listOf(placeId)))

    /**
     * begin, end and timezone are always sent; interval, place type and place id are omitted when
     * null.
     */
    @JvmStatic
    fun getInsights(begin: String, end: String, timeZone: String, interval: Any?, placeType: Any?, placeId: String?): ApiCallback<InsightStruct> =
            call("showroom/get_insights", params("begin" to begin, "end" to end, "timezone" to timeZone, "interval" to interval, "place_type" to placeType, "place_id" to placeId)) {
                // Gson maps the whole answer onto InsightStruct.
                gson<InsightStruct>(it)
            }
}
