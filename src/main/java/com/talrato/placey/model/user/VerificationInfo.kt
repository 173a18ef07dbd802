/*
 * Holds a user's verification progress as three checklist cards plus a level, filled from JSON by
 * Gson and passed between Android components as a Parcelable. needVerify combines the completeness
 * of each card, and any incomplete card means verification is still needed. The outer
 * writeToParcel writes each card's fields in turn and then the level. The outer Creator reads them
 * back through each card's own creator in that same order, so a field added to a card must be
 * written and read at matching positions.
 */
package com.talrato.placey.model.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class VerificationInfo(
    @SerializedName("account_detail_card") var accountDetailCard: AccountDetailCard = AccountDetailCard(),
    @SerializedName("profile_card") var profileCard: ProfileCard = ProfileCard(),
    @SerializedName("post_video_card") var postVideoCard: PostVideoCard = PostVideoCard(),
    @SerializedName("user_level") var userLevel: Int = 0
) : Parcelable {
    class AccountDetailCard(
        @SerializedName("account_type") var accountType: String = "",
        @SerializedName("has_password") var hasPassword: Boolean = false,
        @SerializedName("has_email_verified") var hasEmailVerified: Boolean = false,
        @SerializedName("has_number_of_location") var hasNumberOfLocation: Boolean = false,
        @SerializedName("has_timezone") var hasTimezone: Boolean = false,
        @SerializedName("has_industry_type") var hasIndustryType: Boolean = false
    ) : Parcelable {
        // Account type "0" never counts as complete; type "2" also needs timezone and industry type.
        fun isAccountDetailComplete() =
            when (accountType) {
                "0" -> false
                "2" -> hasPassword && hasEmailVerified && hasTimezone && hasIndustryType
                else -> hasPassword && hasEmailVerified
            }

        override fun describeContents(): Int = 0
        /**
         * Each boolean is written as an int, 1 or 0, in constructor order; createFromParcel reads
         * any nonzero int back as true.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(accountType)
            parcel.writeInt(if(hasPassword) 1 else 0)
            parcel.writeInt(if(hasEmailVerified) 1 else 0)
            parcel.writeInt(if(hasNumberOfLocation) 1 else 0)
            parcel.writeInt(if(hasTimezone) 1 else 0)
            parcel.writeInt(if(hasIndustryType) 1 else 0)
        }

        class Creator : Parcelable.Creator<AccountDetailCard> {
            /**
             * Kotlin evaluates these arguments left to right, so the reads follow the exact order
             * of writeToParcel above.
             */
            override fun createFromParcel(parcel: Parcel) =
                    AccountDetailCard(parcel.readString()!!, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<AccountDetailCard?>(size)
        }

        /**
         * Gson uses the SerializedName keys here, so the output has the same JSON shape that parse
         * reads.
         */
        override fun toString(): String = Gson().toJson(this)

        companion object {
            @JvmField
            val CREATOR = Creator()
        }
    }

    class ProfileCard(
        @SerializedName("has_photo") var hasPhoto: Boolean = false,
        @SerializedName("has_bio") var hasBio: Boolean = false
    ) : Parcelable {
        /**
         * Both are required: a photo without a bio gives false.
         */
        fun isProfileComplete() = hasBio && hasPhoto

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Two ints, photo first, and createFromParcel reads them in the same order.
            parcel.writeInt(if (hasPhoto) 1 else 0)
            parcel.writeInt(if (hasBio) 1 else 0)
        }

        class Creator : Parcelable.Creator<ProfileCard> {
            override fun createFromParcel(parcel: Parcel) =
                    ProfileCard(parcel.readInt() != 0, parcel.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<ProfileCard?>(size)
        }

        override fun toString(): String = Gson().toJson(this)

        companion object {
            @JvmField
            val CREATOR = Creator()
        }
    }

    class PostVideoCard(
        @SerializedName("has_video") var hasVideo: Boolean = false
    ) : Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // A single int, which is all that PostVideoCard.Creator reads back.
            parcel.writeInt(if (hasVideo) 1 else 0)
        }

        class Creator : Parcelable.Creator<PostVideoCard> {
            override fun createFromParcel(parcel: Parcel) =
                    PostVideoCard(parcel.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<PostVideoCard?>(size)
        }

        override fun toString(): String = Gson().toJson(this)

        companion object {
            @JvmField
            val CREATOR = Creator()
        }
    }

    /**
     * True when any card is incomplete, and userLevel plays no part. For example, account type "1"
     * with a password and a verified email, plus a photo and a bio but no video, still gives true.
     */
    fun needVerify() = !accountDetailCard.isAccountDetailComplete() || !profileCard.isProfileComplete() || !postVideoCard.hasVideo

    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Cards are written inline with no type marker or length, so the reader must know this
        // layout exactly.
        accountDetailCard.writeToParcel(parcel, 0)
        profileCard.writeToParcel(parcel, 0)
        postVideoCard.writeToParcel(parcel, 0)
        parcel.writeInt(userLevel)
    }

    class Creator : Parcelable.Creator<VerificationInfo> {
        /**
         * Reads the cards in the order writeToParcel wrote them and the level last; reordering
         * either side shifts every later value.
         */
        override fun createFromParcel(parcel: Parcel) =
                VerificationInfo(AccountDetailCard.CREATOR.createFromParcel(parcel), ProfileCard.CREATOR.createFromParcel(parcel), PostVideoCard.CREATOR.createFromParcel(parcel), parcel.readInt())

        override fun newArray(size: Int) = arrayOfNulls<VerificationInfo?>(size)
    }

    override fun toString(): String = Gson().toJson(this)

    companion object {
        @JvmStatic
        fun parse(jsonObject: JSONObject?): VerificationInfo = Gson().fromJson(jsonObject.toString(), VerificationInfo::class.java) ?: VerificationInfo()

        @JvmField
        val CREATOR = Creator()
    }
}
