/*
 * Carries a point of interest's coordinates, name, address and optional phone, website, hours,
 * country and city as nullable strings, and serializes them into a JSON object. The coordinates,
 * name and address are written whenever they are non-null, while the other five fields are written
 * only when they hold non-blank text.
 */
package com.talrato.placey.model.poieditor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class PoiInfo(
    var y: String? = null,
    var x: String? = null,
    var name: String? = null,
    var addr: String? = null,
    var phone: String? = null,
    var website: String? = null,
    var hours: String? = null,
    var country: String? = null,
    var city: String? = null
) {
    fun toJSONObject(): JSONObject {
        val jsObject = JSONObject()
        try {
            jsObject.putOpt("y", y)
            jsObject.putOpt("x", x)
            jsObject.putOpt("name", name)
            // The JSON key is "address" even though the field is addr.
            jsObject.putOpt("address", addr)
            // A phone of "  " is skipped here, whereas a name of "  " above is still written,
            // because putOpt drops only null values.
            if (phone.isNullOrBlank().not()) {
                jsObject.putOpt("phone", phone)
            }
            if (website.isNullOrBlank().not()) {
                jsObject.putOpt("website", website)
            }
            if (hours.isNullOrBlank().not()) {
                jsObject.putOpt("hours", hours)
            }
            if (country.isNullOrBlank().not()) {
                jsObject.putOpt("country", country)
            }
            if (city.isNullOrBlank().not()) {
                jsObject.putOpt("city", city)
            }
        } catch (ex: JSONException) {
            // A JSONException is only printed, and the object is returned with whatever keys were
            // already put.
            ex.printStackTrace()
        }

        return jsObject
    }

    fun toJSONArray(): JSONArray {
        throw UnsupportedOperationException("Method not implemented.")
    }
}
