/*
 * Reads post insight figures from a JSON object into mutable fields and turns its period list into
 * two display strings. fillFromJSON copies each count, then hands a non-empty period array to
 * handlePeriod, which sorts entries into current and past against the clock, merges them, and
 * formats them through covertTimeStampToDate. The companion parse builds a fresh instance and
 * fills it, while fillFromJSON can also refill an existing one in place and returns it for
 * chaining.
 */
package com.talrato.placey.model.insight

import com.talrato.placey.util.TimeFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class InsightsPostStruct(
    @JvmField var cmpFollowerCount: Int = 0,
    @JvmField var cmpImpressionCount: Int = 0,
    @JvmField var cmpProfilePromotionCount: Int = 0,
    @JvmField var cmpProfileVisitCount: Int = 0,
    @JvmField var cmpPromotionImpression: Int = 0,
    @JvmField var cmpReachCount: Int = 0,
    @JvmField var cmpReachPromotionCount: Int = 0,
    @JvmField var cmpUnFollowingCount: Int = 0,
    @JvmField var profileVisitCount: Int = 0,
    @JvmField var reachCount: Int = 0,
    @JvmField var shareCount: Int = 0,
    @JvmField var currentPeriod: String = "",
    @JvmField var pastPeriod: String = ""
) {

    @Throws(JSONException::class)
    fun fromJSONObject(json: JSONObject?): Any {
        return fillFromJSON(json)
    }

    @Throws(JSONException::class)
    fun fillFromJSON(jObj: JSONObject?): InsightsPostStruct {
        // A null object leaves every field as it was. Each count is read from info.<key>.count:
        // info and every named child must be present, while a missing count reads as 0.
        if (jObj != null) {
            cmpFollowerCount = jObj.optJSONObject("info").optJSONObject("cmp_follower").optInt("count")
            cmpImpressionCount = jObj.optJSONObject("info").optJSONObject("cmp_impression").optInt("count")
            cmpProfilePromotionCount =
                jObj.optJSONObject("info").optJSONObject("cmp_profile_promotion").optInt("count")
            cmpProfileVisitCount = jObj.optJSONObject("info").optJSONObject("cmp_profile_visit").optInt("count")
            cmpPromotionImpression =
                jObj.optJSONObject("info").optJSONObject("cmp_promotion_impression").optInt("count")
            cmpReachCount = jObj.optJSONObject("info").optJSONObject("cmp_reach").optInt("count")
            cmpReachPromotionCount = jObj.optJSONObject("info").optJSONObject("cmp_reach_promotion").optInt("count")
            cmpUnFollowingCount = jObj.optJSONObject("info").optJSONObject("cmp_unfollowing").optInt("count")
            profileVisitCount = jObj.optJSONObject("info").optJSONObject("profile_visit").optInt("count")
            reachCount = jObj.optJSONObject("info").optJSONObject("reach").optInt("count")
            shareCount = jObj.optJSONObject("info").optJSONObject("share").optInt("count")

            // A missing or empty period list leaves currentPeriod and pastPeriod unchanged.
            val array = jObj.optJSONArray("period")
            if (array != null && array.length() > 0)
                handlePeriod(array)
        }
        return this
    }

    /**
     * Splits the entries by the time read once at the start. An entry is current if it spans that
     * time or starts later; otherwise it joins the current set only if its end falls inside a
     * current entry already seen, and is past if it ended before now. Order counts: with now 100,
     * A [90,110] then B [50,95] puts both in current, but B before A puts B in past. A missing
     * start or end reads as 0.
     */
    @Throws(JSONException::class)
    private fun handlePeriod(array: JSONArray) {
        val timeStamp: Long = TimeFormatter.now()
        var currentArray = ArrayList<JSONObject>()
        var pastArray = ArrayList<JSONObject>()
        for (i in 0 until array.length()) {
            // Every element must be a JSON object; any other value makes the cast fail.
            val obj: JSONObject = array.get(i) as JSONObject
            val start: Long = obj.optLong("start")
            val end: Long = obj.optLong("end")
            if (start <= timeStamp && end >= timeStamp || start >= timeStamp) {
                currentArray.add(obj)
            }

            var isNothingAdd = currentArray.isEmpty()
            if (isNothingAdd) {
                if (timeStamp > end) {
                    pastArray.add(obj)
                }
            } else {
                val checkResult = checkPeriodCanCombineWithCurrentPeriod(currentArray, end)
                // The indexOf check stops an entry that was just added above from being added
                // twice.
                if (checkResult && currentArray.indexOf(obj) < 0) {
                    currentArray.add(obj)
                } else if (timeStamp > end) {
                    pastArray.add(obj)
                }
            }

        }
        // The current range runs from the smallest start to the largest end; with A and B above
        // that is 50 to 110. It is shown only when it contains now, so a set made only of future
        // entries leaves currentPeriod empty.
        if (currentArray.size > 0) {
            var maxStart = currentArray[0].optLong("start")
            var maxEnd = currentArray[0].optLong("end")
            if (currentArray.size > 1) {
                for (i in 1 until currentArray.size) {
                    val start = currentArray[i].optLong("start")
                    val end = currentArray[i].optLong("end")
                    if (start < maxStart) {
                        maxStart = start
                    }
                    if (end > maxEnd) {
                        maxEnd = end
                    }
                }
            }
            currentPeriod = ""
            if (maxStart <= timeStamp && maxEnd >= timeStamp) {
                currentPeriod =
                    covertTimeStampToDate(maxStart) + " - " + covertTimeStampToDate(maxEnd)
            }
        }
        if (pastArray.size > 0) {
            when (pastArray.size) {
                1 -> {
                    pastPeriod = covertTimeStampToDate(pastArray[0].optLong("start")) + " - " + covertTimeStampToDate(
                        pastArray[0].optLong("end")
                    )
                }
                else -> {
                    // Each pass takes entry i and folds later entries into it: one inside it is
                    // dropped, one reaching past its end stretches the end, one reaching before
                    // its start stretches the start. The puts change the period objects
                    // themselves. An entry that encloses i on both sides matches no case and is
                    // kept.
                    val resultArray = ArrayList<JSONObject>()
                    for (i in pastArray.indices) {
                        // entries may have been removed while merging
                        if (i >= pastArray.size) {
                            break
                        }
                        var currStart = pastArray[i].optLong("start")
                        var currEnd = pastArray[i].optLong("end")
                        var j = i + 1
                        while (j < pastArray.size) {
                            // Removals shrink the list, so the bound is checked again here.
                            if (j >= pastArray.size) {
                                break
                            }
                            val nextStart = pastArray[j].optLong("start")
                            val nextEnd = pastArray[j].optLong("end")
                            if (currStart <= nextStart && currEnd >= nextStart && currStart <= nextEnd && currEnd >= nextEnd) { // eat
                                pastArray.remove(pastArray[j])
                            } else if (currStart <= nextStart && currEnd >= nextStart && nextEnd > currEnd) { //overlap
                                currEnd = nextEnd
                                pastArray[i].put("end", nextEnd)
                                pastArray.remove(pastArray[j])
                            } else if (currStart <= nextEnd && currEnd >= nextEnd && nextStart < currStart) { // change start
                                currStart = nextStart
                                pastArray[i].put("start", nextStart)
                                pastArray.remove(pastArray[j])
                            } else {
                                j++
                            }
                        }
                        // An entry whose end lies exactly 86,400,000 ms (one day) before the start
                        // of the last result is joined to it by moving that result's start back; a
                        // last result [day 10, day 20] and entry [day 5, day 9] become [day 5, day
                        // 20]. Otherwise it becomes a new result.
                        if (resultArray.isEmpty()) {
                            resultArray.add(pastArray[i])
                        } else {
                            val duration = resultArray[resultArray.size - 1].optLong("start")
                                .toInt() - pastArray[i].optLong("end").toInt()

                            if (duration == 86400000) {
                                resultArray[resultArray.size - 1].put(
                                    "start", pastArray[i].optLong("start")
                                )
                            } else {
                                resultArray.add(pastArray[i])
                            }
                        }
                    }

                    // Each result becomes one start - end line, joined with newlines onto whatever
                    // pastPeriod already holds.
                    for (i in resultArray.indices) {
                        val date1 =
                            covertTimeStampToDate(resultArray[i].optLong("start"))
                        val date2 = covertTimeStampToDate(resultArray[i].optLong("end"))
                        pastPeriod = when (pastPeriod.length) {
                            0 -> {
                                "$date1 - $date2"
                            }
                            else -> {
                                "$pastPeriod\n$date1 - $date2"
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Formats epoch milliseconds as yyyy/MM/dd in the device's default locale and time zone; a new
     * formatter per call means no SimpleDateFormat instance is shared between calls.
     */
    private fun covertTimeStampToDate(timeStamp: Long): String {
        val simpleDate = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        simpleDate.timeZone = TimeZone.getDefault()
        return simpleDate.format(Date(timeStamp))
    }

    /**
     * True when timeStamp lies within any entry's start and end, both ends included; an empty list
     * gives false.
     */
    private fun checkPeriodCanCombineWithCurrentPeriod(list: List<JSONObject>, timeStamp: Long): Boolean {
        for (i in 0 until list.size) {
            val start = list[i].optLong("start")
            val end = list[i].optLong("end")
            if (start <= timeStamp && end >= timeStamp) {
                return true
            }
        }
        return false
    }

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun parse(json: JSONObject?): InsightsPostStruct {
            return InsightsPostStruct().fillFromJSON(json)
        }
    }
}
