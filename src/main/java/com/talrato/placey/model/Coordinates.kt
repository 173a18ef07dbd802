/*
 * Holds a map position plus an ISO code and carries it through Android parcels, Java serialization
 * and a JSON array. writeToParcel and Creator.createFromParcel must use the same order: the LatLng
 * first, then the code string. Both fields are mutable, and update replaces them together.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.google.common.base.MoreObjects
import java.io.Serializable
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Coordinates(var position: LatLng = LatLng(0.0, 0.0), var isoCode: String = "") : Cloneable, Serializable, Parcelable {
    /**
     * Object.clone makes a shallow copy, so the clone shares the same LatLng instance.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()

    fun toJSONArray(): JSONArray {
        // The order is latitude, longitude, code, all as strings: LatLng(51.5, -0.1) with "GB"
        // gives ["51.5","-0.1","gb"]. Locale.ROOT keeps the lowercasing the same whatever the
        // device locale.
        return JSONArray().
                put(position.latitude.toString()).
                put(position.longitude.toString()).
                put(isoCode.lowercase(Locale.ROOT))
    }

    fun toJSONObject(): JSONObject {
        throw UnsupportedOperationException("Method not implemented.")
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this).let {
            it.add("position", position)
            it.add("iso_code", isoCode)
            it
        }.toString()
    }

    fun update(position: LatLng, isoCode: String) {
        this.position = position
        this.isoCode = isoCode
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // LatLng writes its own fields first, so createFromParcel must read it back before the
        // string.
        position.writeToParcel(dest, 0)
        dest.writeString(isoCode)
    }

    fun fromJSONObject(`object`: JSONObject): Coordinates {
        return this
    }

    class Creator : Parcelable.Creator<Coordinates> {
        override fun createFromParcel(parcel: Parcel): Coordinates {
            // The non-null assertion throws if the string read back is null.
            return Coordinates(LatLng.CREATOR.createFromParcel(parcel), parcel.readString()!!)
        }
        override fun newArray(size: Int) = arrayOfNulls<Coordinates>(size)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Coordinates> = Creator()

        @Suppress("HasPlatformType")
        private const val serialVersionUID = 1L
    }
}
