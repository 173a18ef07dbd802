/*
 * Extends User with an ad campaign that Gson reads from the "campaign" key, while keeping User's
 * id-based equality and hashing. The parse variants mirror those of User but return UserCampaign
 * instances. The Parcelable pair carries only id, name, uid and the campaign, so every other
 * inherited field comes back at its default after unparcelling.
 */
package com.talrato.placey.model.user

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.ads.Campaign
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

open class UserCampaign(
    @SerializedName("campaign")
    @JvmField var campaign: Campaign = Campaign()
) : User(), Serializable, Parcelable {

    override fun equals(other: Any?): Boolean {
        return super.equals(other) || other is User && other.id == id || other is UserCampaign && other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    /**
     * As in User, the arguments run id, name, uid, and the campaign stays a fresh default.
     */
    constructor(id: String, name: String, uid: String) : this() {
        this.id = id
        this.name = name
        this.uid = uid
    }

    // The id, name and uid are parceled before the campaign; CREATOR reads them back in the same order.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(uid)
        // Calls the campaign's own writer with no class header, so CREATOR has to read it back
        // through Campaign.CREATOR and not through readParcelable.
        campaign.writeToParcel(dest, 0)
    }

    companion object {
        private const val serialVersionUID: Long = 1L

        @JvmStatic
        fun parse(source: JSONObject?): UserCampaign {
            return Gson().fromJson(source.toString(), UserCampaign::class.java) ?: UserCampaign()
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun parse(array: JSONArray?): UserCampaign {
            val json = JSONObject()
            if (array != null) {
                json.put("user_id", array.optString(0))
                json.put("uid", array.optString(1))
                json.put("name", array.optString(2))
            }
            return Gson().fromJson(json.toString(), UserCampaign::class.java)
        }

        @JvmStatic
        fun parse(jsonString: String?): UserCampaign {
            return Gson().fromJson(jsonString, UserCampaign::class.java) ?: UserCampaign()
        }

        @JvmField
        val CREATOR: Parcelable.Creator<UserCampaign> = object : Parcelable.Creator<UserCampaign> {
            override fun createFromParcel(source: Parcel): UserCampaign {
                // The id, name and uid were written before the campaign, so read them first.
                val userId = source.readString() ?: ""
                val userName = source.readString() ?: ""
                val userUid = source.readString() ?: ""
                val campaign = Campaign.CREATOR.createFromParcel(source)
                // The primary constructor takes only the campaign, so the user fields are assigned
                // afterwards.
                return UserCampaign(campaign).apply {
                    this.id = userId
                    this.name = userName
                    this.uid = userUid
                }
            }

            override fun newArray(size: Int): Array<UserCampaign?> {
                return arrayOfNulls(size)
            }
        }
    }
}
