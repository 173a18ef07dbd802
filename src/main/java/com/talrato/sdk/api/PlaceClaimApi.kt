package com.talrato.sdk.api

import com.talrato.sdk.ApiCallback
import org.json.JSONObject

/**
 * Giving up a claimed place: what is still owed, paying it, the reason.
 */
object PlaceClaimApi {

    /** {outstanding, ...} for the place. */
    @JvmStatic
    fun checkUnclaimStatus(placeId: String): ApiCallback<JSONObject> = call("geo/check_unclaim", params("place_id" to placeId)) { it }

    @JvmStatic
    fun payOutstanding(placeId: String): ApiCallback<Boolean> = ok("geo/pay_outstanding", params("place_id" to placeId))

    @JvmStatic
    fun submitUnclaimReason(placeId: String, message: String?, reason: String?): ApiCallback<Boolean> =
            ok("geo/unclaim_reason", params("place_id" to placeId, "message" to message, "reason" to reason))
}
