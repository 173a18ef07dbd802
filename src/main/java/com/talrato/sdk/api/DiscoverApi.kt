package com.talrato.sdk.api

import com.google.android.gms.maps.model.LatLngBounds
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import com.talrato.placey.model.newsfeed.FeedSection
import com.talrato.sdk.ApiCallback

/**
 * The discover tabs as multimaps of sections (Discover.kt does the calls).
 */
object DiscoverApi {

    /** Recommends around bounds: "tags", "places", "users", "campaign", "pageToken". */
    @JvmStatic
    fun discover(bounds: LatLngBounds?, pageToken: String?, filter: String?, subFilters: MutableList<String>?): ApiCallback<ListMultimap<String, Any>> =
            getRecommends(bounds, pageToken ?: "", filter, subFilters ?: mutableListOf())

    /** Recommends without a place: the trending tab (tags always come with them). */
    @JvmStatic
    @JvmOverloads
    fun fetch(nextToken: String = "", fetchTags: Boolean = true): ApiCallback<ListMultimap<String, Any>> = getRecommends(null, nextToken, "", mutableListOf(), null)

    /** The following feed: "feedInfo" (its sections), "pageToken", "isSuggest". */
    @JvmStatic
    fun getFeed(isSuggest: Boolean, timeZone: String, pageToken: String): ApiCallback<ListMultimap<String, Any>> =
            call("discover/get_following_feed", params("is_suggest" to isSuggest, "timezone" to timeZone, "page_token" to pageToken)) { msg ->
                val map = ArrayListMultimap.create<String, Any>()
                map.putAll("feedInfo", items(msg, "feed_info_list") { FeedSection.parse(it) })
                map.put("pageToken", msg.optString("page_token"))
                map.put("isSuggest", msg.optBoolean("is_suggest", isSuggest))
                map
            }
}
