/*
 * Describes a subscription to one redeemable feature: its Type, a status, a point cost, a card
 * class, and creation and expiry times. fromJSONObject fills these from server JSON, whose keys
 * differ from the field names: "cost" goes to points, "cardClass" to card, and "cAt" and "expAt"
 * to the two times. Instances also travel through a Parcel. Each Type links a server id to the
 * drawable and strings for the redeem screen. Equality and hashing use only the type, so a set
 * holds at most one subscription per feature.
 */
package com.talrato.placey.model.reward

import android.os.Parcel
import android.os.Parcelable
import com.talrato.app.util.json.JSONDeserializer
import com.talrato.placey.R
import com.google.common.base.MoreObjects
import org.json.JSONObject

class Subscription(var type: Subscription.Type? = null, var status: Int = 0, var points: Int = 0,
                   var card: Int = 0, var createdAt: Long = 0, var expiry: Long = 0)
    : JSONDeserializer<Subscription>, Parcelable {

    enum class Type(val id: String, val picResId: Int, val titleResId: Int, val descResId: Int) {
        AVATAR_FIT("avatarFit", R.drawable.redeem_feature_pic_avatar, R.string.redeem_title_avatar, R.string.redeem_desc_avatar),
        COVER("cover", R.drawable.redeem_feature_pic_cover, R.string.redeem_title_cover, R.string.redeem_desc_cover),
        ALBUM("album", R.drawable.redeem_feature_pic_album, R.string.profile_showrooms, R.string.redeem_desc_album),
        CONTACT("contact", R.drawable.redeem_feature_pic_contact, R.string.redeem_title_contact, R.string.redeem_desc_contact),
        PROMOTE("promote", R.drawable.redeem_feature_pic_promote, R.string.redeem_title_promote, R.string.redeem_desc_promote);

        companion object {
            /**
             * Returns null for an id no constant has, for example "banner". fromJSONObject then
             * stores a null type.
             */
            fun fromId(id: String) = values().firstOrNull { it.id == id }
        }
    }

    override fun describeContents() = 0

    /**
     * Only a status of 1 counts as active, so the default 0 and every other value count as
     * inactive.
     */
    val isActive: Boolean
        get() = 1 == this.status

    override fun equals(other: Any?): Boolean {
        return super.equals(other) || (other is Subscription && other.type == this.type)
    }

    override fun hashCode(): Int {
        // Only the type takes part, matching equals.
        return type?.hashCode() ?: 0
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this).run {
            add("type",  type)
            add("status",  status)
            add("points",  points)
            add("card", card)
            add("expiry", expiry)
            toString()
        }
    }

    /**
     * Updates this instance in place. A null json leaves every field unchanged, missing numeric
     * keys give 0, and an unknown type id gives a null type.
     */
    override fun fromJSONObject(json: JSONObject?): Subscription {
        json?.run {
            type = Subscription.Type.fromId(optString("type"))
            status = optInt("status")
            points = optInt("cost")
            card = optInt("cardClass")
            createdAt = optLong("cAt")
            expiry = optLong("expAt")
        }
        return this
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            // A 1 or 0 flag comes before the type so that a null type survives the round trip. The
            // enum constant name is written, not the server id, because createFromParcel reads it
            // back with valueOf.
            if (type != null) {
                writeInt(1)
                writeString(type!!.name)
            } else {
                writeInt(0)
            }
            writeInt(status)
            writeInt(points)
            writeInt(card)
            writeLong(createdAt)
            writeLong(expiry)
        }
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<Subscription> = ParcelCreator()

        fun fromJson(json: JSONObject?) = Subscription().apply { fromJSONObject(json) }
    }

    class ParcelCreator : Parcelable.Creator<Subscription> {
        override fun createFromParcel(parcel: Parcel): Subscription {
            // Reads in the same order writeToParcel wrote: the flag, the name only when the flag
            // is non-zero, three ints, then two longs.
            return Subscription(if (parcel.readInt() != 0)
                Subscription.Type.valueOf(parcel.readString()) else null,
                parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readLong(), parcel.readLong())
        }

        override fun newArray(size: Int) = arrayOfNulls<Subscription>(size)
    }
}
