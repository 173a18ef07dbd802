/*
 * Wraps the place endpoints: nearby and searched places, a place's details, posts, collecting,
 * status, claims and edits. Two private helpers build the area parameter. One converts map bounds
 * through GeoUtils, and the other draws a fixed box around a single point. Two more helpers share
 * the request and parsing for place lists ("geo_list") and post lists ("post_list"). In the paged
 * post calls, the same Pagination object goes both to call and to items. Many public methods are
 * aliases that forward to another method in this object without change.
 */
package com.talrato.sdk.api

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.placey.model.CategoryGroup
import com.talrato.placey.model.PlacePostList
import com.talrato.placey.model.Viewport
import com.talrato.placey.model.claim.CheckClaimPlace
import com.talrato.placey.model.claim.ClaimPlace
import com.talrato.placey.model.claim.ValidateClaimPlace
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.poieditor.IncorrectData
import com.talrato.placey.model.poieditor.PoiInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.util.GeoUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import org.json.JSONObject
import java.util.Locale

/**
 * Places: nearby and searched places, a place's posts, collecting and following places, claims
 * and edits.
 */
object Geo {

    /** Statuses a user keeps on a place (updateGeoStatus). */
    enum class GeoStatus(val key: String) { POST_ATTENTION("post_attention"), COLLECT("collect") }

    /**
     * A null bounds gives a null viewport parameter, so the request carries no area limit.
     */
    private fun viewport(bounds: LatLngBounds?): JSONObject? = bounds?.let { GeoUtils.toViewport(it) }

    /**
     * Builds a box 0.1 degrees on each side, centered on the point, with y as latitude and x as
     * longitude. For example, (25.0, 121.5) gives NEy 25.05, NEx 121.55, SWy 24.95 and SWx 121.45.
     * A null position gives a null viewport.
     */
    private fun around(position: LatLng?): JSONObject? = position?.let {
        JSONObject().put("NEy", it.latitude + 0.05).put("NEx", it.longitude + 0.05).put("SWy", it.latitude - 0.05).put("SWx", it.longitude - 0.05)
    }

    /**
     * Each element of "geo_list" in the answer is parsed into a GeoInfo.
     */
    private fun places(path: String, vararg kv: Pair<String, Any?>): ApiCallback<List<GeoInfo>> =
            call(path, params(*kv)) { msg -> items(msg, "geo_list") { GeoInfo.parse(it) } }

    /**
     * Pagination may be null for the unpaged callers, such as the showroom and collection posts.
     * Otherwise the same object is passed to both call and items.
     */
    private fun posts(path: String, pagination: Pagination<*>?, vararg kv: Pair<String, Any?>): ApiCallback<List<Post>> =
            call(path, params(*kv), pagination) { msg -> items(msg, "post_list", pagination) { Post.parse(it) } }

    // ---- places ----

    @JvmStatic
    fun getNearbyPlaces(position: LatLng?, refresh: Boolean): ApiCallback<List<GeoInfo>> =
            places("geo/get_nearby_places", "viewport" to around(position), "refresh" to refresh)

    /** Places around the current position. */
    @JvmStatic fun getNearbyPlaces(context: Context): ApiCallback<List<GeoInfo>> = getNearbyPlaces(LocationService.getService(context).getCurrentLatLng(), false)
    /**
     * Sends a null viewport, so this request carries no position.
     */
    @JvmStatic fun getPlaces(refresh: Boolean) = getNearbyPlaces(null, refresh)
    /**
     * searchNearby and reverseGeocode call the same endpoint with a box around the given point.
     */
    @JvmStatic fun searchNearby(position: LatLng?, refresh: Boolean) = getNearbyPlaces(position, refresh)
    @JvmStatic fun reverseGeocode(position: LatLng, refresh: Boolean) = getNearbyPlaces(position, refresh)

    /**
     * The keyword search uses the same 0.1-degree box as the nearby calls. A null locale is sent
     * as null; otherwise it is sent as the Locale's string form, for example "en_US".
     */
    @JvmStatic
    fun searchPlaces(text: String, position: LatLng?, refresh: Boolean, locale: Locale?): ApiCallback<List<GeoInfo>> =
            places("discover/search_place", "keyword" to text, "viewport" to around(position), "locale" to locale?.toString())

    /**
     * Searches by keyword alone, with no viewport and no locale.
     */
    @JvmStatic fun search(context: Context, keyword: String) = searchPlaces(keyword, null, false, null)

    /** Places of that name around (lat, lng), to warn before a duplicate is added. */
    @JvmStatic
    fun searchSimilar(lng: String, lat: String, name: String): ApiCallback<List<GeoInfo>> =
            places("discover/search_place", "keyword" to name,
                    "viewport" to around(if (lat.toDoubleOrNull() != null && lng.toDoubleOrNull() != null) LatLng(lat.toDouble(), lng.toDouble()) else null))

    /**
     * Fetches several places in one request. The answer comes back as the same geo_list shape as
     * the nearby calls.
     */
    @JvmStatic
    fun infos(placeIds: List<String>): ApiCallback<List<GeoInfo>> = places("geo/infos", "place_ids" to placeIds)

    /**
     * The whole answer object is parsed as a single GeoInfo.
     */
    @JvmStatic
    fun fetchGeoInfo(placeId: String): ApiCallback<GeoInfo> = call("geo/get_place", params("place_id" to placeId)) { GeoInfo.parse(it) }

    @JvmStatic fun getPlace(placeId: String) = fetchGeoInfo(placeId)
    /**
     * Looks up the place by the id nested inside the given GeoInfo.
     */
    @JvmStatic fun queryDetail(info: GeoInfo) = fetchGeoInfo(info.place.id)

    /**
     * The point goes out as separate y (latitude) and x (longitude) values, not as a box.
     */
    @JvmStatic
    fun getViewport(position: LatLng): ApiCallback<Viewport?> =
            call("geo/get_viewport", params("y" to position.latitude, "x" to position.longitude)) { Viewport.parse(it) }

    /** Raw JSON of the places (with their posts) around center, paged by token. */
    @JvmStatic
    fun getInfinitePlaces(center: LatLng?, viewport: Viewport?, pageToken: String?, progress: Any?): ApiCallback<String> =
            call("geo/get_infinite_places", params("y" to center?.latitude, "x" to center?.longitude, "viewport" to viewport?.toJSONObject(), "page_token" to pageToken)) { it.toString() }

    /**
     * Each element of category_list is mapped through gson into a CategoryGroup. The default query
     * "" asks without a keyword.
     */
    @JvmStatic
    fun getCategories(context: Context, query: String = ""): ApiCallback<List<CategoryGroup>> =
            call("geo/get_categories", params("keyword" to query)) { msg -> items(msg, "category_list") { gson<CategoryGroup>(it) } }

    /**
     * The answer is parsed as the GeoInfo of the place that was added.
     */
    @JvmStatic
    fun addPoi(poi: PoiInfo): ApiCallback<GeoInfo> = call("geo/add_poi", params("poi" to poi)) { GeoInfo.parse(it) }

    /**
     * The poi and incorrect arguments may each be null; they are passed through to params as they
     * are.
     */
    @JvmStatic
    fun suggestEdit(placeId: String, poi: PoiInfo?, incorrect: IncorrectData?): ApiCallback<Boolean> =
            ok("geo/suggest_edit", params("place_id" to placeId, "poi" to poi, "incorrect" to incorrect))

    /** type: 0 a detail edit (info), 1 and 2 other reports on the place. */
    @JvmStatic
    fun submitGeoInfo(placeId: String, info: Any?, extra: Any?, type: Int): ApiCallback<Boolean> =
            ok("geo/submit_geo_info", params("place_id" to placeId, "info" to info, "extra" to extra, "type" to type))

    // ---- collect and statuses ----

    @JvmStatic
    fun collect(placeId: String, reason: Any?): ApiCallback<Boolean> = ok("geo/collect", params("place_id" to placeId, "reason" to reason))

    /**
     * The counterpart of collect, but it takes no reason.
     */
    @JvmStatic
    fun uncollect(placeId: String): ApiCallback<Boolean> = ok("geo/uncollect", params("place_id" to placeId))

    /**
     * Only the statuses present in the map are sent, so a status that is left out is not part of
     * the request.
     */
    @JvmStatic
    fun updateGeoStatus(placeId: String, statuses: Map<GeoStatus?, Boolean?>): ApiCallback<Boolean> {
        val status = JSONObject()
        // Entries with a null key or a null value are skipped. For example, {COLLECT: true,
        // POST_ATTENTION: null} sends {"collect": true}, and an empty map sends {}.
        for ((k, v) in statuses) if (k != null && v != null) status.put(k.key, v)
        return ok("geo/update_geo_status", params("place_id" to placeId, "status" to status))
    }

    // ---- claims ----

    @JvmStatic
    fun checkClaim(placeId: String): ApiCallback<CheckClaimPlace> = call("geo/check_claim", params("place_id" to placeId)) { gson<CheckClaimPlace>(it) }

    /**
     * The answer object is passed directly to the ClaimPlace constructor.
     */
    @JvmStatic
    fun requestClaimCall(placeId: String, phone: String): ApiCallback<ClaimPlace> = call("geo/request_claim_call", params("place_id" to placeId, "phone" to phone)) { ClaimPlace(it) }

    /**
     * The requestId may be null. The answer is passed to the ValidateClaimPlace constructor.
     */
    @JvmStatic
    fun validateClaim(placeId: String, requestId: String?, code: String): ApiCallback<ValidateClaimPlace> =
            call("geo/validate_claim", params("place_id" to placeId, "request_id" to requestId, "code" to code)) { ValidateClaimPlace(it) }

    // ---- posts ----

    @JvmStatic
    fun getPlacePosts(bounds: LatLngBounds?, placeId: String, pagination: Pagination<*>): ApiCallback<List<Post>> =
            posts("geo/get_place_posts", pagination, "viewport" to viewport(bounds), "place_id" to placeId)

    /**
     * Sends exactly the same request as getPlacePosts.
     */
    @JvmStatic fun getClaimedPlacePosts(bounds: LatLngBounds?, placeId: String, pagination: Pagination<*>) = getPlacePosts(bounds, placeId, pagination)
    /**
     * Creates a new Pagination on every call, so no cursor state carries over from one call to the
     * next.
     */
    @JvmStatic fun getPlaceFeeds(placeId: String) = getPlacePosts(null, placeId, Pagination.create<Long>(30))
    /**
     * This request has no pagination and no viewport. A null showroom sends a null collection_id.
     */
    @JvmStatic fun getPlaceCollectionPosts(placeId: String, showroom: ShowroomInfo?) =
            posts("geo/get_place_posts", null, "place_id" to placeId, "collection_id" to showroom?.srmId)
    /**
     * An alias for getPlaceCollectionPosts.
     */
    @JvmStatic fun queryPlacePosts(placeId: String, showroom: ShowroomInfo?) = getPlaceCollectionPosts(placeId, showroom)

    /** The place's posts, or the place itself (a GeoInfo) when it has none. */
    @JvmStatic
    @JvmOverloads
    fun getPosts(bounds: LatLngBounds?, placeId: String, pagination: Pagination<*>?, refresh: Boolean = false): ApiCallback<Any> =
            call("geo/get_place_posts", params("viewport" to viewport(bounds), "place_id" to placeId), pagination) { msg ->
                val list = items(msg, "post_list", pagination) { Post.parse(it) }
                // The result type depends on the answer, so callers have to check it. A non-empty
                // list is returned as it is. An empty list together with a "geo" object returns
                // that place as a GeoInfo. An empty list without "geo" returns the empty list.
                if (list.isEmpty() && msg.has("geo")) GeoInfo.parse(msg.optJSONObject("geo")) else list
            }

    @JvmStatic @JvmOverloads fun postsOfPlace(bounds: LatLngBounds?, placeId: String, pagination: Pagination<*>?, refresh: Boolean = false) = getPosts(bounds, placeId, pagination, refresh)
    @JvmStatic @JvmOverloads fun getGeoInfo(bounds: LatLngBounds?, placeId: String, pagination: Pagination<*>?, refresh: Boolean = false) = getPosts(bounds, placeId, pagination, refresh)
    @JvmStatic @JvmOverloads fun queryNearby(bounds: LatLngBounds?, placeId: String, pagination: Pagination<*>?, refresh: Boolean = false) = getPosts(bounds, placeId, pagination, refresh)

    /**
     * The two empty-string defaults are sent as they are. The whole answer is mapped through gson
     * into a PlacePostList.
     */
    @JvmStatic
    @JvmOverloads
    fun getInfinitePostsByPoi(placeId: String, pageToken: String = "", postId: String = ""): ApiCallback<PlacePostList> =
            call("geo/get_infinite_posts_by_poi", params("place_id" to placeId, "page_token" to pageToken, "post_id" to postId)) { gson<PlacePostList>(it) }

    /**
     * This request is unpaged, and the showroom is identified by its srmId.
     */
    @JvmStatic
    fun getShowroomPosts(bounds: LatLngBounds?, showroom: ShowroomInfo): ApiCallback<List<Post>> =
            posts("showroom/get_showroom_posts", null, "viewport" to viewport(bounds), "collection_id" to showroom.srmId)

    /**
     * A null postId or a null bounds is sent as a null parameter.
     */
    @JvmStatic
    fun getUserPosts(bounds: LatLngBounds?, userId: String, postId: String?, pagination: Pagination<*>): ApiCallback<List<Post>> =
            posts("geo/get_user_posts", pagination, "viewport" to viewport(bounds), "user_id" to userId, "post_id" to postId)

    /**
     * Asks for the user's posts with no viewport and no postId.
     */
    @JvmStatic fun postsOfUser(userId: String, pagination: Pagination<*>) = getUserPosts(null, userId, null, pagination)

    /** The user's posts at a place; place is its id or its GeoInfo. */
    @JvmStatic
    fun getUserPlacePosts(userId: String, place: Any?, pagination: Pagination<*>): ApiCallback<List<Post>> =
            posts("geo/get_user_posts", pagination, "user_id" to userId, "place_id" to if (place is GeoInfo) place.place.id else place?.toString())

    /**
     * Unlike the Post calls, this maps each post through gson into Feed, and it sends no
     * pagination.
     */
    @JvmStatic
    fun getUserFeeds(userId: String): ApiCallback<List<Feed>> =
            call("geo/get_user_posts", params("user_id" to userId)) { msg -> items(msg, "post_list") { gson<Feed>(it) } }

    /**
     * The same endpoint as getUserFeeds, narrowed to a place and paged.
     */
    @JvmStatic
    fun getUserFeedsAtPlace(userId: String, placeId: String, pagination: Pagination<*>): ApiCallback<List<Feed>> =
            call("geo/get_user_posts", params("user_id" to userId, "place_id" to placeId), pagination) { msg -> items(msg, "post_list", pagination) { gson<Feed>(it) } }

    /**
     * Hashtag posts without any area. The variant below adds a viewport.
     */
    @JvmStatic
    fun getHashtagPosts(tag: String, pagination: Pagination<*>): ApiCallback<List<Post>> = posts("geo/get_hashtag_posts", pagination, "tag" to tag)

    /**
     * A null bounds sends a null viewport, which otherwise makes this the same request as
     * getHashtagPosts.
     */
    @JvmStatic
    fun getHashtagPostsInBounds(tag: String, bounds: LatLngBounds?, pagination: Pagination<*>): ApiCallback<List<Post>> =
            posts("geo/get_hashtag_posts", pagination, "tag" to tag, "viewport" to viewport(bounds))

    /** Users the viewer follows who posted at the place. */
    @JvmStatic
    fun getFriendCheckIns(placeId: String, pagination: Pagination<*>): ApiCallback<List<UserStory>> =
            call("geo/get_friend_check_ins", params("place_id" to placeId), pagination) { msg -> items(msg, "user_post_list", pagination) { gson<UserStory>(it) } }

    /** The places inside the area with posts tagged tag ("geo_list", each with its newest tagged post). */
    @JvmStatic
    fun queryByTag(tag: String, bounds: LatLngBounds?): ApiCallback<JSONObject> =
            call("geo/query_by_tag", params("tag" to tag, "viewport" to viewport(bounds))) { it }

    /** The posts tagged tag at the place. */
    @JvmStatic
    fun getHashtagPlacePosts(tag: String, placeId: String, pagination: Pagination<*>): ApiCallback<List<Post>> =
            posts("geo/get_hashtag_place_posts", pagination, "tag" to tag, "place_id" to placeId)
}
