package com.talrato.placey.ui.search

import android.content.Context
import android.content.SharedPreferences

/**
 * The last raw search response per search kind and query, kept on disk so a repeated query shows
 * its results at once while the fresh request runs. Kinds used by the tabs: "2" places, "3" users,
 * "4" hashtags, "5" collections.
 */
class SearchResultCache private constructor(private val prefs: SharedPreferences) {

    /** The response stored for this kind and query, or null when none. */
    fun get(kind: String, query: String): String? = prefs.getString(key(kind, query), null)

    fun put(kind: String, query: String, response: String) {
        prefs.edit().putString(key(kind, query), response).apply()
    }

    private fun key(kind: String, query: String) = "$kind:$query"

    companion object {
        @JvmStatic
        fun getInstance(context: Context): SearchResultCache =
            SearchResultCache(context.applicationContext.getSharedPreferences("search_result_cache", Context.MODE_PRIVATE))
    }
}
