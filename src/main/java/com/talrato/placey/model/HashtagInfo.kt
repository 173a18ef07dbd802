/*
 * Describes a hashtag by its text, follow state, counts, one Post and a timestamp, and moves it
 * between JSON, JSONObject and Parcel forms. Gson does the JSON work using the @SerializedName
 * keys, and toJSONObject reparses the Gson output. For parcels, writeToParcel and the private
 * constructor must keep the same field order. The nested HashtagCount and Post are written inline
 * with flags 0 and read back through their CREATORs, so neither may be missing.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.post.Post
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class HashtagInfo(
    @SerializedName("text")
    @JvmField var text: String = "",
    @SerializedName("is_following")
    @JvmField var isFollowing: Boolean = false,
    @SerializedName("count")
    @JvmField var hashtagCount: HashtagCount = HashtagCount(),
    @SerializedName("post")
    @JvmField var post: Post = Post(),
    @SerializedName("timestamp")
    @JvmField var timestamp: Long = 0,
) : Parcelable {

    /**
     * Prefixes a '#', so text "travel" gives "#travel".
     */
    fun getHashText() = "#$text"

    override fun toString(): String = Gson().toJson(this)
    fun toJSONObject() = JSONObject(toString())

    companion object {
        private val TAG = HashtagInfo::class.java.simpleName
        @JvmField val CREATOR: Parcelable.Creator<HashtagInfo> = object : Parcelable.Creator<HashtagInfo> {
            override fun newArray(size: Int): Array<HashtagInfo?> = arrayOfNulls(size)
            override fun createFromParcel(parcel: Parcel): HashtagInfo = HashtagInfo(parcel)
        }

        @JvmStatic
        fun parse(json: JSONObject?): HashtagInfo = Gson().fromJson(json.toString(), HashtagInfo::class.java) ?: HashtagInfo()
    }

    /**
     * The boolean comes back true for any nonzero int, and readString()!! throws if the text in
     * the parcel was null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt() != 0,
        HashtagCount.CREATOR.createFromParcel(parcel),
        Post.CREATOR.createFromParcel(parcel),
        parcel.readLong()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(text)
            writeInt(if (isFollowing) 1 else 0)
            hashtagCount.writeToParcel(dest, 0)
            post.writeToParcel(dest, 0)
            writeLong(timestamp)
        }
    }
}
