package com.talrato.placey.model.feed

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.User
import com.google.common.base.MoreObjects
import com.google.common.base.Objects
import java.io.Serializable
import org.json.JSONObject

/**
 * Reply class
 *
 * @property originator the author of the reply
 * @property comment the content of the reply
 * @property createdAt the timestamp of reply
 * @property translation the translation of the reply
 * @property like the like status of the reply
 * @property subReplayInfo the info of the sub reply
 */
class Reply(var originator: User = User(),
            var comment: String = "",
            var createdAt: Long = 0,
            var translation: String = "",
            var like: Like = Like(),
            var subReplayInfo: SubReplyInfo = SubReplyInfo()) : Serializable, Parcelable {

    /**
     * Get displayed comment by the show translation status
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
     * Two replies are equal when they have the same originator and createdAt. Comment,
     * translation, like and sub reply info are ignored, so a liked or translated copy still
     * matches. hashCode uses the same pair.
     */
    override fun equals(other: Any?): Boolean = super.equals(other) || (other is Reply &&
            other.originator == originator && other.createdAt == createdAt)

    override fun hashCode(): Int {
        return Objects.hashCode(originator, createdAt)
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("originator", originator)
                .add("comment", comment)
                .add("create_at", createdAt)
                .add("translation", translation)
                .add("like", like)
                .add("subReplayInfo", subReplayInfo)
                .toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match ReplyCreator's read order: originator, comment, createdAt,
     * translation, like, subReplayInfo. isShowTranslation is not written, so an unparcelled reply
     * shows the original comment.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(originator, flags)
        parcel.writeString(comment)
        parcel.writeLong(createdAt)
        parcel.writeString(translation)
        // Like and SubReplyInfo are written inline with no class name, and the creator reads them
        // through their own CREATORs, so these field types must stay exact.
        like.writeToParcel(parcel, 0)
        subReplayInfo.writeToParcel(parcel, 0)
    }

    class ReplyCreator : Parcelable.Creator<Reply> {
        override fun createFromParcel(parcel: Parcel): Reply {
            return Reply(parcel.readParcelable<User>(Reply::class.java.getClassLoader()),
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readString(),
                    Like.CREATOR.createFromParcel(parcel),
                    SubReplyInfo.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Reply?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        /**
         * The serial version UID.
         */
        private const val serialVersionUID = 1L

        /**
         * CREATOR
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Reply> = ReplyCreator()

        /**
         * Parse a reply from the given JSON object.
         */
        fun parse(json: JSONObject?): Reply {
            // A null json gives a default reply with an empty comment and createdAt 0.
            val reply = Reply()
            if (json != null) {
                reply.originator.fromJsonObject(json.optJSONObject("us"))
                reply.comment = json.optString("m")
                // The comment is assigned on the line above, so a missing "tm" falls back to it
                // and displayComment never shows an empty translation.
                reply.translation = json.optString("tm", reply.comment)
                reply.createdAt = json.optLong("cAt")
                reply.like.updateFromJson(json.optJSONObject("like"))

                reply.subReplayInfo.fillFromJson(json.optJSONObject("sub_reply"))
            }
            return reply
        }
    }
}
