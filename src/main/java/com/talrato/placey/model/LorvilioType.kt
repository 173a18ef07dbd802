/*
 * Holds a key/value pair that can be rebuilt from JSON through Gson, passed between Android
 * components as a Parcelable, or serialized as Java Serializable. Gson maps the JSON "key" to id
 * and "value" to name, both in parse and in toString, so both use the same JSON shape.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import java.io.Serializable

data class LorvilioType(
    @SerializedName("key")
    var id: String = "",
    @SerializedName("value")
    var name: String = ""
) : Parcelable, Serializable {

    /**
     * Renders the Gson JSON form, with "key" and "value" as field names.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes id, then name; Creator reads them back in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            writeString(name)
        }
    }

    class Creator : Parcelable.Creator<LorvilioType> {
        override fun createFromParcel(parcel: Parcel): LorvilioType {

            // A null string read from the parcel becomes "".
            return LorvilioType(
                parcel.readString() ?: "",
                parcel.readString() ?: ""
            )
        }

        override fun newArray(size: Int): Array<LorvilioType?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LorvilioType> = Creator()

        @JvmStatic
        fun parse(json: JSONObject?): LorvilioType {
            // A null json becomes the text "null", which Gson turns into null, so the elvis falls
            // back to an empty instance.
            return Gson().fromJson(json.toString(), LorvilioType::class.java) ?: LorvilioType()
        }
    }
}
