/*
 * Holds a post's id, creation time and text, and moves them through JSON, a Parcel or Java
 * serialization. The Parcel writes and reads the fields in the order id, createdAt, description,
 * while JSON uses the short keys "id", "at" and "desc". Two posts count as equal when they are the
 * same object or share an id.
 */
package com.talrato.placey.model.poi

import android.os.Parcel
import android.os.Parcelable
import com.google.common.base.MoreObjects
import org.json.JSONObject
import java.io.Serializable

class LatestPost(var id: String = "",
                 var createdAt: Long = 0,
                 var description: String = "") : Serializable, Parcelable {

    override fun describeContents() = 0

    /**
     * The write order here must match the read order in ParcelCreator.createFromParcel, or the
     * fields are read into the wrong places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(id)
            writeLong(createdAt)
            writeString(description)
        }
    }

    /**
     * Only the id is compared, so two posts with the same id but different text are equal;
     * hashCode uses the id to match.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) || (other is LatestPost && other.id == id)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this).run {
            add("id", id)
            add("created_at",  createdAt)
            add("description", description)
            toString()
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().put("id", id)
                .put("at", createdAt)
                .put("desc", description)
    }

    /**
     * Fills this instance in place and returns it. A null json leaves every field unchanged, and a
     * missing key gives "" or 0.
     */
    fun fromJson(json: JSONObject?): LatestPost {
        json?.run {
            id = optString("id")
            createdAt = optLong("at")
            description = optString("desc")
        }
        return this
    }

    companion object {
        private const val serialVersionUID: Long = 1

        @JvmField val CREATOR: Parcelable.Creator<LatestPost> = ParcelCreator()

        fun fromJson(json: JSONObject?) = LatestPost().fromJson(json)
    }

    class ParcelCreator : Parcelable.Creator<LatestPost> {
        override fun createFromParcel(parcel: Parcel) = LatestPost(parcel.readString(), parcel.readLong(), parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<LatestPost>(size)
    }
}
