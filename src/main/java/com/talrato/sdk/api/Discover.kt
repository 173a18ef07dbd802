/*
 * Builds requests to the discover endpoints of the s1 service and returns ApiCallback handles for
 * their replies. Each function creates a request with ApiFactory.newRequest and fills
 * RequestParams. It then either returns the raw JSON callback or chains a second ApiCallback
 * through into(), whose onCompleted parses the reply and passes a typed result to complete. The
 * two feed calls put several parsed lists into one ListMultimap keyed by section name, along with
 * a pageToken entry that echoes the paging state. A JSONException raised inside each try block is
 * returned as an exception response from EndPointConnector instead of being thrown.
 */
@file:JvmName("Discover")

package com.talrato.sdk.api

import android.text.TextUtils
import com.talrato.app.log.Logger
import com.talrato.app.util.json.JSONs
import com.talrato.placey.model.Explore
import com.talrato.placey.model.TagPost
import com.talrato.placey.model.Trending
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.model.newsfeed.NewsFeed
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.search.RecommendUserPost
import com.talrato.placey.model.story.StreamlineUserStory
import com.talrato.placey.util.GeoUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiFactory
import com.talrato.sdk.EndPointConnector
import com.talrato.sdk.Pagination
import com.talrato.sdk.RequestParams
import com.google.common.base.Function
import com.google.common.collect.ArrayListMultimap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the map area, filter choice and page token, then resolves to a multimap with two keys:
 * "pageToken" and "list", the latter holding parsed Explore items in server order.
 */
fun getExplore(bounds: LatLngBounds?, pageToken: String, filter: String?, subFilters: MutableList<String>, placement: String): ApiCallback<com.google.common.collect.ListMultimap<String, Any>> {
    Logger.d("Discover",
            "bounds $bounds pageToken $pageToken filter $filter subFilters.size ${subFilters.size} placement $placement")

    try {
        val params = RequestParams.create()
        // The viewport key is sent only when bounds is non-null.
        bounds?.let { params.put("viewport", GeoUtils.toViewport(bounds)) }
        when {
            // Sub-filters win over the single filter: with subFilters ["a"] and filter "b", only
            // subfilter_list is sent. With an empty list and a null or empty filter, neither key
            // is sent.
            subFilters.isNotEmpty() -> params.put("subfilter_list", JSONArray(subFilters))
            !TextUtils.isEmpty(filter) -> params.put("filter", filter)
        }
        // A null or empty token leaves page_token out of the request entirely.
        if (!TextUtils.isEmpty(pageToken)) {
            params.put("page_token", pageToken)
        }
        val request = ApiFactory.newRequest("s1", "discover/get_explore")
        request.params = params
        return request.awaitJSONObjectResponse().into(object : ApiCallback<JSONObject>() {
            override fun onCompleted(msg: JSONObject) {
                val list = ArrayListMultimap.create<String, Any>()
                // The pageToken entry holds three values in a fixed order: the server's
                // page_token, then the filter and subFilters this call was made with. Readers of
                // the multimap depend on that order to ask for the next page with the same
                // filters.
                list.putAll("pageToken", listOf(msg.optString("page_token"), filter, subFilters))
                list.putAll("list", JSONs.toList(msg.optJSONArray("list"), Function<JSONObject, Explore> {
                    // Each parsed item gets this call's placement. It is set on ads for ad entries
                    // and on userPost.post for all others, so an item of either kind carries the
                    // placement it was shown under.
                    Explore.parse(it)
                            .apply {
                                // type 3 entries are ads
                                if (type == Explore.TYPE_ADS)
                                    ads.placement = placement
                                else
                                    userPost.post.placement = placement
                            }
                }))

                // Completes the outer callback that into() returned, handing it the filled
                // multimap.
                super.complete(list)
            }
        })
    } catch (e: JSONException) {
        e.printStackTrace()
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

/**
 * Reads the reply as a plain string and maps it onto NewsFeed with Gson. The fields of NewsFeed
 * must therefore line up with the reply's JSON keys.
 */
fun getFollowingFeed(isSuggest: Boolean, pageToken: String): ApiCallback<NewsFeed> {
    try {
        val request = ApiFactory.newRequest("s1", "discover/get_following_feed")
        // Unlike getExplore, page_token is always sent here, even when it is empty.
        request.params = RequestParams.create().put("is_suggest", isSuggest).put("page_token", pageToken)
        return request.awaitString().into(object : ApiCallback<String>() {
            override fun onCompleted(msg: String) {
                super.complete(Gson().fromJson(msg, NewsFeed::class.java))
            }
        })
    } catch (e: JSONException) {
        Logger.error(e)
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

/**
 * Returns the raw JSONObject callback, so the caller must read the reply's fields itself.
 */
fun getRandomGinginPostList(postId: String): ApiCallback<JSONObject> {
    try {
        val request = ApiFactory.newRequest("s1", "discover/get_random_gingin_post_list")
        request.params = RequestParams.create().put("post_id", postId)
        return request.awaitJSONObjectResponse()
    } catch (e: JSONException) {
        Logger.error(e)
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

fun getRecommendUsers(): ApiCallback<MutableList<RecommendUserPost>> {
    try {
        val request = ApiFactory.newRequest("s1", "discover/get_recommend_user")
        request.params = RequestParams.create()
        // Parses the suggest_user array into RecommendUserPost items and tags each one with its
        // index.
        return request.awaitJSONObjectResponse().into(object : ApiCallback<JSONObject>() {
            override fun onCompleted(msg: JSONObject) {
                val list: MutableList<RecommendUserPost> = mutableListOf()
                val jsonArray = msg.optJSONArray("suggest_user")
                // A missing suggest_user array gives a length of 0, so the result is an empty list
                // rather than an error.
                val len = jsonArray?.length() ?: 0
                for (i in 0 until len) {
                    val recommendUser = RecommendUserPost.parse(jsonArray.optJSONObject(i))
                    // The position is the index in server order; for example, the third user in
                    // the array gets 2.
                    recommendUser.position = i
                    list.add(recommendUser)
                }
                super.complete(list)
            }
        })
    } catch (e: JSONException) {
        e.printStackTrace()
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

/**
 * All parameters have defaults, so getRecommends() with no arguments sends only what the non-empty
 * defaults allow. Here that means no viewport, no global, no filter and no page token.
 */
fun getRecommends(bounds: LatLngBounds? = null, pageToken: String = "", filter: String? = "", subFilters: MutableList<String> = mutableListOf(), global: Boolean? = null): ApiCallback<com.google.common.collect.ListMultimap<String, Any>> {
    try {
        val params = RequestParams.create()
        bounds?.let { params.put("viewport", GeoUtils.toViewport(bounds)) }
        // global is sent only when it is non-null, so the server never sees it unless the caller
        // chose true or false.
        global?.let { params.put("global", global) }
        when {
            // Same precedence as in getExplore: a non-empty subFilters list suppresses filter.
            subFilters.isNotEmpty() -> params.put("subfilter_list", JSONArray(subFilters))
            !TextUtils.isEmpty(filter) -> params.put("filter", filter)
        }
        if (!TextUtils.isEmpty(pageToken)) {
            params.put("page_token", pageToken)
        }
        val request = ApiFactory.newRequest("s1", "discover/get_recommends")
        request.params = params
        return request.awaitJSONObjectResponse().into(object : ApiCallback<JSONObject>() {
            override fun onCompleted(msg: JSONObject) {
                val list = ArrayListMultimap.create<String, Any>()
                // Each section comes from its own array and is stored under its own key: tag_list
                // becomes tags, geo_list becomes places, user_post_list becomes users and cmp_list
                // becomes campaign. Callers read each section back with get on that key.
                list.putAll("tags", JSONs.toList(msg.optJSONArray("tag_list"),
                        Function<JSONObject, TagPost> { TagPost.parse(it) }))
                list.putAll("places", JSONs.toList(msg.optJSONArray("geo_list"),
                        Function<JSONObject, GeoInfo> { GeoInfo.parse(it) }))
                list.putAll("users", JSONs.toList(msg.optJSONArray("user_post_list"),
                        Function<JSONObject, StreamlineUserStory> { StreamlineUserStory.parse(it) }))
                list.putAll("campaign", JSONs.toList(msg.optJSONArray("cmp_list"),
                        Function<JSONObject, AdsPost> { AdsPost.parse(it) }))
                // Uses the same three-value pageToken layout as getExplore, so both results can be
                // paged the same way.
                list.putAll("pageToken", listOf(msg.optString("page_token"), filter, subFilters))
                super.complete(list)
            }
        })
    } catch (e: JSONException) {
        e.printStackTrace()
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

fun getTrending(): ApiCallback<MutableList<Trending>> {
    try {
        val request = ApiFactory.newRequest("s1", "discover/get_trending")
        request.params = RequestParams.create()
        return request.awaitJSONObjectResponse().into(object : ApiCallback<JSONObject>() {
            override fun onCompleted(msg: JSONObject) {
                // Resolves directly to the list of Trending items parsed from the reply's list
                // array.
                super.complete(JSONs.toList(msg.optJSONArray("list"),
                        Function<JSONObject, Trending> { Trending.parse(it) }))
            }
        })
    } catch (e: JSONException) {
        e.printStackTrace()
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

fun searchAllTypes(keyword: String, bounds: LatLngBounds): ApiCallback<JSONObject> {
    try {
        val request = ApiFactory.newRequest("s1", "discover/search_all_type")
        // bounds is non-null here, so a viewport is always sent with the keyword, unlike in the
        // feed calls.
        request.params = RequestParams.create().put("keyword", keyword).put("viewport", GeoUtils.toViewport(bounds))
        return request.awaitJSONObjectResponse()
    } catch (e: JSONException) {
        e.printStackTrace()
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

fun searchCollections(keyword: String, pagination: Pagination<Int>): ApiCallback<JSONObject> {
    try {
        val request = ApiFactory.newRequest("s1", "discover/sh_clt")
        // The keyword goes under the key k. Paging is carried by request.pagination, not by
        // params.
        request.params = RequestParams.create().put("k", keyword)
        request.pagination = pagination
        return request.awaitJSONObjectResponse()
    } catch (e: JSONException) {
        e.printStackTrace()
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

fun searchNear(keyword: String, bounds: LatLngBounds): ApiCallback<JSONObject> {
    try {
        val request = ApiFactory.newRequest("s1", "discover/search_near")
        // Builds the same parameters as searchAllTypes; only the endpoint differs.
        request.params = RequestParams.create().put("keyword", keyword).put("viewport", GeoUtils.toViewport(bounds))
        return request.awaitJSONObjectResponse()
    } catch (e: JSONException) {
        e.printStackTrace()
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

fun searchPlace(keyword: String, bounds: LatLngBounds, pagination: Pagination<Int>): ApiCallback<JSONObject> {
    try {
        val request = ApiFactory.newRequest("s1", "discover/search_place")
        request.params = RequestParams.create().put("keyword", keyword).put("viewport", GeoUtils.toViewport(bounds))
        // Combines the keyword and viewport with pagination, so each page is fetched for the same
        // area.
        request.pagination = pagination
        return request.awaitJSONObjectResponse()
    } catch (e: JSONException) {
        e.printStackTrace()
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

fun searchTag(text: String, pagination: Pagination<Int>): ApiCallback<JSONObject> {
    try {
        val request = ApiFactory.newRequest("s1", "discover/search_tag")
        // The text is sent under the key tag rather than keyword.
        request.params = RequestParams.create().put("tag", text)
        request.pagination = pagination
        return request.awaitJSONObjectResponse()
    } catch (e: JSONException) {
        e.printStackTrace()
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}

fun searchUser(keyword: String, pagination: Pagination<Int>): ApiCallback<JSONObject> {
    try {
        // A keyword of exactly 128 characters is sent unchanged, while one of 129 characters loses
        // its last character.
        val request = ApiFactory.newRequest("s1", "discover/search_user")
        // the keyword is cut to its first 128 characters
        request.params = RequestParams.create().put("keyword", if (keyword.length > 128) keyword.substring(0, 128) else keyword)
        request.pagination = pagination
        return request.awaitJSONObjectResponse()
    } catch (e: JSONException) {
        // Reports the failure through Logger.error rather than printStackTrace, then returns the
        // same exception response as the other calls.
        Logger.error(e)
        return EndPointConnector.newExceptionResponseHandler(e)
    }

}
