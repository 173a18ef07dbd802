/*
 * Carries a compact post summary that Gson fills from JSON through the SerializedName keys, that
 * fromPost can fill from a full Post, and that writeToParcel and Creator move between Android
 * components. Its identity is the id alone, so two summaries with the same id act as one entry in
 * sets and maps. isNew compares creation times to flag recent posts.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.ads.Campaign
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date
import org.json.JSONObject

class PostMin(
        @JvmField
        @SerializedName("post_id")
        var id: String = "",
        @JvmField
        @SerializedName("created_at")
        var createdAt: Long = 0,
        @JvmField
        @SerializedName("rotation")
        var rotation: String = "",
        @JvmField
        @SerializedName("desc")
        var description: String = "",
        @JvmField
        @SerializedName("is_favorite")
        var isFavorite: Boolean = false,
        @JvmField
        @SerializedName("campaign")
        var campaign: Campaign = Campaign(),
        @JvmField
        @SerializedName("pool")
        var pool:String = "",
        @JvmField
        @SerializedName("display_resources")
        var displayResources: DisplayResources = DisplayResources(),
        @JvmField
        @SerializedName("interest_scores")
        var interest_scores : String = ""
) : Serializable, Parcelable {
    /**
     * Declared outside the constructor, so it is not written to the parcel and comes back false
     * after a parcel round trip.
     */
    var impressionInsightSent: Boolean = false
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PostMin> = Creator()
        private const val serialVersionUID = 1L

        @JvmStatic
        fun parse(jsonObject: JSONObject?) = Gson().fromJson(jsonObject.toString(), PostMin::class.java) ?: PostMin()

        @JvmStatic
        fun parse(post: Post?): PostMin {
            return PostMin().fromPost(post)
        }
    }

    override fun equals(other: Any?): Boolean {
        // super.equals is reference identity here, so this is true for the same object or the same
        // id, which matches hashCode.
        return super.equals(other) || (other is PostMin && other.id == id)
    }

    /**
     * Mutates and returns this. A null post leaves every field untouched, and rotation, favorite,
     * campaign, pool and scores always keep their current values.
     */
    fun fromPost(post: Post?): PostMin {
        if (post != null) {
            id = post.postId
            createdAt = post.createdAt
            description = post.description
            displayResources = post.displayResources
        }
        return this
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    fun isNew(min: PostMin?): Boolean {
        // Treats createdAt as epoch milliseconds. A post made 2 hours ago gives 7,200,000, below
        // the 86,400,000 limit, so it counts as new if min is null or if it is also later than
        // min.
        val time = Date().time - createdAt
        return time < 24 * 3600 * 1000 && if (min != null) createdAt > min.createdAt else true
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            writeLong(createdAt)
            writeString(rotation)
            writeString(description)
            writeInt(if (isFavorite) 1 else 0)
            // Nested objects are written inline, so Creator must read each one with its own
            // CREATOR at exactly this position.
            campaign.writeToParcel(parcel, 0)
            writeString(pool)
            displayResources.writeToParcel(parcel, 0)
            writeString(interest_scores)
        }
    }

    class Creator : Parcelable.Creator<PostMin> {
        override fun createFromParcel(parcel: Parcel): PostMin {
            return PostMin(
                    parcel.readString(), parcel.readLong(), parcel.readString(), parcel.readString(),
                    parcel.readInt()!= 0, Campaign.CREATOR.createFromParcel(parcel), parcel.readString(), DisplayResources.CREATOR.createFromParcel(parcel), parcel.readString())
        }

        override fun newArray(size: Int): Array<PostMin?> {
            return arrayOfNulls(size)
        }
    }
}
