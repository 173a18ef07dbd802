/*
 * Holds one explore item: an integer type plus a point of interest, a user post and a post. It
 * converts to and from JSON with Gson, using the SerializedName keys, and to and from an Android
 * Parcel. The parcel form writes the type first, then the three nested objects in a fixed order
 * that Creator reads back.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.UserPost
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

data class Explore (
    @SerializedName("explore_type") var type : Int = 0,
    @SerializedName("poi") var poi : GeoInfo = GeoInfo(),
    @SerializedName("user") var userPost : UserPost = UserPost(),
    @SerializedName("ads") var ads : Post = Post(),
    ) : Serializable, Parcelable {

        override fun toString(): String = Gson().toJson(this)

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(type)

            // Each nested object writes itself inline with no presence marker. createFromParcel
            // must therefore read GeoInfo, UserPost, then Post in exactly this order, or the
            // stream is misread.
            poi.writeToParcel(dest, 0)
                userPost.writeToParcel(dest, 0)
                ads.writeToParcel(dest, 0)
        }

        companion object {
            /**
             * These are the values expected in type; the class itself never checks which one is
             * set.
             */
            const val TYPE_USER = 1
            const val TYPE_POI = 2
            const val TYPE_ADS = 3

            @JvmField
            val CREATOR: Parcelable.Creator<Explore> = Creator()

            @JvmStatic
            fun parse(jo: JSONObject?): Explore = Gson().fromJson(jo.toString(), Explore::class.java)
        }

        class Creator : Parcelable.Creator<Explore> {
            override fun createFromParcel(parcel: Parcel): Explore {
                return Explore(
                    parcel.readInt(),
                    GeoInfo.CREATOR.createFromParcel(parcel),
                    UserPost.CREATOR.createFromParcel(parcel),
                    Post.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<Explore?> {
                return arrayOfNulls(size)

            }
        }
}
