package com.talrato.sdk.api

import com.talrato.sdk.ApiCallback
import org.json.JSONObject

/**
 * The user's avatar: owned accessories and the avatar's attributes.
 */
object Avatars {

    @JvmStatic
    fun getOwnedAccessories(): ApiCallback<List<String>> = call("avatar/get_owned_accessories") { msg ->
        val a = msg.optJSONArray("accessory_list")
        (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
    }

    /** (accessories worn, the attributes as JSON). */
    @JvmStatic
    fun getAvatar(): ApiCallback<Pair<List<String>, JSONObject>> = call("avatar/get_avatar") { msg ->
        val a = msg.optJSONArray("accessory_list")
        Pair((0 until (a?.length() ?: 0)).map { a!!.optString(it) }, msg.optJSONObject("attributes") ?: JSONObject())
    }

    @JvmStatic
    fun updateAttributes(state: Any?): ApiCallback<Boolean> = ok("avatar/update_attributes", params("attributes" to state))

    /** Buys the accessories with the user's points (RedeemResult status 1: not enough points). */
    @JvmStatic
    fun redeemAccessories(ids: List<String>): ApiCallback<com.talrato.placey.model.reward.RedeemResult> =
            call("avatar/redeem_accessories", params("accessory_list" to ids)) { com.talrato.placey.model.reward.RedeemResult(it.optInt("status")) }

    /** Saves the accessories the avatar wears. */
    @JvmStatic
    fun updateAccessories(ids: List<String>): ApiCallback<Boolean> = ok("avatar/update_accessories", params("accessory_list" to ids))
}
