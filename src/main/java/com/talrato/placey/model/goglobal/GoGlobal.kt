/*
 * Holds a geographic info object and a viewport that Gson fills from JSON, and carries them across
 * Android parcels by writing the geo info first and the viewport second, which is the order
 * CREATOR reads them back in.
 */
package com.talrato.placey.model.goglobal

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.Viewport
import com.talrato.placey.model.poi.GeoInfo
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

class GoGlobal(
    @SerializedName("geo") @JvmField var geoInfo: GeoInfo = GeoInfo(),
    @SerializedName("viewport") @JvmField var viewport: Viewport = Viewport(),
) : Serializable, Cloneable, Parcelable {
    /**
     * Not written to the parcel, so a copy rebuilt by CREATOR starts with false.
     */
    @JvmField
    var isPlayed: Boolean = false

    /**
     * Object.clone gives a shallow copy, so the clone shares the same geoInfo and viewport
     * instances.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        geoInfo.writeToParcel(parcel, 0)
        viewport.writeToParcel(parcel, 0)
    }

    companion object {
        private val TAG = GoGlobal::class.java.simpleName
        val ACTION_TYPE_FRONT = "1"
        val ACTION_TYPE_BACK = "2"
        val ACTION_TYPE_FRONT_AND_BACK = "3"

        @JvmStatic
        fun parse(json: JSONObject?): GoGlobal {
            return Gson().fromJson(json.toString(), GoGlobal::class.java) ?: GoGlobal()
        }

        @JvmField
        val CREATOR: Parcelable.Creator<GoGlobal> = object : Parcelable.Creator<GoGlobal> {
            override fun createFromParcel(parcel: Parcel): GoGlobal {
                return GoGlobal(
                    GeoInfo.CREATOR.createFromParcel(parcel),
                    Viewport.CREATOR.createFromParcel(parcel),
                )
            }

            override fun newArray(size: Int): Array<GoGlobal?> {
                return arrayOfNulls(size)
            }
        }
    }
}
