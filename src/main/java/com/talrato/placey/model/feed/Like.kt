/*
 * Holds a like status and a like count for a post. It fills itself from a JSON object and travels
 * as a Parcel that stores status, then count.
 */
package com.talrato.placey.model.feed

import android.os.Parcel
import android.os.Parcelable
import com.google.common.base.MoreObjects
import java.io.Serializable
import org.json.JSONObject

class Like @JvmOverloads constructor(var status: Int = 0, var count: Int = 0) : Serializable, Parcelable {

    /**
     * A null root leaves both values unchanged. Missing keys become 0 through optInt.
     */
    fun updateFromJson(root: JSONObject?): Like {
        root?.let {
            this.status = it.optInt("status")
            this.count = it.optInt("count")
        }
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Like) return false

        return status == other.status
                && count == other.count
    }

    override fun hashCode(): Int {
        var result = status
        result = 31 * result + count
        return result
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("status", status)
                .add("count", count)
                .toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel relies on this order, because Kotlin evaluates the two readInt calls left
     * to right.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.status)
        dest.writeInt(this.count)
    }

    companion object {
        @JvmField
        @Suppress("unused")
        val CREATOR: Parcelable.Creator<Like> = object : Parcelable.Creator<Like> {
            override fun createFromParcel(source: Parcel): Like {
                return Like(source.readInt(), source.readInt())
            }

            override fun newArray(size: Int): Array<Like?> {
                return arrayOfNulls(size)
            }
        }
    }
}
