package com.talrato.placey.unity.applinks.model

import org.json.JSONObject

/** Reads Unity's export reply: one entry per exported item name, with its frame count (null when not given). */
class AccessoryParser {

    class Entry(val key: String, val count: Int?)

    val entries = ArrayList<Entry>()

    fun parse(json: JSONObject) {
        entries.clear()
        for (key in json.keys()) {
            entries.add(Entry(key, if (json.isNull(key)) null else json.optInt(key)))
        }
    }
}
