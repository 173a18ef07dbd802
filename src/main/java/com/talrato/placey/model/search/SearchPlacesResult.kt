/*
 * Wraps one list of hashtag entries from a search response under the "hashtag_list" key. Gson
 * handles parse and toString, and toJSONObject turns the Gson output into an org.json object, so
 * both JSON forms share the same key. In a parcel the list is stored as its size, then each
 * HashtagInfo in turn, and CREATOR must read it back the same way.
 */
package com.talrato.placey.model.search

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.HashtagInfo
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

data class SearchPlacesResult(@SerializedName("hashtag_list") var hashtagList: List<HashtagInfo> = emptyList()) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchPlacesResult> = object : Parcelable.Creator<SearchPlacesResult> {
            override fun createFromParcel(parcel: Parcel): SearchPlacesResult {
                // A count of 0 gives an empty range, so an empty list round-trips without reading
                // any HashtagInfo.
                val hashtagList = (0 until parcel.readInt()).map { HashtagInfo.CREATOR.createFromParcel(parcel) }
                return SearchPlacesResult(hashtagList)
            }

            override fun newArray(size: Int): Array<SearchPlacesResult?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        private val TAG  = SearchPlacesResult::class.java.simpleName

        @JvmStatic
        fun parse(obj: JSONObject?): SearchPlacesResult {
            // A null obj becomes the text "null", which Gson reads as null, so the elvis returns
            // an empty result.
            return Gson().fromJson("$obj", SearchPlacesResult::class.java) ?: SearchPlacesResult()
        }

        @JvmStatic
        fun parse(str: String): SearchPlacesResult {
            return Gson().fromJson(str, SearchPlacesResult::class.java)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(hashtagList.size)
        hashtagList.forEach {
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
