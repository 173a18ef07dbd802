/*
 * Holds a user's profile as three nested groups (private, public and business details) plus browse
 * data and a currency string, and converts it between JSON, Parcels and Java serialization. Gson
 * maps JSON keys to fields through the SerializedName annotations in parse and toString, while
 * toJSONObject builds a flat outgoing object from the non-null fields only. Each nested class
 * writes its own fields to a Parcel and the outer writeToParcel chains them, so every CREATOR must
 * read values in the same order. update merges another profile's non-null values into this one,
 * and createNew yields a profile whose text fields are null, so isEmpty reports true.
 */
package com.talrato.placey.model.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * With the default arguments the private strings are "" while the public ones are null, so
 * Profile().isEmpty() is false: privateInfo.email is "" rather than null.
 */
class Profile(@SerializedName("private_info") var privateInfo: PrivateInfo = PrivateInfo(),
              @SerializedName("public_info") var publicInfo: PublicInfo = PublicInfo(),
              @SerializedName("biz_info") var bizInfo: BizInfo = BizInfo(),
              @SerializedName("user_browse_data") var user_browse_data: String? = ""
) : Cloneable, Serializable, Parcelable {

    /** The business account's currency (campaign budgets). */
    @SerializedName("currency")
    var currency: String = ""

    /**
     * Object.clone makes a shallow copy, so the clone shares privateInfo, publicInfo and bizInfo
     * with the original and edits to their fields show up in both.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The profile and private fields are compared with null, so an empty string counts as filled
     * in, whereas bizInfo.isEmpty treats "" as empty.
     */
    fun isEmpty(): Boolean {
        return publicInfo.about == null && publicInfo.phone == null && publicInfo.countryCode == null &&
                privateInfo.email == null && privateInfo.gender == null && privateInfo.birthday == null && bizInfo.isEmpty()
    }

    class PrivateInfo(@SerializedName("email") var email: String? = "",
                      @SerializedName("gender") var gender: String? = "",
                      @SerializedName("birthday") var birthday: String? = "",
                      @SerializedName("uid_status") var uidStatus: Int = 0,
                      @SerializedName("password_status") var passwordStatus: Int = 0,
                      @SerializedName("is_facebook_binding") var facebookBinding: Int = 0,
                      @SerializedName("is_google_binding") var googleBinding: Int = 0,
                      @SerializedName("preview") var previewOnWifiEnabled: Int = 0,
                      @SerializedName("chitchat_status") var chitChatStatus: Int = 1,
                      @SerializedName("allow_comment_status") var commentLevel: Int = 0,
                      @SerializedName("birthday_timestamp") var birthday_timestamp: Long? = null) : Serializable, Parcelable {

        /**
         * True when either the uid or the password status is not STATUS_ALREADY_CHANGE; for
         * example uidStatus 0 and passwordStatus 1 give true, and the defaults of 0 and 0 give
         * false.
         */
        fun needSafegaurd(): Boolean {
            return !uidModified || !passwordModified
        }

        /**
         * Only a status of exactly 0 reads as modified, so 1 or any other value reads as false;
         * setting false writes STATUS_NEED_CHANGE (1).
         */
        var passwordModified: Boolean
            get() = passwordStatus == STATUS_ALREADY_CHANGE
            set(modified) {
                this.passwordStatus = if (modified) STATUS_ALREADY_CHANGE else STATUS_NEED_CHANGE
            }

        var uidModified: Boolean
            get() = uidStatus == STATUS_ALREADY_CHANGE
            set(modified) {
                this.uidStatus = if (modified) STATUS_ALREADY_CHANGE else STATUS_NEED_CHANGE
            }

        /**
         * Only a stored 1 reads as bound; the setter writes 1 or 0, and the Google flag below
         * works the same way.
         */
        var isFacebookBinding: Boolean
            get() = facebookBinding == 1
            set(facebookBinding) {
                this.facebookBinding = if (facebookBinding) 1 else 0
            }

        var isGoogleBinding: Boolean
            get() = googleBinding == 1
            set(googleBinding) {
                this.googleBinding = if (googleBinding) 1 else 0
            }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The nullable birthday_timestamp is preceded by an int flag (1 present, 0 absent) so the
         * reader knows whether a long follows.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(email)
            out.writeString(gender)
            out.writeString(birthday)
            out.writeInt(uidStatus)
            out.writeInt(passwordStatus)
            out.writeInt(facebookBinding)
            out.writeInt(googleBinding)
            out.writeInt(previewOnWifiEnabled)
            out.writeInt(chitChatStatus)
            out.writeInt(commentLevel)
            if (birthday_timestamp != null) {
                out.writeInt(1)
                out.writeLong(birthday_timestamp!!)
            } else {
                out.writeInt(0)
            }
        }

        companion object {

            private val serialVersionUID = 1L

            const val STATUS_ALREADY_CHANGE = 0
            const val STATUS_NEED_CHANGE = 1

            const val CHITCHAT_OFF = 0
            const val CHITCHAT_ON = 1

            @JvmField val CREATOR: Parcelable.Creator<PrivateInfo> = object : Parcelable.Creator<PrivateInfo> {

                override fun createFromParcel(`in`: Parcel): PrivateInfo {
                    // Kotlin evaluates the arguments left to right, so the reads follow the write
                    // order above, and the final flag decides whether a long is read or null is
                    // passed.
                    return PrivateInfo(`in`.readString(), `in`.readString(), `in`.readString(), `in`.readInt(), `in`.readInt(),
                            `in`.readInt(), `in`.readInt(), `in`.readInt(), `in`.readInt(),
                            `in`.readInt(), if (`in`.readInt() != 0) `in`.readLong() else null)
                }

                override fun newArray(size: Int): Array<PrivateInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }

        var isChitChatOn: Boolean
            get() = false
            set(chitchatOn) {
                // Stores CHITCHAT_ON (1) or CHITCHAT_OFF (0), the value carried under
                // chitchat_status in JSON and written to the Parcel.
                chitChatStatus = if (chitchatOn) CHITCHAT_ON else CHITCHAT_OFF
            }
    }

    /**
     * All three fields default to null, so a fresh PublicInfo adds nothing to toJSONObject and
     * passes the null checks in isEmpty.
     */
    class PublicInfo(@SerializedName("about") var about: String? = null, @SerializedName("phone") var phone: String? = null,
                     @SerializedName("country_code") var countryCode: String? = null) : Serializable, Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(about)
            out.writeString(phone)
            out.writeString(countryCode)
        }

        companion object {
            private val serialVersionUID = 1L

            @JvmField val CREATOR: Parcelable.Creator<PublicInfo> = object : Parcelable.Creator<PublicInfo> {
                override fun createFromParcel(`in`: Parcel): PublicInfo {
                    return PublicInfo(`in`.readString(), `in`.readString(), `in`.readString())
                }

                override fun newArray(size: Int): Array<PublicInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * actionType defaults to TYPE_OFF ("6"), and phone, country code, action type and redirect
     * page are non-null strings.
     */
    class BizInfo(@SerializedName("web") var web: String? = null,
                  @SerializedName("email") var email: String? = null,
                  @SerializedName("claim_place_count") var claimPlaceCount: Int = 0,
                  @SerializedName("cover_info") var coverInfo: MediaType = MediaType(),
                  @SerializedName("action_type") var actionType: String = TYPE_OFF,
                  @SerializedName("redirect_page") var redirectPage: String = "",
                  @SerializedName("phone") var phone: String = "",
                  @SerializedName("country_code") var countryCode: String = "") : Serializable, Parcelable {

        /**
         * Reads and writes go straight through to the coverInfo object, so setCType changes the
         * MediaType instance held by this BizInfo.
         */
        fun getCType(): String {
            return coverInfo.type
        }

        fun setCType(type: String) {
            coverInfo.type = type
        }

        /**
         * Only web, email and phone are checked, each null or "" counting as empty; country code,
         * action type and cover are ignored.
         */
        fun isEmpty() : Boolean {
            return web.isNullOrEmpty() && email.isNullOrEmpty() && phone.isNullOrEmpty()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(web);
            out.writeString(email);
            out.writeInt(claimPlaceCount);
            // writeParcelable stores the object's class with its contents, which is why the reader
            // passes a class loader to readParcelable.
            out.writeParcelable(coverInfo, flags);
            out.writeString(actionType);
            out.writeString(redirectPage);
            out.writeString(phone);
            out.writeString(countryCode);
        }

        companion object {

            const val TYPE_CONTACT = "1"
            const val TYPE_LEARN_MORE = "2"
            const val TYPE_SHOP_NOW = "3"
            const val TYPE_BOOK_NOW = "4"
            const val TYPE_WATCH_MORE = "5"
            const val TYPE_OFF = "6"
            private val serialVersionUID = 1L

            @JvmField val CREATOR: Parcelable.Creator<BizInfo> = object : Parcelable.Creator<BizInfo> {

                override fun createFromParcel(`in`: Parcel): BizInfo {
                    // The non-null assertions depend on the writer having stored non-null values,
                    // which the non-null property types give for the cover and the last four
                    // strings.
                    return BizInfo(`in`.readString(), `in`.readString(), `in`.readInt(), `in`.readParcelable<MediaType>(BizInfo::class.java.classLoader)!!, `in`.readString()!!, `in`.readString()!!,`in`.readString()!!, `in`.readString()!!)
                }

                override fun newArray(size: Int): Array<BizInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Source retention keeps these annotations out of compiled classes; the string codes in the
     * companions are what callers compare against.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class HeadshotType {
        companion object {
            const val PHOTO = "0"
            const val VIDEO = "1"
            const val NONE = "-1"
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class CoverType {
        companion object {
            const val MAP = "0"
            const val PHOTO = "1"
            const val VIDEO = "2"
            const val NONE = "-1"
        }
    }

    /**
     * Produces Gson's nested form with the private_info, public_info and biz_info keys, unlike the
     * flat object built by toJSONObject.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        val obj = JSONObject()

        publicInfo.about?.let {
            obj.put("about", it)
        }

        publicInfo.phone?.let {
            obj.put("phone", it)
        }

        publicInfo.countryCode?.let {
            // A code without a leading plus gets one added, so "44" is sent as "+44" while "+44"
            // is sent unchanged.
            val cc = if (it.startsWith("+")) it else "+$it"
            obj.put("country_code", cc)
        }

        privateInfo.email?.let {
            obj.put("email", it)
        }

        privateInfo.gender?.let {
            obj.put("gender", it)
        }

        privateInfo.birthday?.let {
            obj.put("birthday", it)
        }

        bizInfo.web?.let {
            obj.put("web", it)
        }

        bizInfo.email?.let {
            obj.put("biz_email", it)
        }

        // This and the following three business properties are non-null, so each is always put,
        // even when it holds "".
        bizInfo.phone?.let {
            obj.put("biz_phone", it)
        }

        bizInfo.countryCode?.let {
            obj.put("biz_country_code", it)
        }

        bizInfo.actionType?.let {
            obj.put("action_type", it)
        }

        bizInfo.redirectPage?.let {
            obj.put("redirect_page", it)
        }

        // Always sent as false, whatever the profile holds.
        obj.put("is_avatar", false)

        return obj
    }

    /**
     * A null value in p leaves the current value alone, while any non-null value, "" included,
     * overwrites it; status ints, claimPlaceCount, coverInfo, currency and browse data are never
     * copied.
     */
    fun update(p: Profile) {
        p.publicInfo.about?.let {
            publicInfo.about = it
        }
        p.publicInfo.phone?.let {
            publicInfo.phone = it
        }
        p.publicInfo.countryCode?.let {
            publicInfo.countryCode = it
        }

        p.privateInfo.email?.let {
            privateInfo.email = it
        }
        p.privateInfo.gender?.let {
            privateInfo.gender = it
        }
        p.privateInfo.birthday?.let {
            privateInfo.birthday = it
        }

        p.bizInfo.email?.let {
            bizInfo.email = it
        }
        p.bizInfo.web?.let {
            bizInfo.web = it
        }
        p.bizInfo.redirectPage?.let {
            bizInfo.redirectPage = it
        }
        p.bizInfo.actionType?.let {
            bizInfo.actionType = it
        }
        // Country code and phone are non-null, so they are always copied, replacing the current
        // values even with "".
        p.bizInfo.countryCode.let {
            bizInfo.countryCode = it
        }
        p.bizInfo.phone.let {
            bizInfo.phone = it
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Nested parts are written in a fixed order (private, public, biz, then the browse-data
        // and currency strings), and CREATOR reads them back in exactly this order, so a change to
        // one side must be matched on the other.
        privateInfo.writeToParcel(out, 0)
        publicInfo.writeToParcel(out, 0)
        bizInfo.writeToParcel(out, 0)
        out.writeString(user_browse_data)
        out.writeString(currency)
    }

    companion object {
        private val serialVersionUID = 1L

        @JvmField
        val CREATOR: Parcelable.Creator<Profile> = object : Parcelable.Creator<Profile> {
            override fun createFromParcel(`in`: Parcel): Profile {
                // Each nested CREATOR consumes its own fields from the shared Parcel in write
                // order, then browse data and currency are read; a null currency becomes "".
                return Profile(PrivateInfo.CREATOR.createFromParcel(`in`), PublicInfo.CREATOR.createFromParcel(`in`), BizInfo.CREATOR.createFromParcel(`in`), `in`.readString()).apply {
                    currency = `in`.readString() ?: ""
                }
            }

            override fun newArray(size: Int): Array<Profile?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun createNew(): Profile {
            val profile = Profile()
            profile.publicInfo.about = null
            profile.publicInfo.phone = null
            profile.publicInfo.countryCode = null

            profile.privateInfo.email = null
            profile.privateInfo.gender = null
            profile.privateInfo.birthday = null
            profile.bizInfo.email = null
            profile.bizInfo.web = null
            return profile
        }

        @JvmStatic
        fun parse(obj: JSONObject?): Profile {
            // A null obj becomes the string "null" through Kotlin's nullable toString, Gson
            // returns null for it, and the elvis falls back to a default Profile.
            return Gson().fromJson(obj.toString(), Profile::class.java) ?: Profile()
        }
    }
}
