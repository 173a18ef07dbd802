package com.talrato.placey.util

import android.app.Activity
import android.os.Bundle
import com.talrato.app.log.Logger
/**
 * Usage analytics: screens and events are written to the log (no analytics service is linked);
 * the current screen and the last event are kept for the code that reads them back.
 */
object Analytics {
    private const val TAG = "Analytics"

    @JvmStatic
    var currentScreen: String? = null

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

    @JvmStatic
    fun trackEvent(event: String, vararg params: String?) = logEvent(event, *params)

    @JvmStatic
    fun track(event: String, vararg params: String?) = logEvent(event, *params)

    /** A screen shown; null or empty names are not tracked. */
    @JvmStatic
    fun trackScreen(screenName: String?) {
        if (!screenName.isNullOrEmpty()) logScreen(screenName)
    }

    @JvmStatic
    fun trackScreen(activity: Activity?, screenName: String?) = trackScreen(screenName)

    @JvmStatic
    fun setScreen(activity: Activity?, screenName: String?) = trackScreen(screenName)

    @JvmStatic
    fun setCurrentScreen(activity: Activity?, screenName: String?) = trackScreen(screenName)

    /** An event with its details in a bundle, logged as key=value pairs. */
    @JvmStatic
    fun logEvent(event: String, params: Bundle?) =
        logEvent(event, *(params?.keySet()?.map { "$it=${params.get(it)}" }?.toTypedArray() ?: emptyArray()))

    private val timers = HashMap<String, Long>()

    /** Starts timing [name]; endTimer logs the time since as the event's "ms". */
    @JvmStatic
    fun startTimer(name: String) {
        synchronized(timers) { timers[name] = System.currentTimeMillis() }
    }

    @JvmStatic
    fun endTimer(name: String) {
        val start = synchronized(timers) { timers.remove(name) } ?: return
        logEvent(name, "ms=${System.currentTimeMillis() - start}")
    }

    @JvmStatic
    fun startTrace(name: String) = startTimer(name)

    @JvmStatic
    fun stopTrace(name: String) = endTimer(name)
}
