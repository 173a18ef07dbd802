/*
 * Holds a media entry's timestamp, id and type, with a field-by-field clone and Parcelable support
 * whose Creator reads back the marker, timestamp, id and type that writeToParcel writes.
 */
package com.talrato.placey.model.user

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

open class MediaType : Cloneable, Serializable, Parcelable {
  var timestamp: Long = 0L
  var id: String = ""
  var type: String = ""

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any = super.clone()

  override fun describeContents() = 0
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // A presence marker is written first, followed by timestamp, id and type.
    parcel.writeInt(1)
    parcel.writeLong(timestamp)
    parcel.writeString(id)
    parcel.writeString(type)
  }

  class Creator : Parcelable.Creator<MediaType> {
    /**
     * A zero marker yields null; writeToParcel always writes 1, so its output always comes back as
     * a new plain MediaType, even when a subclass was written, and null strings become empty.
     */
    override fun createFromParcel(parcel: Parcel): MediaType? = if (parcel.readInt() != 0) MediaType().apply {
      timestamp = parcel.readLong()
      id = parcel.readString() ?: ""
      type = parcel.readString() ?: ""
    } else null
    override fun newArray(size: Int) = arrayOfNulls<MediaType?>(size)
  }

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<MediaType> = Creator()
  }
}
