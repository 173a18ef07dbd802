/*
 * Sends the points requests and turns each JSON answer into a model. verify builds its request by
 * hand from a Play Billing purchase and wraps the answer in a VerifyResult. getRewardHistory goes
 * through the shared call and items helpers, so its pagination moves past the last reward item it
 * receives. getUserRewards builds UserRewards from the points count and subscription list, and
 * stores the result in UserConfig before handing it on.
 */
package com.talrato.sdk.api

import com.talrato.app.log.Logger
import com.android.billingclient.api.Purchase
import com.talrato.placey.model.VerifyResult
import com.talrato.sdk.ApiFactory
import com.talrato.sdk.EndPointConnector
import com.talrato.sdk.RequestParams
import com.talrato.sdk.ApiCallback
import org.json.JSONException
import org.json.JSONObject

/**
 * Purchase of points: the server verifies the purchase and answers {success, points}.
 */
object Points {

    @JvmStatic
    fun verify(purchase: Purchase): ApiCallback<VerifyResult> {
        try {
            // Uses the same "s1" service as the shared call helper, but is written out in full so
            // the answer can be wrapped in a VerifyResult.
            val request = ApiFactory.newRequest("s1", "points/verify")
            // Only the first SKU is sent as product_id; a purchase that lists no SKU still sends
            // the key, left empty.
            request.params = RequestParams.create().put("order_id", purchase.orderId).put("product_id", purchase.skus.firstOrNull() ?: "").put("purchase_token", purchase.purchaseToken)
            // The inner callback runs once the JSON arrives and completes the outer callback with
            // the parsed result.
            return request.awaitJSONObjectResponse().into(object : ApiCallback<JSONObject>() {
                override fun onCompleted(msg: JSONObject) {
                    super.complete(VerifyResult().fromJSONObject(msg))
                }
            })
        } catch (e: JSONException) {
            // A JSONException while building the request is logged and returned to the caller as
            // an error callback, never thrown.
            Logger.error(e)
            return EndPointConnector.newExceptionResponseHandler(e)
        }
    }

    /** The user's points gained and spent, newest first. */
    @JvmStatic
    fun getRewardHistory(pagination: com.talrato.sdk.Pagination<*>): ApiCallback<List<com.talrato.placey.model.reward.RewardItem>> =
            call("points/get_reward_history", params(), pagination) { msg ->
                items(msg, "reward_list", pagination) { gson<com.talrato.placey.model.reward.RewardItem>(it) }
            }

    /** The user's points and subscriptions; UserConfig keeps them. */
    @JvmStatic
    fun getUserRewards(): ApiCallback<com.talrato.placey.model.reward.UserRewards> = call("points/get_user_rewards") { msg ->
        com.talrato.placey.model.reward.UserRewards(msg.optInt("points"),
                items(msg, "subscription_list") { com.talrato.placey.model.reward.Subscription().fromJSONObject(it) })
                .also { com.talrato.sdk.UserConfig.setRewards(it) }
    }
}
