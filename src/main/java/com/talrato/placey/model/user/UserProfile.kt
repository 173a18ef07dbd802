/*
 * A Gson-mapped user profile that groups the user, relation, counts, profile, last place, a
 * location string list and a browse data string, each starting as a default instance. Parceling
 * writes only a marker int, so a Parcel round trip yields a default-constructed profile. toString
 * renders the whole object as JSON.
 */
package com.talrato.placey.model.user

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.poi.Place
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Contains user information.
 */
open class UserProfile() : Parcelable {

    @SerializedName("user") var user = User()
    @SerializedName("relation") var relation = UserRelation()
    @SerializedName("count") var count = UserCount()
    @SerializedName("profile") var profile = Profile()
    @SerializedName("last_place") var lastPlace = Place()
    @SerializedName("location") var location = ArrayList<String>()
    @SerializedName("user_browse_data") var user_browse_data = ""

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object CREATOR : Parcelable.Creator<UserProfile> {
        override fun createFromParcel(parcel: Parcel): UserProfile? {
            // The marker written above is 1, which is non-zero and gives a new default instance; a
            // zero marker gives null.
            return if (parcel.readInt() != 0) UserProfile() else null
        }

        override fun newArray(size: Int): Array<UserProfile?> {
            return arrayOfNulls(size)
        }
    }
}
