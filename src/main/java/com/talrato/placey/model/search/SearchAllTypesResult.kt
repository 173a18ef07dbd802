/*
 * Holds one all-types search response: hashtags, plain tag strings, users and geo entries, each
 * list keyed by its SerializedName for Gson. JSON goes through Gson in parse and toString, and
 * toJSONObject reparses that Gson text with org.json. In a parcel, each object list is stored as a
 * count followed by that many items. The lists are written in the fixed order hashtags, tags,
 * users, geo, and CREATOR must read them back in that same sequence.
 */
package com.talrato.placey.model.search

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.story.StreamlineUserStory
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

data class SearchAllTypesResult(
    @SerializedName("hashtag_list") var hashtagList: List<HashtagInfo> = emptyList(),
    @SerializedName("tag_list") var tagList: List<String> = emptyList(),
    @SerializedName("user_list") var userList: List<StreamlineUserStory> = emptyList(),
    @SerializedName("geo_list") var geoList: List<GeoInfo> = emptyList()
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchAllTypesResult> = object : Parcelable.Creator<SearchAllTypesResult> {
            override fun createFromParcel(parcel: Parcel): SearchAllTypesResult {
                // Each readInt returns the count that writeToParcel stored just before its list,
                // so the range runs that many item reads; a count of 0 yields an empty list.
                val hashtagList = (0 until parcel.readInt()).map { HashtagInfo.CREATOR.createFromParcel(parcel) }
                val tagList = parcel.createStringArrayList()
                val userList = (0 until parcel.readInt()).map { StreamlineUserStory.CREATOR.createFromParcel(parcel) }
                val geoList = (0 until parcel.readInt()).map { GeoInfo.CREATOR.createFromParcel(parcel) }
                return SearchAllTypesResult(hashtagList, tagList, userList, geoList)
            }

            override fun newArray(size: Int): Array<SearchAllTypesResult?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        private val TAG  = SearchAllTypesResult::class.java.simpleName

        @JvmStatic
        fun parse(obj: JSONObject?): SearchAllTypesResult {
            // A null obj becomes the text "null", which Gson reads as null, so the elvis falls
            // back to an all-empty result.
            return Gson().fromJson("$obj", SearchAllTypesResult::class.java) ?: SearchAllTypesResult()
        }

        @JvmStatic
        fun parse(str: String): SearchAllTypesResult {
            return Gson().fromJson(str, SearchAllTypesResult::class.java)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(hashtagList.size)
        hashtagList.forEach {
            it.writeToParcel(dest, 0)
        }
        // Tags use the Parcel string list format, which carries its own length, so no separate
        // count is written and CREATOR reads them with createStringArrayList.
        dest.writeStringList(tagList)
        dest.writeInt(userList.size)
        userList.forEach {
            it.writeToParcel(dest, 0)
        }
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
