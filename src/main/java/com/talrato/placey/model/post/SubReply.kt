/*
 * Holds one sub-reply to a comment, with its author, text, creation time, translated text and like
 * data, and moves it through JSON via Gson and through Android parcels. Only the five constructor
 * fields travel in a parcel, so the local display fields come back at their defaults after
 * unparceling.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.user.User
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

data class SubReply(
    @SerializedName("user") @JvmField var originator: User = User(),
    @SerializedName("text") @JvmField var comment: String = "",
    @SerializedName("created_at") @JvmField var createdAt: Long = 0,
    @SerializedName("translated_text") @JvmField var translation: String = "",
    @SerializedName("like") @JvmField var like: Like = Like()
) : Serializable, Parcelable {

    // local usage
    @JvmField
    var isShowTranslation = false
    @JvmField
    var commentStatus = 0
    @JvmField
    var localCreatedAt = -1L

    /**
     * Returns the translated text only while isShowTranslation is set; otherwise it returns the
     * original comment text.
     */
    val displayText
        get() = if (isShowTranslation) translation else comment

    override fun toString(): String = Gson().toJson(this)

    /**
     * The write order must match Creator.createFromParcel. The like is written inline rather than
     * with writeParcelable, so it is read back directly with Like.CREATOR.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(originator, flags)
        parcel.writeString(comment)
        parcel.writeLong(createdAt)
        parcel.writeString(translation)
        like.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SubReply> {
        override fun createFromParcel(parcel: Parcel): SubReply {
            return SubReply(
                parcel.readParcelable(SubReply::class.java.classLoader),
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!,
                Like.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<SubReply?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * A null json becomes the string "null", which Gson turns into null, so the elvis fallback
         * returns an all-default SubReply.
         */
        @JvmStatic
        fun parse(json: JSONObject?): SubReply = Gson().fromJson(json.toString(), SubReply::class.java) ?: SubReply()
        @JvmField
        val CREATOR: Parcelable.Creator<SubReply> = Creator()
    }
}
