package com.talrato.app.core.store

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * JSON arrays kept by key in a preference file (e.g. a search tab's recent results).
 */
class ResultTracker private constructor(private val prefs: SharedPreferences) {

    /** The array kept under [key]; empty when there is none or it can't be read. */
    fun get(key: String): JSONArray = try {
        JSONArray(prefs.getString(key, "[]") ?: "[]")
    } catch (e: Exception) {
        JSONArray()
    }

    fun put(key: String, value: JSONArray) {
        prefs.edit().putString(key, value.toString()).apply()
    }

    companion object {
        @JvmStatic
        fun create(context: Context, name: String): ResultTracker =
            ResultTracker(context.getSharedPreferences(name, Context.MODE_PRIVATE))
    }
}
