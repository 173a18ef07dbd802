/*
 * Models one nested reply (author, text, optional translation, creation time and like state),
 * filled in place from a JSON object and carried between components as a Parcel. fillFromJson does
 * the JSON reading, and parse only wraps it around a fresh default instance. writeToParcel and
 * SubReplyCreator must agree on field order, because the Parcel holds no field names.
 * isShowTranslation only chooses which text displayComment returns, and it is left out of
 * equality, hashing, toString and parceling.
 */
package com.talrato.placey.model.feed

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.User
import com.google.common.base.MoreObjects
import java.io.Serializable
import org.json.JSONObject

/**
 * The SubReply
 *
 * @property originator the author of the reply
 * @property comment the content of the reply
 * @property createdAt the timestamp of reply
 * @property translation the translation of the reply
 * @property like the like status of the reply
 */
class SubReply(var originator: User = User(),
               var comment: String = "",
               var createdAt: Long = 0,
               var translation: String = "",
               var like: Like = Like()) : Serializable, Parcelable {

    /**
     * Get displayed comment by the translation status
     *
     * @return the displayed comment
     */
    val displayComment: String
        get() = if (isShowTranslation) translation else comment

    /**
     * To know if user click show translation
     */
    var isShowTranslation: Boolean = false

    /**
     * All five constructor fields take part in equality, and isShowTranslation is ignored, so two
     * copies that differ only in the shown language are equal.
     */
    override fun equals(other: Any?): Boolean =
            this === other || (other is SubReply &&
                    originator == other.originator &&
                    comment == other.comment && createdAt == other.createdAt &&
                    translation == other.translation && like == other.like)

    override fun hashCode(): Int {
        var result = originator?.hashCode() ?: 0
        result = 31 * result + (comment?.hashCode() ?: 0)
        // Folds the 64-bit createdAt into an Int by XOR-ing its high and low 32 bits before
        // truncating.
        result = 31 * result + (createdAt xor createdAt.ushr(32)).toInt()
        result = 31 * result + (translation?.hashCode() ?: 0)
        result = 31 * result + (like?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("originator", originator)
                .add("comment", comment)
                .add("create_at", createdAt)
                .add("translation", translation)
                .add("like", like)
                .toString()
    }

    /**
     * Writes originator, comment, createdAt and translation, then like's own fields inline;
     * createFromParcel reads them back in exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(originator, flags)
        parcel.writeString(comment)
        parcel.writeLong(createdAt)
        parcel.writeString(translation)
        // No presence marker is written before like, so the reader must always call Like.CREATOR
        // right after translation.
        like.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class SubReplyCreator : Parcelable.Creator<SubReply> {
        override fun createFromParcel(parcel: Parcel): SubReply {
            return SubReply(parcel.readParcelable<User>(SubReply::class.java.getClassLoader()),
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readString(),
                    Like.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<SubReply?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Updates this instance and returns it so calls can chain; a null json leaves every field as
     * it was.
     */
    fun fillFromJson(json: JSONObject?): SubReply {
        if (json != null) {
            originator.fromJsonObject(json.optJSONObject("us"))
            comment = json.optString("m")
            // comment must be assigned first, because a missing "tm" falls back to it: {"m":"hi"}
            // gives translation "hi".
            translation = json.optString("tm", comment)
            createdAt = json.optLong("cAt")
            like.updateFromJson(json.optJSONObject("like"))
        }
        return this
    }

    companion object {

        /**
         * CREATOR
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SubReply> = SubReplyCreator()

        /**
         * Parse a sub reply from the given JSON object.
         */
        fun parse(json: JSONObject?): SubReply {
            return SubReply().fillFromJson(json)
        }
    }
}
