/*
 * Reads a success flag and points from JSON; a null json keeps the current values, and missing
 * keys give false and 0.
 */
package com.talrato.placey.model

import org.json.JSONObject

data class VerifyResult constructor(var success: Boolean = false, var points: Int = 0) {

    fun fromJSONObject(json: JSONObject?) : VerifyResult = apply {
        json?.let {
            success = json.optBoolean("success")
            points = json.optInt("points")
        }
    }
}
