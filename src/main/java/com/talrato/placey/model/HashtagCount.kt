/*
 * Holds three integer counters that Gson fills from the JSON keys following_count, view_count and
 * post_count, and that pass between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order. HashtagInfo relies on that
 * order when it nests a count in its own parcel.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class HashtagCount(
    @SerializedName("following_count")
    @JvmField var followingCount: Int = 0,
    @SerializedName("view_count")
    @JvmField var viewCount: Int = 0,
    @SerializedName("post_count")
    @JvmField var postCount: Int = 0
) : Parcelable {

    /**
     * Prints JSON with the serialized key names, e.g.
     * {"following_count":2,"view_count":7,"post_count":1}, instead of the data class default.
     */
    override fun toString(): String = Gson().toJson(this)

    companion object {
        private const val serialVersionUID = 1L
        @JvmField val CREATOR: Parcelable.Creator<HashtagCount> = object : Parcelable.Creator<HashtagCount> {
            override fun newArray(size: Int): Array<HashtagCount?> = arrayOfNulls(size)
            override fun createFromParcel(parcel: Parcel): HashtagCount = HashtagCount(parcel)
        }

        // A null json becomes the string "null", which Gson parses to null, so an empty count is
        // returned then.
        @JvmStatic
        fun parse(json: JSONObject?): HashtagCount = Gson().fromJson(json.toString(), HashtagCount::class.java) ?: HashtagCount()
    }

    /**
     * Reads the fields in the order writeToParcel writes them. All three are ints, so a mismatch
     * would silently swap counts rather than fail.
     */
    private constructor(parcel: Parcel) : this(
        followingCount = parcel.readInt(),
        viewCount = parcel.readInt(),
        postCount = parcel.readInt()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(followingCount)
            writeInt(viewCount)
            writeInt(postCount)
        }
    }
}
