/*
 * Fills title, content and image from JSON; a null json keeps the current values, and missing keys
 * give "" or 0.
 */
package com.talrato.placey.model

import org.json.JSONObject

data class UpgradeInfo(var title: String = "", var content: String = "", var image: Int = 0) {

    fun fromJSONObject(json: JSONObject?) : UpgradeInfo = apply {
        json?.run {
            title = optString("title")
            content = optString("content")
            image = optInt("image")
        }
    }
}
