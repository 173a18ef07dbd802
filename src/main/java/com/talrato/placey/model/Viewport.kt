/*
 * Holds four double coordinates and an optional message, and converts them to JSON through Gson,
 * to a JSONObject, and to and from an Android Parcel. toJSONObject parses the Gson output of
 * toString, so both use the SerializedName keys. The parcel order is NEy, NEx, SWy, SWx, then
 * message, and writeToParcel and Creator must keep that order the same.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

data class Viewport constructor(@SerializedName("NEy") var NEy: Double = 0.0,
                           @SerializedName("NEx") var NEx: Double = 0.0,
                           @SerializedName("SWy") var SWy: Double = 0.0,
                           @SerializedName("SWx") var SWx: Double = 0.0,
                           @SerializedName("message") var message: String? = "") : Serializable, Cloneable, Parcelable {

    /**
     * Object.clone copies the fields shallowly; implementing Cloneable is what keeps it from
     * throwing.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject = JSONObject(toString())

    override fun toString(): String = Gson().toJson(this)

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(this.NEy)
        parcel.writeDouble(this.NEx)
        parcel.writeDouble(this.SWy)
        parcel.writeDouble(this.SWx)
        parcel.writeString(this.message)
    }

    class Creator : Parcelable.Creator<Viewport> {
        override fun createFromParcel(source: Parcel): Viewport {
            return Viewport(source.readDouble(),
                    source.readDouble(),
                    source.readDouble(),
                    source.readDouble(),
                    source.readString())
        }

        override fun newArray(size: Int): Array<Viewport?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Viewport> = Creator()

        /**
         * A null json goes through the text "null" to a default Viewport.
         */
        @JvmStatic
        fun parse(json: JSONObject?): Viewport = Gson().fromJson(json.toString(), Viewport::class.java) ?: Viewport()
    }
}
