/*
 * Holds a count and a list of users, filled from JSON with Gson and passed between Android
 * components as a Parcelable. The parcel carries the count, then the list length, then each user,
 * and the creator reads them back in that order.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.user.User
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class QuantityUsers(
  @JvmField
  @SerializedName("count")
  var size: Int = 0,
  @JvmField
  @SerializedName("user_list")
  var users: List<User> = ArrayList()
) : Parcelable {

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(size)
    // The list length goes ahead of the users so the creator knows how many to read; it is
    // separate from size and may differ from it.
    dest.writeInt(users.size)
    users.forEach {
      dest.writeParcelable(it, flags)
    }
  }

  override fun toString(): String {
    return Gson().toJson(this)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<QuantityUsers> {
      override fun createFromParcel(p: Parcel): QuantityUsers {
        val size = p.readInt()
        val userSize = p.readInt()
        val users: MutableList<User> = ArrayList(userSize)
        (userSize downTo 1).forEach {
          // The loop index is unused, so the countdown only sets how many users are read.
          users.add(p.readParcelable<User>(QuantityUsers::class.java.classLoader))
        }
        return QuantityUsers(size, users)
      }

      override fun newArray(size: Int): Array<QuantityUsers?> = arrayOfNulls(size)
    }

    @JvmStatic
    fun parse(json: JSONObject?): QuantityUsers {
      // A null json becomes the string "null", which Gson reads as null, so an empty instance is
      // returned.
      return Gson().fromJson(json.toString(), QuantityUsers::class.java) ?: QuantityUsers()
    }
  }

  /**
   * Overwrites this instance's fields and returns it; a null json leaves it unchanged.
   */
  fun fromJSONObject(json: JSONObject?): QuantityUsers {
    if (json != null) {
      val parsed = Gson().fromJson(json.toString(), QuantityUsers::class.java)
      size = parsed.size
      users = parsed.users
    }
    return this
  }
}
