/*
 * Holds identifying data for a device and writes it to a JSONObject keyed by field name.
 */
package com.talrato.placey.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Device(
    var id: String = "",
    var platform: String = "",
    var installer: String? = "",
    var model: String = "",
    var token: String = "",
    var version: String = ""
) {
    fun toJSONArray(): JSONArray {
        throw UnsupportedOperationException("Method not implemented.")
    }

    fun toJSONObject(): JSONObject {
        val result = JSONObject()
        try {
            // putOpt skips null values, so a null installer leaves the "installer" key out.
            result.putOpt("id", id).
            putOpt("platform", platform).
            putOpt("installer", installer).
            putOpt("model", model).
            putOpt("token", token).
            putOpt("version", version)
        } catch (e: JSONException) {
            // The exception is only printed, and the object built so far is still returned.
            e.printStackTrace()
        }
        return result
    }
}
