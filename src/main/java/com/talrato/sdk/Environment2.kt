package com.talrato.sdk

import android.content.Context

/**
 * Which API the engineering page has picked: a stored host suffix, "" for production and "-s" for
 * stage. (The API address itself is the talrato.api.url setting; both choices reach it.)
 */
class Environment2 private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("environment", Context.MODE_PRIVATE)

    fun getApiSuffix(): String = prefs.getString("api_suffix", "") ?: ""

    fun setApiSuffix(suffix: String) {
        prefs.edit().putString("api_suffix", suffix).apply()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): Environment2 = Environment2(context.applicationContext)
    }
}
