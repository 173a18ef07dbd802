/*
 * Wraps a single announcement status code, filled from JSON by Gson and passed between Android
 * components as a Parcelable, with toString giving its Gson JSON form.
 */
package com.talrato.placey.model.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * Gson fills status from the JSON key "card_id"; without it the status defaults to STATUS_CLOSE,
 * "0".
 */
class AnnouncementStatus(@JvmField @SerializedName("card_id") var status: String = STATUS_CLOSE) : Parcelable, java.io.Serializable {

  override fun toString(): String {
    return Gson().toJson(this)
  }

  override fun describeContents() = 0
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(status)
  }

  class Creator : Parcelable.Creator<AnnouncementStatus> {
    override fun createFromParcel(parcel: Parcel) = parcel.run { AnnouncementStatus(status = parcel.readString()!!) }
    override fun newArray(size: Int) = arrayOfNulls<AnnouncementStatus?>(size)
  }

  companion object {
    const val STATUS_OPEN = "1"
    const val STATUS_CLOSE = "0"
    @JvmField val CREATOR: Parcelable.Creator<AnnouncementStatus> = Creator()

    @JvmStatic
    fun parse(obj: JSONObject?): AnnouncementStatus {
      // A null obj is turned into the text "null", which Gson returns as null, so a closed default
      // status is returned instead.
      return Gson().fromJson<AnnouncementStatus?>(obj.toString(), AnnouncementStatus::class.java) ?: AnnouncementStatus()
    }
  }
}
