/*
 * Models the weather at one position: a weather code, a list of daily forecasts and the sunrise,
 * day, sunset and night hour marks used to pick a display stage. fromJSONArray fills an instance
 * from a server array in a fixed layout and stores the four marks as UTC hours and minutes.
 * getTimeCode later shifts those marks into a given time zone and compares the current local time
 * against them. The polar codes and a near-zero day length skip the hour marks and pick day or
 * night by calendar month instead. HourMinute does the hour wrapping and ordering, and
 * DailyWeather holds one parsed forecast entry.
 */
package com.talrato.placey.model.poi

import com.talrato.app.log.Logger
import com.talrato.app.util.json.JSONs
import com.google.android.gms.maps.model.LatLng
import com.google.common.base.MoreObjects
import com.google.common.base.Objects
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONArray

class Weather(@JvmField var code: String = Weather.Companion.CODE_DEFAULT,
              @JvmField var city: MutableList<String> = mutableListOf(),
              @JvmField var position: LatLng = LatLng(0.0, 0.0),
              @JvmField var weekly: MutableList<Weather.DailyWeather> = mutableListOf()) {

  /**
   * Hour Int.MIN_VALUE marks a time as unknown; day and night default to 6:00 and 18:00 so
   * getTimeCode still has marks before any array is parsed.
   */
  private var sunrise: HourMinute = HourMinute()
  private var day: HourMinute = HourMinute(6, 0)
  private var sunset: HourMinute = HourMinute()
  private var night: HourMinute = HourMinute(18, 0)

  companion object {
    private val TAG = Weather::class.java.simpleName

    /**
     * The weather code for different zone
     **/
    const val CODE_DEFAULT = "10017"
    const val CODE_NORTH_POLE = "10013"
    const val CODE_SOUTH_POLE = "10014"
    const val CODE_OUTERSPACE = "10016"

    /**
     * The time code to display different visual effect
     **/
    const val TIME_SUNRISE = "a"
    const val TIME_DAY = "b"
    const val TIME_SUNSET = "c"
    const val TIME_NIGHT = "d"
    @JvmField
    val TIME_CODES = arrayOf(TIME_SUNRISE, TIME_DAY, TIME_SUNSET, TIME_NIGHT)

    private val UTC_TIMEZONE: TimeZone = TimeZone.getTimeZone("UTC")

    @JvmStatic
    fun parse(source: JSONArray): Weather = Weather().fromJSONArray(source)
  }

  /**
   * Sets only code and position; city and weekly start empty and the hour marks keep their
   * defaults.
   */
  constructor(code: String, position: LatLng) : this() {
    this.code = code
    this.position = position
  }

  /**
   * Equality and hashCode use only code and position, so two instances with different forecasts or
   * city lists compare equal.
   */
  override fun equals(other: Any?) = super.equals(other) || (other is Weather &&
      other.code == this.code && other.position == this.position)

  /**
   * Fills this weather from an array laid out as
   * [ _, latitude, longitude, sunrise (epoch seconds), sunset (epoch seconds), [ [time, temperature, type], ... ] ]
   *
   * @param source the weather array
   * @return this weather
   */
  fun fromJSONArray(source: JSONArray?): Weather {
    // A null or empty array leaves every field unchanged.
    if (source == null || source.length() == 0) return this

    try {
      // If either coordinate cannot be parsed as a double, the error is logged, the previous
      // position is kept and parsing continues.
      position = LatLng(source.optString(1).toDouble(), source.optString(2).toDouble())
    } catch (ex: Exception) {
      Logger.logException(ex)
    }
    val cal = Calendar.getInstance(UTC_TIMEZONE)

    // Epoch seconds are scaled to milliseconds and read on a UTC calendar, so the marks hold UTC
    // clock times; a missing entry reads as 0, which gives 0:00 rather than the unknown marker.
    cal.timeInMillis = source.optLong(3) * 1000
    sunrise = HourMinute(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    // Day starts two hours after sunrise; HourMinute wraps the hour, so a sunrise of 23:15 gives a
    // day mark of 1:15.
    day = HourMinute(sunrise.hour + 2, sunrise.minute)

    cal.timeInMillis = source.optLong(4) * 1000
    night = HourMinute(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    // Sunset is two hours before night; a night of 1:00 gives a sunset of 23:00.
    sunset = HourMinute(night.hour - 2, night.minute)

    Logger.debug(TAG, "* original { sunrise: $sunrise, day: $day, sunset: $sunset, night: $night }")

    val weatherArray = source.optJSONArray(5)
    if (weatherArray != null) {
      // Entries are appended, so calling this twice on one instance keeps the earlier days as
      // well.
      weekly.addAll(JSONs.toList<JSONArray, DailyWeather>(weatherArray) { DailyWeather.parse(it) })
      // The first day's numeric type becomes the code and replaces any code set before.
      weekly.firstOrNull()?.let { code = it.type.toString() }
    }
    return this
  }


  /**
   * Calculate a time code indicating which stage this location is in for current time/zone.
   *
   * @return time code indicating which stage the position should be display
   * @see TIME_SUNRISE
   *
   * @see TIME_DAY
   *
   * @see TIME_SUNSET
   *
   * @see TIME_NIGHT
   */
  fun getTimeCode(timeZone: TimeZone): String {
    // current date,time
    val cal = Calendar.getInstance(timeZone)
    // Converts the zone's current offset to whole hours by truncation, so an offset of +5:30
    // becomes 5 and the half hour is not applied to the marks.
    val utc = TimeUnit.HOURS.convert(timeZone.getOffset(cal.timeInMillis).toLong(), TimeUnit.MILLISECONDS).toInt()

    Logger.debug(TAG, "getTimeCode { timeZone: $timeZone, utc: $utc, now: $cal }")

    when (code) {
      CODE_NORTH_POLE -> {
        val start = Calendar.getInstance(timeZone)
        // start and end keep the current year and time of day. The north pole is day from Mar 22 to
        // Sep 23 and night otherwise.
        start.set(Calendar.MONTH, Calendar.MARCH)
        start.set(Calendar.DAY_OF_MONTH, 22)

        val end = Calendar.getInstance(timeZone)
        end.set(Calendar.MONTH, Calendar.SEPTEMBER)
        end.set(Calendar.DAY_OF_MONTH, 23)

        return if (cal.compareTo(start) < 0 || cal.compareTo(end) > 0) {
          TIME_NIGHT
        } else {
          TIME_DAY
        }
      }
      CODE_SOUTH_POLE -> {
        val start = Calendar.getInstance(timeZone)
        start.set(Calendar.MONTH, Calendar.MARCH)
        start.set(Calendar.DAY_OF_MONTH, 22)

        val end = Calendar.getInstance(timeZone)
        end.set(Calendar.MONTH, Calendar.SEPTEMBER)
        end.set(Calendar.DAY_OF_MONTH, 23)

        // The south pole uses the same window in reverse: night from Mar 22 to Sep 23, day
        // otherwise.
        return if (cal.compareTo(start) >= 0 && cal.compareTo(end) <= 0) {
          TIME_NIGHT
        } else {
          TIME_DAY
        }
      }
    }

    val current = HourMinute(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    Logger.debug(TAG, "* current: $current, sunrise: $sunrise, sunset: $sunset, MIN: ${Int.MIN_VALUE}")
    // Once a non-empty array has been parsed, sunrise and sunset always hold real hours, so this
    // branch runs only when none was; day and night are then compared without the zone shift.
    if (sunrise.hour == Int.MIN_VALUE || sunset.hour == Int.MIN_VALUE) {

      Logger.debug(TAG, "* time { utc: $utc, day: $day, night: $night }")

      // no sunrise/sunset data: fall back to the day/night times
      return when {
        current.compare(day) >= 0 && current.compare(night) < 0 -> TIME_DAY
        else -> TIME_NIGHT
      }
    }

    // diff uses the UTC hours, so a pair that wraps past midnight can be negative: sunrise 21:00
    // and sunset 7:00 UTC give -14, and only an absolute value below 2 is treated as a polar day.
    val diff = sunset.hour - sunrise.hour

    // shift the UTC times into the given time zone
    val sr = HourMinute(sunrise.hour + utc, sunrise.minute)
    val d = HourMinute(day.hour + utc, day.minute)
    val ss = HourMinute(sunset.hour + utc, sunset.minute)
    val ni = HourMinute(night.hour + utc, night.minute)

    Logger.debug(TAG, "* time { utc: $utc, sunrise: $sr, day: $d, sunset: $ss, night: $ni, diff: $diff }")

    if (Math.abs(diff) < 2) {
      // assume on the poles
      val m = cal.get(Calendar.MONTH)
      return when {
        // Northern positions are night in January, February and September through December;
        // southern positions are night from March through August.
        position.latitude >= 0 && (m < Calendar.MARCH || m >= Calendar.SEPTEMBER) -> TIME_NIGHT
        position.latitude < 0 && m >= Calendar.MARCH && m < Calendar.SEPTEMBER -> TIME_NIGHT
        else -> TIME_DAY
      }
    }

    // With utc +9, a sunrise of 21:00 and a night of 9:00 UTC shift to sr 6:00, d 8:00, ss 16:00
    // and ni 18:00, so 10:00 local is day and 17:00 is sunset. Each range includes its start,
    // excludes its end and does not wrap past midnight; a time in no range is night.
    return when {
      current.compare(sr) >= 0 && current.compare(d) < 0 -> TIME_SUNRISE
      current.compare(d) >= 0 && current.compare(ss) < 0 -> TIME_DAY
      current.compare(ss) >= 0 && current.compare(ni) < 0 -> TIME_SUNSET
      else -> TIME_NIGHT
    }
  }

  override fun hashCode() = Objects.hashCode(code, position)

  override fun toString(): String {
    with (MoreObjects.toStringHelper(this)) {
      add("city", city)
      add("position", position)
      add("sunrise", sunrise)
      add("sunset", sunset)
      add("weekly", weekly)
      add("code", code)
      return toString()
    }
  }

  /**
   * The unknown marker is never wrapped; other hours are shifted by 24 at most once, so only
   * inputs from -24 to 47 end up in 0 to 23.
   */
  class HourMinute(hour: Int = Int.MIN_VALUE, var minute: Int = 0) {

    var hour: Int = hour

    init {
      if (hour != Int.MIN_VALUE) {
        if (hour < 0) {
          this.hour = 24 + hour
        } else if (hour > 23) {
          this.hour = hour - 24
        }
      }
    }

    /**
     * Orders by hour, then minute, and returns -1, 0 or 1; an unknown marker sorts before every
     * real time.
     */
    fun compare(hourMinute: HourMinute): Int {
      if (this.hour > hourMinute.hour) {
        return 1
      }
      if (this.hour < hourMinute.hour) {
        return -1
      }
      if (this.minute > hourMinute.minute) {
        return 1
      } else if (this.minute < hourMinute.minute) {
        return -1
      } else {
        return 0
      }
    }

    override fun toString() = "$hour:$minute"
  }

  data class DailyWeather(@JvmField var time: Long = 0, @JvmField var temperature: Int = 0, @JvmField var type: Int = 0) {

    companion object {
      /**
       * Parses an array laid out as [ time (epoch seconds), temperature, type ].
       */
      @JvmStatic
      fun parse(array: JSONArray?): DailyWeather {
        // A null array yields a forecast of all zeros.
        val dw = DailyWeather()
        if (array != null) {
          // The array's epoch seconds are stored as milliseconds.
          dw.time = array.optLong(0) * 1000
          dw.temperature = array.optInt(1)
          dw.type = array.optInt(2)
        }
        return dw
      }
    }

    override fun toString(): String {
      with (MoreObjects.toStringHelper(this)) {
        add("time", time)
        add("temperature", temperature)
        add("type", type)
        return toString()
      }
    }

    /**
     * Compares the same three fields the data class would, and hashCode below combines those same
     * fields.
     */
    override fun equals(other: Any?) = this === other
        || other is DailyWeather && this.time == other.time &&
        this.temperature == other.temperature && this.type == other.type

    override fun hashCode(): Int {
      var result = time.hashCode()
      result = 31 * result + temperature
      result = 31 * result + type
      return result
    }

  }
}
