/*
 * A PlaceStory identified by its own id string, random by default, instead of by a place. Equality
 * and hashing use only that id, and parceling writes just the id, so the creator rebuilds a story
 * with that id but no posts.
 */
package com.talrato.placey.model.story

import android.os.Parcel
import android.os.Parcelable
import com.talrato.app.util.StringUtils

class RecentPlaceStory(override val id: String = StringUtils.random()) : PlaceStory() {
    override fun equals(other: Any?) = other is RecentPlaceStory && other.id == id
    override fun hashCode() = id.hashCode()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<RecentPlaceStory>
                = object : Parcelable.Creator<RecentPlaceStory> {
            override fun createFromParcel(source: Parcel) = RecentPlaceStory(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<RecentPlaceStory>(size)
        }
    }
}
