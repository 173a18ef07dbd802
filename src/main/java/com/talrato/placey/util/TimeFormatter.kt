package com.talrato.placey.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Times (ms since the epoch) as the screens show them: relative ("5m", "3h", "2d"), dates and
 * clock times, durations; and times some days/hours from now.
 */
object TimeFormatter {
    private const val MINUTE = 60_000L
    private const val HOUR = 60 * MINUTE
    private const val DAY = 24 * HOUR

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    /** Now plus [days] days: daysAgo(-3) is three days ago. */
    @JvmStatic
    fun daysAgo(days: Int): Long = now() + days * DAY

    @JvmStatic
    fun hoursFromNow(hours: Int): Long = now() + hours * HOUR

    /** Whole days since [time]. */
    @JvmStatic
    fun getDaysAgo(time: Long): Int = ((now() - time) / DAY).toInt()

    /** "now", "5m", "3h", "6d", then the date ("Mar 4", or "Mar 4, 2020" in another year). */
    @JvmStatic
    fun formatTime(time: Long): String {
        val elapsed = now() - time
        return when {
            elapsed < MINUTE -> "now"
            elapsed < HOUR -> "${elapsed / MINUTE}m"
            elapsed < DAY -> "${elapsed / HOUR}h"
            elapsed < 7 * DAY -> "${elapsed / DAY}d"
            else -> {
                val sameYear = SimpleDateFormat("yyyy", Locale.US).run { format(Date(time)) == format(Date()) }
                SimpleDateFormat(if (sameYear) "MMM d" else "MMM d, yyyy", Locale.getDefault()).format(Date(time))
            }
        }
    }

    /** The date, "2024-03-04". */
    @JvmStatic
    fun formatDate(time: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(time))

    @JvmStatic
    fun today(): String = formatDate(now())

    /** The clock time, "14:05". */
    @JvmStatic
    fun formatClock(time: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))

    /** A duration in seconds as "m:ss" (or "h:mm:ss"). */
    @JvmStatic
    fun formatDuration(seconds: Long): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
    }
}
