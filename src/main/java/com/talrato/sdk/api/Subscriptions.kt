package com.talrato.sdk.api

import com.android.billingclient.api.Purchase
import com.talrato.placey.model.reward.Subscription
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

    /** The subscriptions offered, with the user's status in each. */
    @JvmStatic
    fun getSubscriptions(): ApiCallback<List<Subscription>> =
            call("subscriptions/list") { msg -> items(msg, "subscription_list") { Subscription().fromJSONObject(it) } }
}
