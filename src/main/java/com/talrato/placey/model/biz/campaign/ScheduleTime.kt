/*
 * Holds a daily time window as start and end hour-minute pairs, parsed from and printed back to
 * the text form "HHmm#HHmm". parseRange splits the text and hands each half to
 * HourMinute.parseHourMinute, which changes the existing objects in place, so the same instance is
 * returned for chaining. HourMinute orders values by their offset from midnight in milliseconds,
 * and both classes compare by value.
 */
package com.talrato.placey.model.biz.campaign

import android.text.TextUtils
import com.talrato.app.log.Logger
import java.io.Serializable
import java.util.concurrent.TimeUnit

class ScheduleTime(@JvmField var start: HourMinute = HourMinute(), @JvmField var end: HourMinute = HourMinute()): Serializable  {

  // Expects "HHmm#HHmm"
  fun parseRange(range: String?): ScheduleTime {
    if (range != null) {
      val tmp = TextUtils.split(range, "#")
      // Fewer than two parts leaves both times unchanged, and parts after the second are ignored;
      // e.g. "0930#1800" sets 09:30 and 18:00.
      if (tmp.size >= 2) {
        start.parseHourMinute(tmp[0])
        end.parseHourMinute(tmp[1])
      }
    }
    return this
  }

  override fun toString(): String {
    return "$start#$end"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ScheduleTime) return false

    if (start != other.start) return false
    if (end != other.end) return false

    return true
  }

  override fun hashCode(): Int {
    var result = start.hashCode()
    result = 31 * result + end.hashCode()
    return result
  }

  class HourMinute(@JvmField var hour: Int = 0, @JvmField var minute: Int = 0): Serializable, Comparable<HourMinute> {
    // Expects "HHmm"; malformed input is only printed
    fun parseHourMinute(hhmm: String) {
      try {
        // Needs at least four characters; if the minute part fails to parse, hour keeps its new
        // value and the error is only printed.
        hour = hhmm.substring(0, 2).toInt()
        minute = hhmm.substring(2, 4).toInt()
        Logger.log("HourMinute", "HourMinute[$hhmm] hour=${hhmm.substring(0, 2)} >> $hour, minute=${hhmm.substring(2, 4)} >> $minute")
      } catch (e: Exception) {
        e.printStackTrace()
      }

    }

    override fun equals(other: Any?): Boolean {
      // super.equals is identity, so the field check is what matches distinct instances with the
      // same hour and minute.
      return if (super.equals(other)) true else (other is HourMinute && other.hour == hour && other.minute == minute)
    }

    override fun hashCode(): Int {
      return java.util.Objects.hash(hour, minute)
    }

    override fun toString(): String {
      // Zero-pads to the parse format, e.g. 9:05 prints "0905", so toString output can be read
      // back by parseRange.
      return String.format("%02d%02d", hour, minute)
    }

    fun toMillis(): Long {
      // Offset from midnight, e.g. 09:30 gives 32,400,000 + 1,800,000 = 34,200,000 ms.
      return TimeUnit.HOURS.toMillis(hour.toLong()) + TimeUnit.MINUTES.toMillis(minute.toLong())
    }

    override fun compareTo(other: HourMinute): Int {
      val a = this.toMillis()
      val b = other.toMillis()
      return if (a < b) -1 else if (a == b) 0 else 1
    }

    companion object {

      private const val serialVersionUID = 1L
    }
  }

  companion object {

    private const val serialVersionUID = 1L
  }
}
