package com.talrato.placey.ui.biz.timezone

import java.util.TimeZone

/**
 * A time zone the user can pick (on the insights and time zone/currency pages): its id, a readable
 * [name] ("America/New York") and, for lists, [displayLabel] with the current offset
 * ("(GMT-05:00) America/New York").
 */
class TimeZoneItem(@JvmField val id: String) {
    val name: String = id.replace('_', ' ')

    fun displayLabel(): String {
        val offsetMinutes = TimeZone.getTimeZone(id).getOffset(System.currentTimeMillis()) / 60000
        val sign = if (offsetMinutes < 0) "-" else "+"
        val abs = Math.abs(offsetMinutes)
        return String.format("(GMT%s%02d:%02d) %s", sign, abs / 60, abs % 60, name)
    }
}
