/*
 * Holds a place's weekly opening periods, keyed by weekday number, and turns them into display
 * rows and a compact text form. The keys run from 0 for Sunday to 6 for Saturday, which is
 * Calendar.DAY_OF_WEEK minus one. from() fills the map from a '#'-separated string, and
 * toFormattedString() writes the same shape back. Parcel writing and CREATOR must handle fields in
 * the same fixed order. getBusinessHoursList() formats each day through periodsToString(), and
 * getFoldedBusinessHours() builds on that list.
 */
package com.talrato.placey.model.poi

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.google.common.base.Joiner
import java.io.Serializable
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

class BusinessHours : Serializable, Parcelable {

  companion object {
    private val TAG = BusinessHours::class.java.simpleName

    private const val serialVersionUID = 1L

    /**
     * Reads exactly what writeToParcel writes: the map size, then for each entry its key, list
     * size and that many Periods, then the disabled flag as an int. The map comes back as a
     * LinkedHashMap in the written order rather than as a TreeMap.
     */
    @JvmField val CREATOR: Parcelable.Creator<BusinessHours> = object : Parcelable.Creator<BusinessHours> {
      override fun createFromParcel(parcel: Parcel): BusinessHours? {
        val numMaps = parcel.readInt()
        val periods = LinkedHashMap<Int, MutableList<Period>>(numMaps)
        for (i in 0 until numMaps) {
          val key = parcel.readInt()
          val numPeriods = parcel.readInt()
          val value = ArrayList<Period>(numPeriods)
          for (j in 0 until numPeriods) {
            value.add(Period.CREATOR.createFromParcel(parcel))
          }
          periods[key] = value
        }
        val disabled = parcel.readInt() != 0
        return BusinessHours(periods, disabled)
      }

      override fun newArray(size: Int): Array<BusinessHours?> {
        return arrayOfNulls(size)
      }
    }
  }

  data class Period(@JvmField var from: String, @JvmField var to: String) : Serializable, Parcelable {
    /**
     * from and to are four-digit HHmm strings; "0000" to "2400" marks open all day and "0000" to
     * "0000" marks closed all day.
     */
    val is24Hours: Boolean
      get() = "$from-$to" == "0000-2400"

    val isClosed: Boolean
      get() = "$from-$to" == "0000-0000"

    /**
     * Compares the times as integers, so "2200" to "0200" gives 200 - 2200 = -2000 and counts as
     * running past midnight. Equal times such as "0000" to "0000" also count.
     */
    val isOverOneDay : Boolean
        get() = (to.toInt() - from.toInt()) <= 0;

    override fun toString(): String {
      return "$from-$to"
    }

    override fun describeContents(): Int {
      return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(from)
      parcel.writeString(to)
    }

    companion object {
      private const val serialVersionUID = 1L

      @JvmField val CREATOR: Parcelable.Creator<Period> = object : Parcelable.Creator<Period> {
        override fun createFromParcel(parcel: Parcel): Period? {
          // Reads must follow writeToParcel's order: from first, then to.
          return Period(parcel.readString() as String, parcel.readString() as String)
        }

        override fun newArray(size: Int): Array<Period?> {
          return arrayOfNulls(size)
        }
      }
    }
  }

  /**
   * A TreeMap keeps keys in weekday order; the second constructor and CREATOR may supply other map
   * types.
   */
  @JvmField var periods: MutableMap<Int, MutableList<Period>> = TreeMap<Int, MutableList<Period>>()
  @JvmField var disabled: Boolean = false

  constructor()

  constructor(
    periods: MutableMap<Int, MutableList<Period>>,
    disabled: Boolean
  ) {
    this.periods = periods
    this.disabled = disabled
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(periods.size)

     for ((key, value) in periods) {
       parcel.writeInt(key)
       parcel.writeInt(value.size)
       value.forEach { it ->
         it.writeToParcel(parcel, 0)
       }
    }

    parcel.writeInt(if (disabled) 1 else 0)
  }

  /**
   * A missing or empty list yields the localized closed text. Otherwise each period becomes one
   * row: the closed and 24-hour markers map to localized strings, and other times are parsed as
   * HHmm and reformatted in the default locale's short time style. For example, "0930" to "1730"
   * becomes "9:30 AM-5:30 PM" in a US locale. A parse failure leaves an empty row. Rows are joined
   * with sep.
   */
  private fun periodsToString(periods: List<Period>?, sep: String): String {
    val context = ApplicationLoader.context
    return when {
      (periods == null || periods.isEmpty()) -> context.getString(R.string.business_hour_closed)
      else -> {
        val locale = Locale.getDefault()
        val iFmt = SimpleDateFormat("HHmm", locale)
        val oFmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
        val rows = ArrayList<String>()
        for (period in periods) {
          rows += when {
            (period.from == "0000" && period.to == "0000") ->
              context.getString(R.string.business_hour_closed)
            (period.from == "0000" && period.to == "2400") ->
              context.getString(R.string.business_hour_open_24hrs)
            else ->
              try {
                // Period is reused here only for its "from-to" toString.
                Period(
                  oFmt.format(iFmt.parse(period.from)),
                  oFmt.format(iFmt.parse(period.to))
                ).toString()
              } catch (e: ParseException) {
                e.printStackTrace()
                ""
              }
          }
        }
        Joiner.on(sep).join(rows)
      }
    }
  }

  class DayHour {
    var index: Int = 0
    var day: String
    var hour: String

    constructor(index: Int, day: String, hour: String) {
      this.index = index
      this.day = day
      this.hour = hour
    }

    override fun toString(): String {
      return "index -> $index, day -> $day, hour -> $hour"
    }
  }

  class FromToDayHour {
    var from: String
    var to: String
    var hour: String

    constructor(from: String, to: String, hour: String) {
      this.from = from
      this.to = to
      this.hour = hour
    }

    override fun toString(): String {
      return "from -> $from, to -> $to, hour -> $hour"
    }
  }

  fun getTodayBusinessHours(timeZone: TimeZone): MutableList<Period>? {
    val localCalendar = Calendar.getInstance(timeZone)
    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives key 0 to 6. Returns null
    // when nothing is stored for today.
    return this.periods[localCalendar.get(Calendar.DAY_OF_WEEK) - 1]

  }

  fun getBusinessHoursList(): ArrayList<DayHour> {
    val res = ArrayList<DayHour>()
    // shortWeekdays has an empty entry at index 0 and day names at 1 to 7, so the loop covers
    // seven days and key i pairs with name i + 1.
    val weeks = DateFormatSymbols.getInstance().shortWeekdays
    for (i in 0 until weeks.size - 1) {
      res.add(DayHour(i, weeks[i + 1], this@BusinessHours.periodsToString(periods[i], "\n")))
    }
    return res
  }

  fun getFoldedBusinessHours(): ArrayList<FromToDayHour> {
    val businessHoursList: ArrayList<DayHour> = this@BusinessHours.getBusinessHoursList()
    val res = ArrayList<FromToDayHour>()
    (0 until businessHoursList.size).forEach {
      if (res.isEmpty())
        res.add(FromToDayHour(businessHoursList[it].day, businessHoursList[it].day, businessHoursList[it].hour))
      else if (businessHoursList[it].hour == res.last().hour)
        res.last().to = businessHoursList[it].day
      else
        res.add(FromToDayHour(businessHoursList[it].day, businessHoursList[it].day, businessHoursList[it].hour))

    }
    return res
  }

  // Serializes as "day#from#to#day#from#to...", the format read back by from()
  fun toFormattedString(): String {
    var res = ""
    val weeks = DateFormatSymbols.getInstance().shortWeekdays
    // Writes only keys 0 to 6 and skips days with a missing or empty list; key 1 holding 0900-1700
    // adds "#1#0900#1700".
    for (day in 0 until weeks.size - 1) {
      val dayNumber: String = day.toString()
      val periods = this.periods[day]
      if (periods != null && !periods.isEmpty()) {
        var description = ""
        periods.forEach {
          description = "$description#$dayNumber#${it.from}#${it.to}"
        }
        res = "$res$description"
      }
    }
    // Each group starts with '#', so only the leading one is dropped.
    return if (res.length > 0 && res[0] == '#') res.replaceFirst("#","") else res
  }

  /**
   * Adds to existing lists rather than replacing them, so parsing twice duplicates periods. Empty
   * input sets disabled and leaves periods unchanged. For example, "1#0900#1700#1#1800#2200" gives
   * key 1 two periods.
   */
  fun from(openingHours: String) {
    if (TextUtils.isEmpty(openingHours)) {
      disabled = true
      return
    }
    val oh: List<String> = openingHours.split("#")
    // Each chunk of three holds the weekday number, then from, then to.
    for (parts in oh.chunked(3)) {
      val weekday = parts[0].toInt()

      val periods = periods[weekday] ?: ArrayList<Period>()
      this@BusinessHours.periods[weekday] = periods
      periods.add(Period(parts[1], parts[2]))
    }
    // Disabled when every listed period is closed all day
    disabled = periods.keys.all { (periods[it]?.all { pd ->  pd.from == "0000" && pd.to == "0000"} ?: true) }
  }

  /**
   * Prints entries in map order, for example "[1:[0900-1700]]".
   */
  override fun toString():String = periods.keys.map { "$it:${periods[it]}" }.toString()


}
