/*
 * Holds a status code and a count, built from JSON with Gson and passed between Android components
 * as a Parcelable. writeToParcel and Creator handle the two ints in the same order, status then
 * count.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import java.io.Serializable
import org.json.JSONObject

data class Like(
        @JvmField
        var status: Int = 0,
        @JvmField
        var count: Int = 0
) : Serializable, Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Like> = Creator()

        @JvmStatic
        fun parse(jsonObject: JSONObject?): Like {
            // A null jsonObject becomes the text "null", for which Gson returns null, so the elvis
            // falls back to a default Like with both values 0.
            return Gson().fromJson(jsonObject.toString(), Like::class.java) ?: Like()
        }
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?) = when {
        this === other -> true
        other is Like -> status == other.status && count == other.count
        else -> false
    }

    override fun hashCode() = status * 31 + count

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(status)
            writeInt(count)
        }
    }

    class Creator : Parcelable.Creator<Like> {
        override fun createFromParcel(parcel: Parcel): Like {
            return Like(parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<Like?> {
            return arrayOfNulls(size)
        }
    }
}
