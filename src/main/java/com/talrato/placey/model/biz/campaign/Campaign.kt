/*
 * Holds one campaign record and its nested schedule, budget, spend, place and area, read from and
 * written to org.json objects under short keys. Campaign.fromJSONObject fills its existing nested
 * objects in place. Schedule, budget and spend read from the sub-objects "sche", "bud" and "spn",
 * while area and place read keys on the top-level object itself. Money travels as whole cents and
 * is held as doubles divided by 100. Writing covers less than reading: spend and the place's name
 * and position are never emitted. Each class defines value equality, and clone makes a deep copy
 * through Java serialization.
 */
package com.talrato.placey.model.biz.campaign

import com.talrato.app.log.Logger
import com.talrato.app.util.json.JSONSerializer
import com.talrato.app.util.json.JSONDeserializer
import com.talrato.placey.model.poi.Place
import com.talrato.placey.ui.biz.campaign.CampaignDateTimeFormat
import com.google.android.gms.maps.model.LatLng
import com.google.common.base.MoreObjects
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONArray
import org.json.JSONObject

class Campaign(
        @JvmField var type: String = "",
        @JvmField var id: String = "",
        @JvmField var name: String = "",
        @JvmField var status: Int = -1,
        @JvmField var schedule: Schedule = Schedule(),
        @JvmField var budget: Budget = Budget(),
        @JvmField var spend: Spend = Spend(),
        @JvmField var place: Place = Place(),
        @JvmField var area: CampaignArea = CampaignArea()) :
        JSONSerializer, JSONDeserializer<Campaign>, Cloneable, Serializable {

    /**
     * An empty or unrecognised zone ID makes TimeZone.getTimeZone fall back to GMT rather than
     * fail.
     */
    fun getTimeZone(): TimeZone = TimeZone.getTimeZone(schedule.timeZone)

    /**
     * Mutates and returns this, and a null json leaves every field as it was. A present object
     * overwrites the scalars with the optString/optInt defaults for missing keys, so a fresh
     * Campaign's status goes from -1 to 0 when "status" is absent.
     */
    override fun fromJSONObject(json: JSONObject?): Campaign {
        json?.let {
            id = json.optString("id")
            status = json.optInt("status")
            type = json.optString("type")
            name = json.optString("name")

            with(schedule) {
                fromJSONObject(json.optJSONObject("sche"))
            }

            with(budget) {
                fromJSONObject(json.optJSONObject("bud"))
            }

            with(spend) {
                fromJSONObject(json.optJSONObject("spn"))
            }

            // Area reads "r", "y" and "x" from the top-level object, the same keys toJSONObject
            // writes, not from a nested one.
            with(area) {
                fromJSONObject(json)
            }

            with(place) {
                id = json.optString("plcId")
                name = json.optString("plcName")
                // A missing "gly" or "glx" gives an empty string, which parseDouble rejects; the
                // exception is swallowed and position keeps its previous value. Both parses run
                // before the assignment, so one bad coordinate leaves position untouched.
                try {
                    val lat = java.lang.Double.parseDouble(json.optString("gly"))
                    val lng = java.lang.Double.parseDouble(json.optString("glx"))
                    position = LatLng(lat, lng)
                } catch (e: Exception) {
                }
            }
        }

        return this
    }

    /**
     * Spend is left out of this text, though equals and hashCode both use it.
     */
    override fun toString(): String = MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("id", id)
            .add("name", name)
            .add("status", status)
            .add("schedule", schedule)
            .add("budget", budget)
            .add("place", place)
            .add("area", area)
            .toString()

    // deep copy through serialization
    public override fun clone(): Campaign {
        // Writing out the whole object graph and reading it back gives nested objects independent
        // of this one, so editing the copy's days list or budget does not touch the original.
        // Every nested field's class has to be Serializable, or writeObject throws.
        val buffer = java.io.ByteArrayOutputStream()
        ObjectOutputStream(buffer).use {
            it.writeObject(this)
            it.flush()
        }

        return ObjectInputStream(java.io.ByteArrayInputStream(buffer.toByteArray())).use { it.readObject() as Campaign }
    }

    override fun toJSONArray(): JSONArray = JSONArray().put(toJSONObject())

    /**
     * Coordinates go out as strings under "y" and "x" because CampaignArea reads them back with
     * parseDouble. A null from budget.toJSONObject is passed straight to put.
     */
    override fun toJSONObject(): JSONObject {
        return JSONObject().put("id", id)
                .put("status", status)
                .put("type", type)
                .put("name", name)
                .put("sche", schedule.toJSONObject())
                .put("bud", budget.toJSONObject())
                .put("y", area.latitude.toString())
                .put("x", area.longitude.toString())
                .put("r", area.radius)
                .put("plcId", place.id)
    }

    /**
     * Compares all nine fields, and hashCode below folds the same nine with the 31 multiplier, so
     * campaigns that are equal hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Campaign) return false

        return type == other.type &&
               id == other.id &&
               name == other.name &&
               status == other.status &&
               schedule == other.schedule &&
               budget == other.budget &&
               spend == other.spend &&
               place == other.place &&
               area == other.area
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + status
        result = 31 * result + schedule.hashCode()
        result = 31 * result + budget.hashCode()
        result = 31 * result + spend.hashCode()
        result = 31 * result + place.hashCode()
        result = 31 * result + area.hashCode()

        return result
    }

    companion object CampaignCompanion {
        /**
         * The fixed stream version that Java serialization checks, which clone depends on.
         */
        private val serialVersionUID = 1L

        /**
         * Starts from constructor defaults, so a null json yields a campaign with status -1 and
         * empty strings.
         */
        fun fromJson(json: JSONObject?): Campaign = Campaign().fromJSONObject(json)
    }

    // ---------------------------------------------------------------------------------------------

    class Schedule(
            @JvmField var timeZone: String = "",
            @JvmField var startDate: Long = 0L,
            @JvmField var endDate: Long  = 0L,
            @JvmField var days: MutableList<String> = mutableListOf(),
            @JvmField var time: ScheduleTime = ScheduleTime()) : JSONSerializer, JSONDeserializer<Schedule>, Serializable {

        // 取 endDay 的 23:59:59（加上 23 小時 59 分 59 秒）
        fun getActEndTimeStamp(): Long {
            // Resolves the zone and hands it to CampaignDateTimeFormat before logging. The
            // returned value is endDate plus a fixed 86,399,000 ms and does not depend on the
            // zone, so an endDate of 0 returns 86399000.
            val tzId = TimeZone.getTimeZone(timeZone)
            CampaignDateTimeFormat.applyTimeZone(tzId)
            return (endDate + 82800000L + 3540000L + 59000L).also {
                Logger.debug("[getActEndTimeStamp] endDate: ${Date(it)}")
            }
        }

        /**
         * Takes the same zone step as the end variant, but returns startDate unchanged.
         */
        fun getActStartTimeStamp(): Long {
            val tzId = TimeZone.getTimeZone(timeZone)
            CampaignDateTimeFormat.applyTimeZone(tzId)
            return startDate.also {
                Logger.debug("[getActStartTimeStamp] startDate: ${Date(it)}")
            }
        }

        override fun toJSONArray(): JSONArray = JSONArray().put(toJSONObject())

        /**
         * Days are joined with "#" and actTime is written with time.toString(), the forms that
         * fromJSONObject splits and hands to parseRange. Both dates use the shared
         * CampaignDateTimeFormat.dateFormat.
         */
        @Throws(JSONException::class)
        override fun toJSONObject(): JSONObject = JSONObject()
                .put("startDate", CampaignDateTimeFormat.dateFormat.format(startDate))
                .put("endDate", CampaignDateTimeFormat.dateFormat.format(endDate))
                .put("actDay", days.joinToString("#"))
                .put("actTime", time.toString())
                .put("tz", timeZone)

        override fun toString(): String = MoreObjects.toStringHelper(this)
                .add("timezone", timeZone)
                .add("start", startDate)
                .add("end", endDate)
                .add("days", days)
                .add("time", time)
                .toString()


        /**
         * Both dates go through CampaignDateTimeFormat.parseDate on the raw strings. The zone read
         * just before is stored but not passed to that parser here.
         */
        override fun fromJSONObject(json: JSONObject?): Schedule {
            json?.let {
                timeZone = json.optString("tz")
                startDate = CampaignDateTimeFormat.parseDate(json.optString("startDate"))
                endDate = CampaignDateTimeFormat.parseDate(json.optString("endDate"))
                // Appends to the current list rather than replacing it. "a#b" adds two entries,
                // while a missing "actDay" splits to a single empty string, so days gains one ""
                // entry.
                days.addAll(json.optString("actDay").split("#"))
                time.parseRange(json.optString("actTime"))
            }

            return this
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Schedule) return false

            return timeZone == other.timeZone &&
                    startDate == other.startDate &&
                    endDate == other.endDate &&
                    days == other.days &&
                    time == other.time
        }

        override fun hashCode(): Int {
            var result = timeZone.hashCode()
            // Folding the upper 32 bits onto the lower keeps both halves of the long in the hash,
            // the same result Long.hashCode gives.
            result = 31 * result + (startDate xor (startDate ushr 32)).toInt()
            result = 31 * result + (endDate xor (endDate ushr 32)).toInt()
            result = 31 * result + days.hashCode()
            result = 31 * result + time.hashCode()

            return result
        }

        companion object ScheduleCompanion {
            private val serialVersionUID = 1L
        }
    }

    // ---------------------------------------------------------------------------------------------

    class Budget(
            @JvmField var type: String = "d",
            @JvmField var currency: String = "",
            @JvmField var bid: Double = 0.0,
            @JvmField var total: Double = 0.0) : JSONSerializer, JSONDeserializer<Budget>, Serializable {

        override fun fromJSONObject(json: JSONObject?): Budget =
                this.apply {
                    json?.let {
                        // A missing "budType" becomes an empty string and replaces the "d"
                        // default.
                        type = json.optString("budType")
                        currency = json.optString("currency")
                        bid = json.optLong("bid") / 100.0   // 10000 -> HK$100.0, 100 -> $1.00
                        // Total uses the same cents-to-units division, and a missing key gives
                        // 0.0.
                        total = json.optLong("budget") / 100.0
                    }
                }

        override fun toString(): String = MoreObjects.toStringHelper(this)
                .add("type", type)
                .add("currency", currency)
                .add("bid", bid)
                .add("total", total)
                .toString()

        override fun toJSONArray(): JSONArray = JSONArray().put(toJSONObject())

        /**
         * Rounds rather than truncates: 1.15 * 100 is 114.99999999999999 in double arithmetic,
         * which Math.round brings back to 115. A JSONException is printed, and null is returned
         * instead of a partial object.
         */
        override fun toJSONObject(): JSONObject? =
                try {
                    JSONObject().put("currency", currency)
                            .put("bid", Math.round(bid * 100)) // 100.0 -> 10000
                            .put("budType", type)
                            .put("budget", Math.round(total * 100)) // 500.0 -> 50000
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Budget) return false

            // Doubles are compared with compareTo, so NaN equals NaN and 0.0 differs from -0.0, in
            // line with the doubleToLongBits hashing below.
            return type == other.type &&
                    currency == other.currency &&
                    bid.compareTo(other.bid) == 0 &&
                    total.compareTo(other.total) == 0
        }

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + currency.hashCode()

            var temp = java.lang.Double.doubleToLongBits(bid)
            result = 31 * result + (temp xor (temp ushr 32)).toInt()
            temp = java.lang.Double.doubleToLongBits(total)
            result = 31 * result + (temp xor (temp ushr 32)).toInt()

            return result
        }

        companion object BudgetCompanion {
            private val serialVersionUID = 1L
        }
    }

    // ---------------------------------------------------------------------------------------------

    class Spend : JSONDeserializer<Spend>, Serializable {
        @JvmField var average: Double = 0.toDouble()
        @JvmField var total: Double = 0.toDouble()

        constructor(average: Double = 0.0, total: Double = 0.0) {
            this.average = average
            this.total = total
        }

        /**
         * Spend is only read, never written. Values arrive in cents under "avg" and "total" and
         * are divided by 100, so 250 becomes 2.5. A null json keeps the current values.
         */
        override fun fromJSONObject(json: JSONObject?): Spend =
                this.apply {
                    json?.let {
                        average = json.optLong("avg") / 100.0
                        total = json.optLong("total") / 100.0
                    }
                }

        override fun toString(): String = MoreObjects.toStringHelper(this)
                .add("average", average)
                .add("total", total)
                .toString()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Spend) return false

            return average.compareTo(other.average) == 0 &&
                    total.compareTo(other.total) == 0
        }

        override fun hashCode(): Int {
            var temp = java.lang.Double.doubleToLongBits(average)
            var result = (temp xor (temp ushr 32)).toInt()
            temp = java.lang.Double.doubleToLongBits(total)
            result = 31 * result + (temp xor (temp ushr 32)).toInt()

            return result
        }

        companion object SpendCompanion {
            private val serialVersionUID = 1L
        }
    }
}
