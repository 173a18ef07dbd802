/*
 * Holds the three user-story lists returned by a user search, which Gson maps to snake_case JSON
 * keys. It crosses Android parcels as a single JSON string: writeToParcel writes toString, which
 * is the object serialised by Gson, and CREATOR reads that string back through parse. Both parse
 * overloads fall back to an empty result when Gson yields null.
 */
package com.talrato.placey.model.search

import android.os.Parcelable
import com.talrato.placey.model.story.StreamlineUserStory
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * Parcelled as its JSON (toString), read back with parse.
 */
data class SearchUsersResult(
        @SerializedName("user_list") var userList: List<StreamlineUserStory> = emptyList(),
        @SerializedName("following_user_list") var followingUserList: List<StreamlineUserStory> = emptyList(),
        @SerializedName("unfollowing_user_list") var unfollowingUserList: List<StreamlineUserStory> = emptyList()
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        // The whole object goes into the parcel as one string, so createFromParcel must read
        // exactly one string back.
        dest.writeString(toString())
    }

    companion object {
        private val TAG: String = SearchUsersResult::class.java.simpleName

        @JvmField
        val CREATOR: Parcelable.Creator<SearchUsersResult> = object : Parcelable.Creator<SearchUsersResult> {
            override fun createFromParcel(source: android.os.Parcel): SearchUsersResult = parse(source.readString())
            override fun newArray(size: Int): Array<SearchUsersResult?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun parse(source: JSONObject?): SearchUsersResult {
            // A null source becomes the text "null", which Gson reads as null, so the fallback
            // returns an empty result.
            return Gson().fromJson(source.toString(), SearchUsersResult::class.java) ?: SearchUsersResult()
        }

        @JvmStatic
        fun parse(source: String?): SearchUsersResult {
            return Gson().fromJson(source, SearchUsersResult::class.java) ?: SearchUsersResult()
        }

    }

    fun toJSONObject(): JSONObject {
        return JSONObject(toString())
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
