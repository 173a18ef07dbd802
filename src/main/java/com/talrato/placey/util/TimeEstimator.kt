package com.talrato.placey.util

import android.os.SystemClock

/**
 * Measures how long a step takes: start(), then elapsed() in ms since the last start.
 */
class TimeEstimator {
    private var startedAt = SystemClock.elapsedRealtime()

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun elapsed(): Long = SystemClock.elapsedRealtime() - startedAt
}
