package com.talrato.sdk.api

import com.talrato.app.log.Logger
import com.android.billingclient.api.Purchase
import com.talrato.placey.model.VerifyResult
import com.talrato.sdk.ApiFactory
import com.talrato.sdk.EndPointConnector
import com.talrato.sdk.RequestParams
import com.talrato.sdk.ResponseHandler
import org.json.JSONException
import org.json.JSONObject

/**
 * Purchase of points: the server verifies the purchase and answers {success, points}.
 */
object Points {

    @JvmStatic
    fun verify(purchase: Purchase): ResponseHandler<VerifyResult> {
        try {
            val request = ApiFactory.newRequest("s1", "points/verify")
            request.params = RequestParams.create().put("order_id", purchase.orderId).put("product_id", purchase.skus.firstOrNull() ?: "").put("purchase_token", purchase.purchaseToken)
            return request.awaitJSONObjectResponse().then(object : ResponseHandler<JSONObject>() {
                override fun onCompleted(msg: JSONObject) {
                    super.complete(VerifyResult().fromJSONObject(msg))
                }
            })
        } catch (e: JSONException) {
            Logger.error(e)
            return EndPointConnector.newExceptionResponseHandler(e)
        }
    }
}
