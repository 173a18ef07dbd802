/*
 * Describes an ad campaign, with helpers that test its status and asset source against the
 * companion constants. Instances come from JSON via Gson and go back to JSON through their own
 * Gson text. They also cross process boundaries as Parcelables, where writeToParcel and CREATOR
 * must handle the twelve constructor fields in the same order and with the same types.
 */
package com.talrato.placey.model.ads

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.user.User
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

data class Campaign(
    @SerializedName("status") var status : Int = STATUS_NONE,
    @SerializedName("campaign_id") var cmp_id : String = "",
    @SerializedName("ad_id") var ad_id : String = "",
    @SerializedName("owner") var cmp_owner : User = User(),
    @SerializedName("message") var msg : String = "",
    @SerializedName("biz_url") var bizUrl : String = "",
    @SerializedName("action_type") var actionType : String = "",
    @SerializedName("campaign_type") var cmpType : Int = 1,
    @SerializedName("asset_source") var assetSource : Int = 1,
    @SerializedName("is_insight") var isInsight : Boolean = false,
    @SerializedName("focus_type") var focusType : String = "",
    @SerializedName("redirect_to") var redirectTo : String = ""
) : Serializable, Parcelable {

    companion object {
        const val STATUS_NONE = 0
        const val STATUS_IN_SCHEDULE = 1
        const val STATUS_ACTIVE = 2
        const val ASSET_SOURCE_UPLOAD = 0
        const val ASSET_SOURCE_USER_VIDEO = 1
        const val ASSET_SOURCE_PIC_ADS = 3
        const val ASSET_SOURCE_TEXT_ADS = 4

        @JvmField
        val CREATOR: Parcelable.Creator<Campaign> = object : Parcelable.Creator<Campaign> {
            override fun createFromParcel(`in`: Parcel): Campaign {
                return Campaign(
                    status = `in`.readInt(),
                    cmp_id = `in`.readString(),
                    ad_id = `in`.readString(),
                    cmp_owner = `in`.readParcelable(Campaign::class.java.classLoader),
                    msg = `in`.readString(),
                    bizUrl = `in`.readString(),
                    actionType = `in`.readString(),
                    cmpType = `in`.readInt(),
                    assetSource = `in`.readInt(),
                    isInsight = `in`.readInt() != 0,
                    focusType = `in`.readString(),
                    redirectTo = `in`.readString()
                )
            }
            override fun newArray(size: Int): Array<Campaign?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun parse(jsonObject: JSONObject?): Campaign {
            // Delegates to fromJSONObject on a throwaway instance whose fields are never read, so
            // a null argument also yields a default Campaign with STATUS_NONE.
            return Campaign().fromJSONObject(jsonObject)
        }
    }

    /**
     * Only STATUS_ACTIVE counts, so a campaign still in STATUS_IN_SCHEDULE returns false.
     */
    fun inCampaign() = status == STATUS_ACTIVE

    fun isBrandAwareness(): Boolean {
        return cmpType == 2
    }

    fun isPicAds(): Boolean {
        return assetSource == ASSET_SOURCE_PIC_ADS
    }

    fun isTextAds(): Boolean {
        return assetSource == ASSET_SOURCE_TEXT_ADS
    }

    fun uploadFromWeb(): Boolean {
        return assetSource == ASSET_SOURCE_UPLOAD
    }

    fun isAdsTextAsset(): Boolean {
        return isTextAds()
    }

    fun fromJSONObject(jsonObject: JSONObject?): Campaign {
        return Gson().fromJson(jsonObject.toString(), Campaign::class.java) ?: Campaign()
    }

    fun toJSONObject(): JSONObject? {
        return try {
            // Round-trips through the Gson text from toString; if JSONObject rejects it, the stack
            // trace is printed and the caller gets null instead of an exception.
            JSONObject(this.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.let {
            it.writeInt(status)
            it.writeString(cmp_id)
            it.writeString(ad_id)
            it.writeParcelable(cmp_owner, flags)
            it.writeString(msg)
            it.writeString(bizUrl)
            it.writeString(actionType)
            it.writeInt(cmpType)
            it.writeInt(assetSource)
            it.writeInt(if (isInsight) 1 else 0)
            it.writeString(focusType)
            it.writeString(redirectTo)
        }
    }
    /**
     * Declared outside the constructor, so it never enters the parcel and is left out of the
     * data-class equals, hashCode and copy. Gson still writes it into toString and toJSONObject
     * whenever it is non-null.
     */
    var postThumbnailId : String? = null
}
