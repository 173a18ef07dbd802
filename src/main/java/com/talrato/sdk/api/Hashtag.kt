package com.talrato.sdk.api

import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.util.GeoUtils
import com.talrato.sdk.ApiCallback

/**
 * Hashtags of a map area.
 */
object Hashtag {

    /** The hashtags used by posts inside bounds (the whole map when null), most used first, at most limit. */
    @JvmStatic
    fun getByViewport(bounds: LatLngBounds?, limit: String): ApiCallback<ArrayList<HashtagInfo>> =
            call("geo/get_hashtags_by_viewport", params("viewport" to bounds?.let { GeoUtils.toViewport(it) }, "limit" to limit)) { msg ->
                ArrayList(items(msg, "hashtag_list") { HashtagInfo.parse(it) })
            }
}
