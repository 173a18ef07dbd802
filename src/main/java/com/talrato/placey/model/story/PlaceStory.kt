/*
 * Models a story centred on one place, taken from the first post: with no posts, post and place
 * fall back to new empty instances and the id is that empty place's id. Equality accepts the same
 * instance or an equal place and first post.
 */
package com.talrato.placey.model.story

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.poi.Place
import com.talrato.placey.model.post.Post
import com.google.common.base.MoreObjects

open class PlaceStory : Story(), Parcelable {
    val post: Post
        get() = if (posts.isEmpty()) Post() else posts[0]

    val place: Place
        get() = if (posts.isEmpty()) Place() else posts[0].geo.place

    override val id: String
        get() = place.id

    /**
     * Indicate whether this story is a normal post or an ads story.
     */
    var isAds: Boolean = false

    override fun equals(other: Any?) = super.equals(other) ||
            ((other is PlaceStory) && other.place == place && other.post == post)

    override fun hashCode() = place.hashCode()

    override fun toString() = MoreObjects.toStringHelper(this).apply {
        add("feed", posts)
    }.toString()

    override fun describeContents(): Int { return 0 }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only a marker is written, and the creator reads it back into a new empty PlaceStory, so
        // posts and isAds are not carried.
        dest.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PlaceStory>
                = object : Parcelable.Creator<PlaceStory> {
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) PlaceStory() else null
            override fun newArray(size: Int) = arrayOfNulls<PlaceStory>(size)
        }
    }
}
