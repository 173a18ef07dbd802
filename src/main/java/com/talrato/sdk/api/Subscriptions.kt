package com.talrato.sdk.api

import com.android.billingclient.api.Purchase
import com.talrato.placey.model.reward.Subscription
import com.talrato.placey.model.reward.SubscriptionResult
import com.talrato.sdk.ApiCallback

/**
 * Store subscriptions: the server verifies the purchases and answers the active subscriptions.
 */
object Subscriptions {

    @JvmStatic
    fun verify(purchases: List<Purchase>?): ApiCallback<List<Subscription>> =
            call("subscriptions/verify", params("purchases" to (purchases ?: emptyList()).map {
                org.json.JSONObject().put("order_id", it.orderId).put("product_id", it.skus.firstOrNull() ?: "").put("purchase_token", it.purchaseToken)
            })) { msg -> items(msg, "subscription_list") { Subscription().fromJSONObject(it) } }

    /** Subscribes the user to the feature, paid with points (SubscriptionResult code 1: not enough points). */
    @JvmStatic
    fun subscribe(type: Subscription.Type): ApiCallback<SubscriptionResult> =
            call("subscriptions/subscribe", params("type" to type.id)) { SubscriptionResult(it.optInt("code")) }

    /** Cancels the user's subscription to the feature (SubscriptionResult code 1: not subscribed). */
    @JvmStatic
    fun unsubscribe(type: Subscription.Type): ApiCallback<SubscriptionResult> =
            call("subscriptions/unsubscribe", params("type" to type.id)) { SubscriptionResult(it.optInt("code")) }

    /** The subscriptions offered, with the user's status in each. */
    @JvmStatic
    fun getSubscriptions(): ApiCallback<List<Subscription>> =
            call("subscriptions/list") { msg -> items(msg, "subscription_list") { Subscription().fromJSONObject(it) } }
}
