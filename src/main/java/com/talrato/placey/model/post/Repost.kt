/*
 * Describes the repost state of a post: who reposted it, how many did, and whether the viewer did.
 * Gson builds it from JSON, clone makes a shallow copy, and equals and hashCode cover all eight
 * constructor fields. Most fields are nullable, so writeToParcel puts a 1 or 0 presence flag
 * before each nullable value, and Creator reads the flags back in the same sequence.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.user.User
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

data class Repost(
    @JvmField
    @SerializedName("post_id")
    var id: String? = "",
    @JvmField
    @SerializedName("is_reposted")
    var isRepost: Boolean = false,
    @JvmField
    @SerializedName("created_at")
    var createdAt: Long? = 0L,
    @JvmField
    @SerializedName("reposter_list")
    var reposterList: ArrayList<User>? = arrayListOf(),
    @JvmField
    @SerializedName("is_reposted_by_me")
    var isRepostedByMe: Boolean? = false,
    @JvmField
    @SerializedName("count")
    var count: Int? = 0,
    @JvmField
    @SerializedName("my_following_count")
    var my_following_count: Int? = 0,
    @JvmField
    @SerializedName("show_repost_icon")
    var showRepostIcon : Boolean = false
) : Cloneable, Serializable, Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Repost> = Creator()

        @JvmStatic
        fun parse(jsonObject: JSONObject?): Repost {
            return Gson().fromJson(jsonObject.toString(), Repost::class.java) ?: Repost()
        }
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // Object.clone copies field references, so the clone shares the same reposterList instance
        // as the original.
        return super.clone()
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is Repost -> {
                id == other.id
                && isRepost == other.isRepost
                && createdAt == other.createdAt
                && reposterList == other.reposterList
                && isRepostedByMe == other.isRepostedByMe
                && count == other.count
                && my_following_count == other.my_following_count
                && showRepostIcon == other.showRepostIcon
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        // Folds each field in with a factor of 31, with null counting as 0. For example, a null id
        // with isRepost true starts at 0 * 31 + 1 = 1.
        var iRet = (id?.hashCode() ?: 0) * 31 + if (isRepost) 1 else 0
        iRet = 31 * iRet + (createdAt?.hashCode() ?: 0)
        iRet = 31 * iRet + (reposterList?.hashCode() ?: 0)
        iRet = 31 * iRet + (isRepostedByMe?.hashCode() ?: 0)
        iRet = 31 * iRet + (count?.hashCode() ?: 0)
        iRet = 31 * iRet + (my_following_count?.hashCode() ?: 0)
        iRet = 31 * iRet + if (showRepostIcon) 1 else 0
        return iRet
    }

    override fun writeToParcel(parcel: Parcel, flags: Int ) {
        with(parcel) {
            writeString(id)
            writeInt(if (isRepost) 1 else 0)

            // A null createdAt writes only 0, while a value writes 1 and then the long.
            if (createdAt != null) {
                writeInt(1)
                writeLong(createdAt as Long)
            } else {
                writeInt(0)
            }

            // Writes the flag, then the size, then each User as a Parcelable. An empty list writes
            // 1 and 0 and comes back empty rather than null.
            if (reposterList != null) {
                writeInt(1)
                writeInt(reposterList!!.size)
                reposterList!!.forEach { item ->
                    parcel.writeParcelable(item, flags)
                }
            } else {
                writeInt(0)
            }
            if (isRepostedByMe != null) {
                writeInt(1)
                writeInt(if (isRepostedByMe!!) 1 else 0)
            } else {
                writeInt(0)
            }
            // For count = 5 the parcel gets 1 and then 5. For null it gets only 0.
            if (count != null) {
                writeInt(1)
                writeInt(count as Int)
            } else {
                writeInt(0)
            }
            if (my_following_count != null) {
                writeInt(1)
                writeInt(my_following_count as Int)
            } else {
                writeInt(0)
            }
            writeInt(if (showRepostIcon) 1 else 0)
        }
    }

    class Creator : Parcelable.Creator<Repost> {
        override fun createFromParcel(parcel: Parcel): Repost {
            // Kotlin evaluates arguments left to right, so each read takes the parcel in the order
            // writeToParcel wrote it. A zero flag means no value follows, and a nullable boolean
            // takes two ints: the flag, then 1 or 0.
            return Repost(parcel.readString(),
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                (if (parcel.readInt() != 0) {
                    // The size sets both the list capacity and how many User entries are read
                    // next.
                    val size = parcel.readInt()
                    ArrayList<User>(size).apply {
                        repeat(size) {
                            // Each entry is expected back non-null because only list items were
                            // written, and this class's loader is used to rebuild them.
                            add(parcel.readParcelable(Repost::class.java.classLoader)!!)
                        }
                    }
                } else {
                    null
                }),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Repost?> {
            return arrayOfNulls(size)
        }
    }
}
