/*
 * Holds one in-app subscription record that is read from a JSON object. parse creates an empty
 * instance and hands it to fromJSONObject, which overwrites the fields in place and returns the
 * same object. equals and hashCode both look only at orderId.
 */
package com.talrato.placey.model

import com.google.common.base.MoreObjects
import org.json.JSONObject

data class InappSubscription(@JvmField var orderId: String = "",
                             @JvmField var userId: String = "",
                             @JvmField var sku: String = "",
                             @JvmField var platform: String = "",
                             @JvmField var purchasedAt: Long = 0L,
                             @JvmField var expiredAt: Long = 0L) {

    override fun equals(other: Any?): Boolean {
        // super.equals here is the plain reference check. Beyond that, two records with the same
        // orderId are equal even if their sku or expiry differ, which matches hashCode.
        return super.equals(other) || other is InappSubscription && this.orderId == other.orderId
    }

    override fun hashCode(): Int {
        return this.orderId.hashCode()
    }

    /**
     * A null json leaves every field as it was. Missing keys become "" or 0L, and the JSON keys
     * differ from the property names.
     */
    fun fromJSONObject(json: JSONObject?): InappSubscription {
        if (json != null) {
            orderId = json.optString("orderId")
            userId = json.optString("usrId")
            sku = json.optString("subscriptionId")
            platform = json.optString("platform")
            purchasedAt = json.optLong("uAt")
            expiredAt = json.optLong("expAt")
        }
        return this
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("orderId", orderId)
                .add("userId", userId)
                .add("sku", sku)
                .add("platform", platform)
                .add("purchasedAt", purchasedAt)
                .add("expiredAt", expiredAt)
                .toString()
    }

    companion object {
        @JvmStatic
        fun parse(json: JSONObject?): InappSubscription {
            return InappSubscription().fromJSONObject(json)
        }
    }
}
