/*
 * Holds one reply to a post. Gson fills the constructor fields from JSON, and writeToParcel and
 * Creator carry the same fields across Android components in one fixed order. displayText chooses
 * between the original text and the translation. The fields declared in the class body track
 * display and posting state on the device only.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.user.User
import com.google.common.base.Objects
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

data class Reply(
        @JvmField
        @SerializedName("user")
        var originator: User = User(),
        @JvmField
        @SerializedName("text")
        var comment: String = "",
        @JvmField
        @SerializedName("created_at")
        var createdAt: Long = 0,
        @JvmField
        @SerializedName("translated_text")
        var translation: String = "",
        @JvmField
        @SerializedName("like")
        var like: Like = Like(),
        @JvmField
        @SerializedName("sub_reply")
        var subReplayInfo: SubReplyInfo = SubReplyInfo(),
        @JvmField
        @SerializedName("server_key_message")
        var serverKeyMessage: String = ""
) : Serializable, Parcelable {

    companion object {
        const val COMMENT_STATUS_NONE = 0
        const val COMMENT_STATUS_POSTING = 1
        const val COMMENT_STATUS_FAIL = 2
        @JvmField
        val CREATOR: Parcelable.Creator<Reply> = Creator()
        private const val serialVersionUID = 1L

        @JvmStatic
        fun parse(jsonObject: JSONObject?): Reply {
            return Gson().fromJson(jsonObject.toString(), Reply::class.java) ?: Reply()
        }
    }

    @JvmField
    var isShowTranslation: Boolean = false
    @JvmField
    var localCreatedAt: Long = -1L
    /**
     * Meant to hold one of the COMMENT_STATUS constants. Like the other body fields, it is left
     * out of the parcel and out of equality.
     */
    @JvmField
    var commentStatus: Int = 0

    val displayText: String get()  = if ( isShowTranslation ) translation else comment

    override fun equals(other: Any?): Boolean {
        // Another reply with the same author and creation time counts as equal, whatever its text,
        // translation or like state. hashCode uses the same two fields so hashed collections stay
        // consistent.
        return if ( !super.equals(other) ) other is Reply && other.originator == originator && other.createdAt == createdAt else true
    }

    override fun hashCode(): Int {
        return Objects.hashCode(originator, createdAt)
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // The author is written as a nested Parcelable together with its class name, while
            // Like and SubReplyInfo are written inline. Creator must read them back in exactly
            // this order.
            writeParcelable(originator, flags)
            writeString(comment)
            writeLong(createdAt)
            writeString(translation)
            like.writeToParcel(parcel, 0)
            subReplayInfo.writeToParcel(parcel, 0)
            writeString(serverKeyMessage)
        }
    }

    class Creator : Parcelable.Creator<Reply> {
        override fun createFromParcel(parcel: Parcel): Reply {
            return Reply(
                    parcel.readParcelable(Reply::class.java.classLoader)!!, parcel.readString(), parcel.readLong(),
                    parcel.readString(), Like.CREATOR.createFromParcel(parcel), SubReplyInfo.CREATOR.createFromParcel(parcel), parcel.readString())
        }

        override fun newArray(size: Int): Array<Reply?> {
            return arrayOfNulls(size)
        }
    }
}
