/*
 * Holds an optional phone number and website and turns them into a JSON object; putOpt leaves out
 * any key whose value is null, so an empty instance yields {}.
 */
package com.talrato.placey.model.poieditor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class IncorrectData(
    var phone: String? = null,
    var website: String? = null
) {
    fun toJSONObject(): JSONObject {
        val jsObject = JSONObject()
        try {
            jsObject.putOpt("phone", phone)
            jsObject.putOpt("website", website)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

        return jsObject
    }

    fun toJSONArray(): JSONArray {
        throw UnsupportedOperationException("Method not implemented.")
    }
}
