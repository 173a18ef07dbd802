/*
 * Holds an id and two timestamps for a set of terms, read from a JSON object keyed by id, and
 * looks up string resources named by the id.
 */
package com.talrato.placey.model

import android.content.Context
import com.talrato.placey.util.DisplayUtils
import org.json.JSONObject

data class UpdatedTerms(var id: String = "", var agreedAt: String = "", var updatedAt: String = "") {
    /**
     * A resource id of 0 gives an empty string; the URL name is the id with "url_" in front.
     */
    fun getTitle(context: Context): String = DisplayUtils.getResourceId(context, "string", id).let {
        if (it != 0) context.getString(it) else ""
    }
    fun getUrl(context: Context): String = DisplayUtils.getResourceId(context, "string", "url_$id").let {
        if (it != 0) context.getString(it) else ""
    }

    /**
     * Each key overwrites all three fields, so with several keys the last one iterated wins.
     */
    fun fromJSONObject(json: JSONObject?): UpdatedTerms = apply {
        json?.keys()?.forEach { opt ->
            id = opt
            json.optJSONObject(id).run {
                agreedAt = optString("u")
                updatedAt = optString("s")
            }
        }
    }

    companion object {
        @JvmStatic
        fun parse(json: JSONObject?): UpdatedTerms = UpdatedTerms().fromJSONObject(json)
    }
}
