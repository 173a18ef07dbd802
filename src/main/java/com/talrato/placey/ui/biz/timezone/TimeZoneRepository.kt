package com.talrato.placey.ui.biz.timezone

import android.app.DatePickerDialog
import android.content.Context
import com.talrato.app.function.Consumer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The time zones offered for picking: the system's region zones ("Area/City"), west to east, then
 * by name; and the date format of the insights period labels ("start - end", so no '-' in it).
 */
object TimeZoneRepository {
    @JvmField val displayFormat = SimpleDateFormat("yyyy/MM/dd", Locale.US)
    @JvmField val parser = SimpleDateFormat("yyyy/MM/dd", Locale.US)

    /** A date picker opened on [initialMillis]; the picked day (its start, local time) goes to [onDateSet]. */
    @JvmStatic
    fun createDatePicker(context: Context, initialMillis: Long, onDateSet: Consumer<Long>): DatePickerDialog {
        val start = Calendar.getInstance().apply { timeInMillis = initialMillis }
        return DatePickerDialog(context, { _, year, month, day ->
            onDateSet.accept(Calendar.getInstance().apply { clear(); set(year, month, day) }.timeInMillis)
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
    }

    @JvmStatic
    fun loadTimeZones(context: Context?): List<TimeZoneItem> =
        TimeZone.getAvailableIDs()
            .filter { it.contains('/') && !it.startsWith("Etc/") && !it.startsWith("SystemV/") }
            .map { TimeZoneItem(it) }
            .sortedWith(compareBy({ TimeZone.getTimeZone(it.id).rawOffset }, { it.name }))
}
