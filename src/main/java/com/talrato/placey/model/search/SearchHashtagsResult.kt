/*
 * Wraps a single list of geo entries from a search response, keyed "geo_list" for Gson. parse and
 * toString go through Gson, and toJSONObject reparses the Gson text with org.json, throwing
 * JSONException if that fails. The parcel form is the list size followed by each entry, and
 * CREATOR reads them back in that order.
 */
package com.talrato.placey.model.search

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.poi.GeoInfo
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

data class SearchHashtagsResult(
        @SerializedName("geo_list") var geoList: List<GeoInfo> = emptyList()
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchHashtagsResult> = object : Parcelable.Creator<SearchHashtagsResult> {
            override fun createFromParcel(parcel: Parcel): SearchHashtagsResult {
                // With two entries written, readInt returns 2 and the map runs GeoInfo's creator
                // twice, consuming exactly what writeToParcel wrote.
                val geoList = (0 until parcel.readInt()).map { GeoInfo.CREATOR.createFromParcel(parcel) }
                return SearchHashtagsResult(geoList)
            }

            override fun newArray(size: Int): Array<SearchHashtagsResult?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        private val TAG  = SearchHashtagsResult::class.java.simpleName

        @JvmStatic
        fun parse(obj: JSONObject?): SearchHashtagsResult {
            // A null obj is turned into the text "null", which Gson reads as null, so an empty
            // result is returned instead.
            return Gson().fromJson("$obj", SearchHashtagsResult::class.java) ?: SearchHashtagsResult()
        }

        @JvmStatic
        fun parse(str: String): SearchHashtagsResult {
            return Gson().fromJson(str, SearchHashtagsResult::class.java)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(geoList.size)
        geoList.forEach {
            it.writeToParcel(dest, 0)
        }
    }

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        return JSONObject(toString())
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
