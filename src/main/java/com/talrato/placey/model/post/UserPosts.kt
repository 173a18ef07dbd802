/*
 * Pairs a user with that user's post list and moves both through JSON via Gson and through Android
 * parcels.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.user.User
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class UserPosts(@SerializedName("user") @JvmField var user: User = User(),
                     @SerializedName("post_list") @JvmField var posts: ArrayList<PostMin> = arrayListOf()) : Parcelable {

    override fun toString(): String = Gson().toJson(this)

    /**
     * The user goes through writeParcelable, followed by the post count and each PostMin written
     * inline. Because posts is non-nullable, no presence flag comes before the size, unlike in
     * SubReplyList.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(user, flags)
        parcel.writeInt(posts.size)
        posts.forEach { it.writeToParcel(parcel, 0) }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<UserPosts> {
        override fun createFromParcel(parcel: Parcel): UserPosts {
            // The reads mirror the write order: first the user, then the size, then exactly that
            // many PostMin entries.
            val user = parcel.readParcelable<User>(UserPosts::class.java.classLoader)
            val size = parcel.readInt()
            return UserPosts(
                    user,
                    ArrayList<PostMin>(size).apply { (size downTo 1).map { add(PostMin.CREATOR.createFromParcel(parcel)) } })
        }

        override fun newArray(size: Int): Array<UserPosts?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserPosts> = Creator()
        /**
         * A null json yields an empty UserPosts through the Gson null fallback.
         */
        @JvmStatic
        fun parse(json: JSONObject?) = Gson().fromJson(json.toString(), UserPosts::class.java) ?: UserPosts()
    }
}
