/*
 * Holds a chosen showroom's name and id with a post id and a place id. toJSONObject serialises it
 * through Gson, so the keys carry the snake_case names such as collection_id.
 */
package com.talrato.placey.model.showroom

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class SelectedShowroom(
        @SerializedName("collection_name") var srmN: String,
        @SerializedName("collection_id") var srmId: String,
        @SerializedName("post_id") var pstId: String,
        @SerializedName("place_id") var plcId: String
) {
    fun toJSONObject(): JSONObject {
        return JSONObject(Gson().toJson(this))
    }
}
