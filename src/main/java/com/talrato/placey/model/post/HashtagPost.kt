/*
 * Pairs a hashtag with a Post, built from JSON through Gson and passed through Android parcels. In
 * a parcel the hashtag string is written first, followed by the Post's own parcel data.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

data class HashtagPost(
    @JvmField
    @SerializedName("hashtag")
    var hashtag: String = "",
    @JvmField
    @SerializedName("post")
    var post: Post = Post()) : Serializable, Parcelable {

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<HashtagPost> = Creator()

        @JvmStatic fun parse(source: JSONObject?): HashtagPost {
            // A null source becomes the text "null", for which Gson returns null, so the call
            // falls back to a HashtagPost with an empty hashtag and a default Post.
            return Gson().fromJson(source.toString(), HashtagPost::class.java) ?: HashtagPost()
        }
    }

    class Creator : Parcelable.Creator<HashtagPost> {
        /**
         * Reads the hashtag and then hands the rest of the parcel to Post.CREATOR, mirroring the
         * order used by writeToParcel.
         */
        override fun createFromParcel(`in`: Parcel) = HashtagPost(`in`.readString()!!, Post.CREATOR.createFromParcel(`in`))

        override fun newArray(size: Int) = arrayOfNulls<HashtagPost>(size)
    }

    override fun toString(): String = Gson().toJson(this)

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(hashtag)
        post.writeToParcel(parcel, 0)
    }
}
