/*
 * Gives older call signatures over the shared top-level calls, filling in defaults and reshaping
 * answers. The search methods turn the JSONObject answer into a String through raw(), so the
 * search pages receive raw JSON text. getTrending adds a side effect: each list that arrives is
 * cached in AppConfig before the caller gets it.
 */
package com.talrato.sdk.api

import android.content.Context
import com.google.android.gms.maps.model.LatLngBounds
import com.google.common.collect.ListMultimap
import com.google.gson.Gson
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.model.Trending
import com.talrato.placey.model.newsfeed.NewsFeed
import com.talrato.placey.model.search.RecommendUserPost
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import org.json.JSONObject

/**
 * Recommendations and searches (raw JSON for the search pages), over Discover.kt's calls.
 */
object RecommendApi {

    /**
     * A null pageToken becomes "" and null subFilters become an empty list before forwarding.
     */
    @JvmStatic
    fun queryRecommends(bounds: LatLngBounds?, pageToken: String?, filter: String?, subFilters: MutableList<String>?, global: Boolean?, refresh: Boolean): ApiCallback<ListMultimap<String, Any>> =
            getRecommends(bounds, pageToken ?: "", filter, subFilters ?: mutableListOf(), global)

    /**
     * The list is copied into a mutable one, because getRecommends takes a MutableList.
     */
    @JvmStatic
    fun fetchSuggestions(bounds: LatLngBounds?, pageToken: String, filter: String?, subFilters: List<String>): ApiCallback<ListMultimap<String, Any>> =
            getRecommends(bounds, pageToken, filter, subFilters.toMutableList())

    @JvmStatic
    fun fetchRecommendUsers(): ApiCallback<MutableList<RecommendUserPost>> = getRecommendUsers()

    /** The trending list; each list that arrives is also kept on the device for the next open (AppConfig's cached trending). */
    @JvmStatic
    fun getTrending(context: Context?, reload: Boolean): ApiCallback<MutableList<Trending>> =
            com.talrato.sdk.api.getTrending().then(object : ApiCallback<MutableList<Trending>>() {
                // Runs when the trending list arrives from the shared call.
                override fun onCompleted(list: MutableList<Trending>) {
                    // The cache is written before complete, so the stored JSON is already current
                    // when the caller sees the list.
                    AppConfig.getInstance(context).setCachedTrending(Gson().toJson(list))
                    complete(list)
                }
            })

    @JvmStatic
    fun getNewsFeed(pageToken: String): ApiCallback<NewsFeed> = getFollowingFeed(false, pageToken)

    /**
     * into(raw()) hands back the search answer as JSON text.
     */
    @JvmStatic
    fun searchUsers(query: String, pagination: Pagination<Int>): ApiCallback<String> = searchUser(query, pagination).into(raw())

    /**
     * Builds a new Pagination on every call, so no paging state carries over from one call to the
     * next.
     */
    @JvmStatic
    fun searchHashtags(query: String): ApiCallback<String> = searchTag(query, Pagination.create(30)).into(raw())

    /**
     * Returns the place search answer as JSON text.
     */
    @JvmStatic
    fun search(query: String, bounds: LatLngBounds, pagination: Pagination<Int>): ApiCallback<String> = searchPlace(query, bounds, pagination).into(raw())

    /**
     * Passes the JSONObject answer through unchanged.
     */
    @JvmStatic
    fun queryGeoList(keyword: String, bounds: LatLngBounds): ApiCallback<JSONObject> = searchNear(keyword, bounds)

    /** {post_list} recommended after the post (a push about it). */
    @JvmStatic
    fun getRecommendedPosts(postId: String): ApiCallback<JSONObject> = getRandomGinginPostList(postId)

    /**
     * Sends the same call as getRecommendedPosts.
     */
    @JvmStatic
    fun getRelatedPosts(postId: String): ApiCallback<JSONObject> = getRandomGinginPostList(postId)

    /**
     * A new callback is made on each use; it completes its String output with the JSONObject's
     * text.
     */
    private fun raw() = object : ApiCallback<JSONObject>() {
        override fun onCompleted(v: JSONObject) {
            complete(v.toString())
        }
    }
}
