/*
 * Models a following-feed suggestion card that is either a user card or a hashtag card, with Gson
 * JSON mapping and a Parcel form. In the parcel, each nullable field is a 1/0 presence flag
 * followed by the value when present. Creator reads the flags in the same order, so writeToParcel
 * and createFromParcel must change together.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.talrato.app.log.Logger
import com.talrato.placey.model.user.UserPost
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

/*
follow suggest card
{
    "card_type" : 1 // 1: USER_CARD, 2: HASHTAG_CARD
    "hashtag" : { ... },
    "user" : { ... }
}
 */

data class FollowingFeedSuggestCard(
    @SerializedName("card_type") var card_type : Int? = 0,
    @SerializedName("hashtag") var hashtag : HashtagInfo? = HashtagInfo(),
    @SerializedName("user") var user : UserPost? = UserPost()
) : Serializable, Cloneable, Parcelable 
{
    companion object {
        private val TAG = FollowingFeedSuggestCard::class.java.simpleName

        /**
         * These are the values for card_type; the default of 0 matches neither.
         */
        val CARD_TYPE_USER    = 1
        val CARD_TYPE_HASHTAG = 2

        @JvmStatic
        fun parse(jo: JSONObject?): FollowingFeedSuggestCard {
            Logger.log(TAG, "parse:"+jo)
            return Gson().fromJson(jo.toString(), FollowingFeedSuggestCard::class.java)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<FollowingFeedSuggestCard> = Creator()
    }

    class Creator : Parcelable.Creator<FollowingFeedSuggestCard> {

        /**
         * Each field reads its presence flag first. For example, card_type 2 with no hashtag and a
         * user is read as the ints 1, 2, 0, 1, followed by the UserPost data.
         */
        override fun createFromParcel(source: Parcel): FollowingFeedSuggestCard  = 
            FollowingFeedSuggestCard(
                if (source!!.readInt()!=0) {source.readInt()} else {null},
                if (source!!.readInt()!=0) {HashtagInfo.CREATOR.createFromParcel(source)} else {null},
                if (source!!.readInt()!=0) {UserPost.CREATOR.createFromParcel(source)} else {null}
            )

        override fun newArray(size: Int): Array<FollowingFeedSuggestCard?>  = 
            arrayOfNulls(size)
    }

    // super.clone gives a shallow copy, so the clone shares its hashtag and user objects with the
    // original.
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        card_type?.let {   
            dest!!.writeInt(1)
            dest.writeInt(it) 
        } ?: dest.writeInt(0)
        hashtag?.let {   
            dest!!.writeInt(1)
            hashtag?.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
        user?.let {   
            dest!!.writeInt(1)
            user?.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
    }
}
