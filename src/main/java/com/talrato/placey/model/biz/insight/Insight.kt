/*
 * Base type and shared parsers for insight payloads: subclasses pass sub-objects to Values,
 * TypeCountList and TypeCount, each of which mutates itself and returns this.
 */
package com.talrato.placey.model.biz.insight

import com.talrato.app.util.json.JSONs

import org.json.JSONObject

abstract class Insight {
    abstract fun fromJSONObject(obj: JSONObject?): Any

    class Values : ArrayList<Int>() {
        fun fromJSONObject(obj: JSONObject?): Any = parse(obj)

        fun parse(obj: JSONObject?): Values {
            // Appends the integers of the "count" array to whatever the list already holds, and
            // does nothing for a null object.
            obj?.let { addAll(JSONs.toIntegerList(it.optJSONArray("count"))) }
            return this
        }
    }

    class TypeCount(var type: String = "", var count: Int = 0) {
        fun fromJSONObject(obj: JSONObject?): Any = parse(obj)

        fun parse(obj: JSONObject?): TypeCount {
            obj?.let {
                // optString and optInt fall back to an empty string and 0 when a key is absent.
                type = it.optString("t")
                count = it.optInt("count")
            }
            return this
        }
    }

    class TypeCountList : ArrayList<TypeCount>() {
        fun fromJSONObject(obj: JSONObject?): Any = parse(obj)

        fun parse(obj: JSONObject?): TypeCountList {
            obj?.let {
                addAll(JSONs.toList(it.optJSONArray("FType")) { i: JSONObject -> TypeCount().parse(i) })
            }
            return this
        }
    }
}
