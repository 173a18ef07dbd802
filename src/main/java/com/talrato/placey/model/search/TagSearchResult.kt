/*
 * Holds one tag search hit: a category marker, the tag text and a count. It is filled either from
 * a two-item JSON array via parse or from a JSON object via fillFromJSONObject. The object form
 * sets "#" for a "tag" key and "@" for a "utag" key.
 */
package com.talrato.placey.model.search

import com.google.common.base.MoreObjects
import org.json.JSONArray
import org.json.JSONObject

open class TagSearchResult(
        var category: String = "#",
        open var tag: String = "",
        open var count: Int = 0
) {
    companion object {

        @JvmStatic
        fun parse(jsonArray: JSONArray?): TagSearchResult {
            val item = TagSearchResult()
            jsonArray?.let {
                // Index 0 is the tag and index 1 is the count, and missing items give "" and 0.
                // For example, ["kotlin", 5] gives tag "kotlin", count 5 and the default category
                // "#".
                item.tag = jsonArray.optString(0)
                item.count = jsonArray.optInt(1)
            }
            return item
        }
    }

    @Suppress("UNUSED")
    open fun fromJSONObject(jsonObject: JSONObject?): Any = fillFromJSONObject(jsonObject)

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("tag", tag)
                .add("stats", count)
                .add("category", category)
                .toString()
    }

    open fun fillFromJSONObject(jsonObject: JSONObject?): TagSearchResult {
        jsonObject?.let {
            // "tag" is checked first, so an object with both keys is read as "#". With neither
            // key, category and tag keep their values and only count changes.
            if (jsonObject.has("tag")) {
                category = "#"
                tag = jsonObject.optString("tag")
            } else if (jsonObject.has("utag")) {
                category = "@"
                tag = jsonObject.optString("utag")
            }
            count = jsonObject.optInt("stats")
        }
        return this
    }
}
