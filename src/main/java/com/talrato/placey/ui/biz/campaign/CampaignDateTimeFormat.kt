package com.talrato.placey.ui.biz.campaign

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateUtils
import com.talrato.app.function.Consumer
import com.talrato.placey.model.biz.campaign.ScheduleTime
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Dates and times of business campaigns and pop-ins: the server's "yyyy-MM-dd" date form (in the
 * campaign's time zone once applyTimeZone is called), the dates and times shown on the campaign
 * pages, and the date and time pickers of the campaign editor.
 */
object CampaignDateTimeFormat {
    /** The campaign schedule's dates as the server sends and takes them. */
    @JvmField
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /** A date as the campaign pages show it. */
    @JvmField
    val DATE_FORMAT = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

    private val dateTimeFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
    private val millisFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz", Locale.US)

    /** Reads and shows schedule dates in the campaign's zone. */
    @JvmStatic
    fun applyTimeZone(tz: TimeZone) {
        dateFormat.timeZone = tz
        DATE_FORMAT.timeZone = tz
    }

    /** The start of the day a "yyyy-MM-dd" text names; 0 for a text that isn't a date. */
    @JvmStatic
    fun parseDate(text: String?): Long = try {
        dateFormat.parse(text ?: "")?.time ?: 0L
    } catch (e: ParseException) {
        0L
    }

    @JvmStatic
    fun formatDate(millis: Long): String = DATE_FORMAT.format(millis)

    @JvmStatic
    fun formatDateTime(millis: Long): String = dateTimeFormat.format(millis)

    /** For logs: the instant with seconds, milliseconds and zone. */
    @JvmStatic
    fun formatMillis(millis: Long): String = millisFormat.format(millis)

    /** "in 3 hours", "2 days ago" and the like. */
    @JvmStatic
    fun formatRelative(millis: Long): String = DateUtils.getRelativeTimeSpanString(millis).toString()

    /** A schedule time as "HH:mm". */
    @JvmStatic
    fun format(time: ScheduleTime.HourMinute): String = String.format(Locale.US, "%02d:%02d", time.hour, time.minute)

    /** How far the zone's clock is ahead of this device's now, so its local times show as such here. */
    @JvmStatic
    fun getOffset(zone: TimeZone?): Long {
        if (zone == null) return 0L
        val now = System.currentTimeMillis()
        return (zone.getOffset(now) - TimeZone.getDefault().getOffset(now)).toLong()
    }

    /** Now, as the zone's wall clock read on this device. */
    @JvmStatic
    fun getCurrentTime(zone: TimeZone?): Long = System.currentTimeMillis() + getOffset(zone)

    @JvmStatic
    fun getCalendar(zone: TimeZone): Calendar = Calendar.getInstance(zone)

    /** Today at 00:00 in the zone. */
    @JvmStatic
    fun today(zone: TimeZone): Calendar = getCalendar(zone).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /** A date picker opened at the given day; the callback gets the picked day at 00:00 (schedule zone). */
    @JvmStatic
    fun createDatePicker(context: Context, millis: Long, callback: Consumer<Long>): DatePickerDialog {
        val calendar = Calendar.getInstance(dateFormat.timeZone).apply { timeInMillis = millis }
        return DatePickerDialog(context, { _, year, month, day ->
            val picked = Calendar.getInstance(dateFormat.timeZone).apply {
                clear()
                set(year, month, day)
            }
            callback.accept(picked.timeInMillis)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

    /** A 24-hour time picker opened at the given time; the callback gets the picked time. */
    @JvmStatic
    fun showTimePicker(context: Context, time: ScheduleTime.HourMinute, callback: Consumer<ScheduleTime.HourMinute>): TimePickerDialog =
        TimePickerDialog(context, { _, hour, minute -> callback.accept(ScheduleTime.HourMinute(hour, minute)) }, time.hour, time.minute, true)
}
