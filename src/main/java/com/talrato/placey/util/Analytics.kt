package com.talrato.placey.util

import android.app.Activity
import com.talrato.app.log.Logger

/**
 * Usage analytics: screens and events are written to the log (no analytics service is linked);
 * the current screen and the last event are kept for the code that reads them back.
 */
object Analytics {
    private const val TAG = "Analytics"

    @JvmStatic
    var currentScreen: String? = null
        private set

    @JvmStatic
    var lastEvent: String? = null
        private set

    /** An event name with optional details (category, label, value...). */
    @JvmStatic
    fun logEvent(event: String, vararg params: String?) {
        lastEvent = event
        Logger.info(TAG, if (params.isEmpty()) event else "$event ${params.joinToString()}")
    }

    @JvmStatic
    fun logScreen(screenName: String) {
        currentScreen = screenName
        Logger.info(TAG, "screen $screenName")
    }

    @JvmStatic
    fun logScreen(activity: Activity?, screenName: String) = logScreen(screenName)
}
