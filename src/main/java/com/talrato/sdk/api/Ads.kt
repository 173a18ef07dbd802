/*
 * Requests the ads shown between feed posts, in two forms: one paged by offset, one asking for ads
 * that match given post ids. Both send the type as text and the map bounds as a viewport.
 */
package com.talrato.sdk.api

import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.util.GeoUtils
import com.talrato.sdk.ApiCallback

/**
 * Ads placed between feed items.
 */
object Ads {

    /**
     * Offset form; a null type or null bounds sends a null value, and the list comes back mutable
     * so callers can change it.
     */
    @JvmStatic
    fun getInstreamAds(type: Any?, offset: Int, bounds: LatLngBounds?): ApiCallback<MutableList<AdsPost>> =
            call("ads/get_instream_ads", params("type" to type?.toString(), "offset" to offset, "viewport" to bounds?.let { GeoUtils.toViewport(it) })) { msg ->
                items(msg, "cmp_list") { AdsPost.parse(it) }.toMutableList()
            }

    /** In-stream ads for the posts postIds, in their order (at most size: one per post). */
    @JvmStatic
    fun getInstreamAds(type: Any?, size: Int, postIds: List<String>, bounds: LatLngBounds?): ApiCallback<List<AdsPost>> =
            call("ads/get_instream_ads", params("type" to type?.toString(), "size" to size, "post_ids" to postIds, "viewport" to bounds?.let { GeoUtils.toViewport(it) })) { msg ->
                items(msg, "cmp_list") { AdsPost.parse(it) }
            }
}
