package com.talrato.placey.service.file

/**
 * Exponential delay between retries of a transfer: each delayMillis() counts one more attempt and
 * doubles the delay (1 s, 2 s, 4 s ... at most [maxDelayMillis]); reset() starts over.
 */
class BackoffPolicy(private val initialDelayMillis: Long = 1000L, private val maxDelayMillis: Long = 60_000L) {
    private var attempts = 0

    fun attempts(): Int = attempts

    fun delayMillis(): Long {
        val delay = initialDelayMillis shl attempts.coerceAtMost(16)
        attempts++
        return delay.coerceAtMost(maxDelayMillis)
    }

    fun reset() {
        attempts = 0
    }
}
