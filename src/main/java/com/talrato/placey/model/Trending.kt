/*
 * Holds one trending entry, made of a type code plus a place, a user post and an ad, and converts
 * it to and from Gson JSON and an Android Parcel. JSON keys come from the SerializedName
 * annotations, so toString and parse use the same names. writeToParcel and Creator must stay in
 * step: both handle the int first, then the place, the user post and the ad in that order.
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

data class Trending constructor(@JvmField @SerializedName("trending_type") var type: Int = 0,
                                @JvmField @SerializedName("poi") var poi: GeoInfo = GeoInfo(),
                                @JvmField @SerializedName("user") var userPost: UserPost = UserPost(),
                                @JvmField @SerializedName("ads") var ads: Post = Post()) : Serializable, Parcelable {

    override fun toString(): String = Gson().toJson(this)

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(this.type)
        this.poi.writeToParcel(parcel, 0)
        this.userPost.writeToParcel(parcel, 0)
        this.ads.writeToParcel(parcel, 0)
    }

    class Creator : Parcelable.Creator<Trending> {
        override fun createFromParcel(source: Parcel): Trending {
            return Trending(source.readInt(),
                    GeoInfo.CREATOR.createFromParcel(source),
                    UserPost.CREATOR.createFromParcel(source),
                    Post.CREATOR.createFromParcel(source))
        }

        override fun newArray(size: Int): Array<Trending?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * Values expected in type; the default 0 matches none of them.
         */
        const val TYPE_USER = 1
        const val TYPE_POI = 2
        const val TYPE_ADS = 3
        const val TYPE_INSTREAM_USER = 4

        @JvmField
        val CREATOR: Parcelable.Creator<Trending> = Creator()

        /**
         * A null json becomes the text "null", which Gson turns into null, so the elvis returns a
         * default Trending; keys absent from the JSON keep the constructor defaults.
         */
        @JvmStatic
        fun parse(json: JSONObject?): Trending = Gson().fromJson(json.toString(), Trending::class.java) ?: Trending()
    }
}
