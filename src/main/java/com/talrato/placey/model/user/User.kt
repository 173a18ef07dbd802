/*
 * Models a user account as the server sends it: Gson fills the fields through their SerializedName
 * keys, and the companion parse methods build a User from a JSON object, a three-element array or
 * a raw string. Boolean views such as isFollowing and isPrivate read and write the integer fields
 * underneath, so both forms stay in step. Identity rests on the id alone, in both equals and
 * hashCode. Only the ten constructor fields cross a Parcel, in one fixed order, so the body fields
 * come back at their defaults after unparcelling.
 */
package com.talrato.placey.model.user

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.placey.base.FileSystem
import com.talrato.placey.util.UserUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.Serializable

/**
 * User info.
 */
open class User(
        @SerializedName("user_id")
        @JvmField var id: String = "",
        @SerializedName("uid")
        @JvmField var uid: String = "",
        @SerializedName("name")
        @JvmField var name: String = "",
        @SerializedName("level")
        @JvmField var level: Int = 0,
        @SerializedName("email_verified")
        @JvmField var emailVerified: Int = 0,
        @SerializedName("verified_status")
        @JvmField var verifiedStatus: Int = 0,
        @SerializedName("is_following")
        @FollowStatus @JvmField var followStatus: Int = 0,
        @SerializedName("is_private")
        @JvmField var isPrivateInt: Int = 0,
        @SerializedName("is_block")
        @JvmField var isBlock:Boolean = false,
        @SerializedName("head_shot")
        @JvmField var headShot: MediaType = MediaType()
) : Cloneable, Serializable, Parcelable {

    /** The profile announcement's status (not parcelled). */
    @SerializedName("announcement")
    @JvmField var announcement: AnnouncementStatus = AnnouncementStatus()

    /** The user's counts the server sends with it (not parcelled). */
    @SerializedName("stats")
    @JvmField var stats: Stats = Stats()

    /** A staff account (server flag "is_admin", 1 or 0 like is_private; not parcelled). */
    @SerializedName("is_admin")
    @JvmField var adminInt: Int = 0

    /**
     * Only the exact value 1 counts, so any other number, such as 2, reads as false.
     */
    fun isAdmin(): Boolean = adminInt == 1

    /** A placeholder bot account (server flag "is_bot"; not parcelled). */
    @SerializedName("is_bot")
    @JvmField var isBot: Boolean = false

    class Stats(@SerializedName("followers") @JvmField var followers: Int = 0) : Serializable

    /**
     * A null object leaves the current announcement in place; otherwise a fresh Gson parse
     * replaces the whole status.
     */
    fun setAnnouncement(json: JSONObject?) {
        if (json != null) announcement = Gson().fromJson(json.toString(), AnnouncementStatus::class.java)
    }

    /**
     * Setting false writes NONE even when the status was REQUESTED, so a pending request is
     * cleared as well.
     */
    var isFollowing: Boolean
        get() = followStatus == FollowStatus.FOLLOWED
        set(followStatus) {
            this.followStatus = if (followStatus) FollowStatus.FOLLOWED else FollowStatus.NONE
        }

    /**
     * Both flags share followStatus, so setting true here overwrites FOLLOWED with REQUESTED, and
     * setting false writes NONE even if the user was FOLLOWED.
     */
    var isFollowRequested: Boolean
        get() = followStatus == FollowStatus.REQUESTED
        set(followRequested) {
            this.followStatus = if (followRequested) FollowStatus.REQUESTED else FollowStatus.NONE
        }

    var isPrivate: Boolean
        get() = isPrivateInt == 1
        set(isPrivate) {
            this.isPrivateInt = if (isPrivate) 1 else 0
        }

    /**
     * True for levels 2, 3 and 4 (LEVEL_BIZ_WO_LOCATION, LEVEL_BIZ, LEVEL_OFFICIAL), while
     * isShowBizIcon below holds only for level 4.
     */
    val isBiz: Boolean
        get() = level == LEVEL_BIZ || level == LEVEL_BIZ_WO_LOCATION || level == LEVEL_OFFICIAL

    val isEmailVerified: Boolean
        get() = emailVerified == EMAIL_VERIFIED

    val isMe: Boolean
        get() = UserUtils.isSelf(this)

    val isShowBizIcon: Boolean
        get() = level == LEVEL_OFFICIAL

    /**
     * Has no SerializedName, so Gson writes it under its field name, and writeToParcel leaves it
     * out.
     */
    @JvmField var skipProfile: Boolean = false

    /**
     * An empty id counts as invalid, and because equals compares ids, any two users with empty ids
     * also compare equal.
     */
    val isValid: Boolean
        get() = !TextUtils.isEmpty(id)

    /**
     * Reads and writes the headShot object in place, so changing hType on a clone also changes the
     * original, which shares that object.
     */
    var hType: String
        get() = headShot.type
        set(hType) {
            headShot.type = hType
        }

    /**
     * Object.clone copies fields shallowly, so headShot, announcement and stats stay shared with
     * the source.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Equal when the objects are identical or when the other is any User, including a
     * UserCampaign, with the same id, so users with id "a" and different names compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) || other is User && other.id == id || other is UserCampaign && other.id == id
    }

    /**
     * Hashes only the id, matching equals, so users that compare equal land in the same hash
     * bucket.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Both file getters resolve their path through UserUtils from the id alone, so no other field
     * affects the file returned.
     */
    fun getHeadshotFile(context: Context): File {
        return FileSystem.create(resolveHeadshotPath(context))
    }

    fun getLargeHeadshotFile(context: Context): File {
        return FileSystem.create(resolveLargeHeadshotPath(context))
    }

    fun resolveHeadshotPath(context: Context): String {
        return UserUtils.getHeadshotImageUrl(context, id)
    }

    fun resolveLargeHeadshotPath(context: Context): String {
        return UserUtils.getHeadshotLargeImageUrl(context, id)
    }

    /**
     * Returns the same instance so the flag can be set inline, as in
     * User.parse(json).skipProfileParse(true).
     */
    fun skipProfileParse(skipProfile: Boolean): User {
        this.skipProfile = skipProfile
        return this
    }

    /**
     * Round-trips through the Gson output of toString, so the object holds every serialized field
     * under its key, including fields that are not parcelled.
     */
    fun toJSONObject(): JSONObject {
        return JSONObject(toString())
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    /**
     * Takes the arguments as id, name, uid, unlike the primary constructor's id, uid, name, and
     * all other fields keep their defaults.
     */
    constructor(id: String, name: String, uid: String) : this() {
        this.id = id
        this.name = name
        this.uid = uid
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the constructor fields in constructor order, with isBlock as 1 or 0, and CREATOR must
     * read them back in exactly this sequence or values land in the wrong fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.uid)
        dest.writeString(this.name)
        dest.writeInt(this.level)
        dest.writeInt(this.emailVerified)
        dest.writeInt(this.verifiedStatus)
        dest.writeInt(this.followStatus)
        dest.writeInt(this.isPrivateInt)
        dest.writeInt(if (this.isBlock) 1 else 0)
        dest.writeParcelable(this.headShot, flags)
    }

    companion object {
        private const val serialVersionUID = 1L

        const val LEVEL_NORMAL = 0
        const val LEVEL_CREATOR = 1
        const val LEVEL_BIZ_WO_LOCATION = 2
        const val LEVEL_BIZ = 3
        const val LEVEL_OFFICIAL = 4

        const val DEFAULT_COLOR = -9789697

        const val EMAIL_VERIFIED = 1
        const val EMAIL_UNVERIFIED = 0

        @JvmStatic
        fun parse(source: JSONObject?): User {
            return if (source == null) User() else Gson().fromJson(source.toString(), User::class.java)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun parse(array: JSONArray?): User {
            val json = JSONObject()
            if (array != null) {
                json.put("user_id", array.optString(0))
                json.put("uid", array.optString(1))
                json.put("name", array.optString(2))
            }
            return Gson().fromJson(json.toString(), User::class.java)
        }

        @JvmStatic
        fun parse(jsonString: String?): User {
            return Gson().fromJson(jsonString, User::class.java) ?: User()
        }

        @JvmField val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            // Reads in the order writeToParcel wrote: three strings, five ints, the isBlock int
            // turned back into a Boolean when it is non-zero, then headShot through the User class
            // loader.
            override fun createFromParcel(source: Parcel): User {
                return User(
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt() != 0,
                    source.readParcelable<MediaType?>(User::class.java.classLoader)!!
                )
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Source retention means the annotation only guides the compiler, so at runtime followStatus
     * is a plain Int that can hold any value.
     */
    @kotlin.annotation.Retention(AnnotationRetention.SOURCE)
    annotation class FollowStatus {
        companion object {
            const val NONE = 0
            const val FOLLOWED = 1
            const val REQUESTED = 2
        }
    }

    @kotlin.annotation.Retention(AnnotationRetention.SOURCE)
    annotation class CommentLevel {
        companion object {
            const val EVERYONE = 0
            const val FOLLOWING_FOLLWER = 1
            const val FOLLOWING = 2
            const val FOLLOWER = 3
        }
    }
}
