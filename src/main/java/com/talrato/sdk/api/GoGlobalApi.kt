package com.talrato.sdk.api

import com.talrato.placey.model.goglobal.GoGlobal
import com.talrato.sdk.ApiCallback

/**
 * "Go global": places elsewhere in the world, paged by token.
 */
object GoGlobalApi {

    /** (places, next page token). */
    @JvmStatic
    fun getGoGlobals(action: Any?, placeId: String?, pageToken: String?): ApiCallback<Pair<ArrayList<GoGlobal>, String>> =
            call("discover/get_go_global", params("action" to action?.toString(), "place_id" to placeId, "page_token" to pageToken)) { msg ->
                Pair(ArrayList(items(msg, "list") { GoGlobal.parse(it) }), msg.optString("page_token"))
            }

    @JvmStatic fun fetch(action: Any?, placeId: String?, pageToken: String?) = getGoGlobals(action, placeId, pageToken)
}
