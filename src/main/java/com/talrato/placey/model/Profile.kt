/*
 * Holds a user's profile, filled in place from a server JSON object whose short keys are grouped
 * under the "b", "s", "p" and "d" sub-objects, and sent back as a flat JSON object that holds only
 * the editable personal fields. Nested classes read their own sub-object through fromJSONObject
 * and write themselves to a Parcel. Parcel reads are positional, so each CREATOR must read fields
 * in exactly the order its writeToParcel writes them. mergeFrom copies non-null editable fields
 * from another Profile, and parseJson builds a fresh instance from JSON.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.app.util.json.JSONSerializer
import com.talrato.app.util.json.JSONDeserializer
import com.talrato.placey.model.poi.LatestPost
import com.talrato.placey.model.poi.Place
import com.google.common.base.MoreObjects
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * 使用者資料
 */
class Profile(

        @JvmField var about: String? = null,

        var location: String? = null,

        @JvmField var email: String? = null,

        @JvmField var phone: String? = null,

        @JvmField var countryCode: String? = null,

        var gender: String? = null,

        @JvmField var birthday: String? = null,

        var currency: String = "",

        var place: Place = Place(),

        var post: LatestPost = LatestPost(),

        @JvmField var biz: Biz = Biz(),

        var userSubscribe: UserSubscribe = UserSubscribe(),

        @JvmField var account: AccountInfo = AccountInfo(),

        /**
         * 擁有的所有徽章總數量
         */
        var allBadgeCount: Int = 0,

        var badge: Badge = Badge(),

        var hType: String = "0",

        var bizCollection: BizCollection = BizCollection()


) : JSONSerializer, Cloneable, Serializable, Parcelable {

    /**
     * A profile counts as empty only while every nullable personal field is null and biz has no
     * id, web or email; fromJson fills fields with optString, which gives empty strings rather
     * than null, so a profile parsed with a "p" or "d" object is not empty.
     */
    fun isEmptyProfile() = about == null && location == null && email == null && phone == null && countryCode == null && gender == null && birthday == null && biz.isEmpty

    /**
     * Holds the JSON text last passed to fromJson; it stays null until a non-null object is
     * parsed.
     */
    var raw: String? = null
        private set

    /**
     * Object.clone makes a shallow copy, so the copy shares nested objects such as biz, account,
     * place and post with the original.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    override fun toJSONArray(): JSONArray = JSONArray().put(toJSONObject())

    /**
     * Writes only non-null fields, so a field left null is left out of the body rather than sent
     * as null; the keys here are long names, unlike the short keys that fromJson reads.
     */
    override fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            if (about != null) put("about", about)
            if (location != null) put("location", location)
            if (email != null) put("email", email)
            if (phone != null) put("phone", phone)
            // The stored code has no plus sign, because fromJson strips it, so one is added for
            // output: "886" becomes "+886", while "+886" is sent unchanged.
            if (countryCode != null) put("country_code", if (countryCode!!.startsWith("+")) countryCode else "+" + countryCode)
            if (gender != null) put("gender", gender)
            if (birthday != null) put("birthday", birthday)
            // biz
            biz.web?.let { put("web", it) }
            biz.email?.let { put("bEmail", it) }
        }
    }

    /**
     * Only post and place appear in the text, so personal fields stay out of logs that use
     * toString.
     */
    override fun toString() = MoreObjects.toStringHelper(this)
            .add("post", post)
            .add("place", place)
            .toString()

    /**
     * Returns this, so calls can chain; null input changes nothing. Each sub-object is optional,
     * and one that is missing keeps the current values, but a present one overwrites its fields,
     * with absent keys becoming empty strings.
     */
    fun fromJson(json: JSONObject?): Profile {

        if (json == null) return this

        raw = json.toString()

        json.optJSONObject("b")?.let {
            biz.fromJSONObject(it)
        }

        json.optJSONObject("s")?.let {
            userSubscribe.fromJSONObject(it)
        }

        // The same "p" object also feeds AccountInfo, which reads its own keys from it.
        json.optJSONObject("p")?.let {
            email = it.optString("e")
            gender = it.optString("g")
            birthday = it.optString("b")
            currency = it.optString("c")

            account.fromJSONObject(it)
        }

        json.optJSONObject("d")?.let {
            about = it.optString("a")
            location = it.optString("l")
            phone = it.optString("p")
            countryCode = it.optString("c")
            // Strips one leading plus, the reverse of toJSONObject: "+886" becomes "886".
            countryCode = countryCode?.let { if (it.startsWith("+")) it.substring(1) else it }
            // place is replaced by a newly parsed object, while post is updated in place.
            place = Place.parse(it.optJSONObject("is"))
            post.fromJson(it.optJSONObject("ts"))
            hType = it.optString("h")

            // get user badge count
            if (it.has("bge")) {
                allBadgeCount = it.optJSONObject("bge").optInt("bgeItemCnt")
                badge.parseFrom(it.optJSONObject("bge").optJSONObject("info"))
            }

            // When "bc" is missing, null is passed and BizCollection.fromJSONObject leaves the
            // collection unchanged.
            bizCollection.fromJSONObject(it.optJSONObject("bc"))
        }

        return this
    }

    /**
     * Only non-null values from p are copied, so null never clears a field, but an empty string
     * does overwrite. Currency, place, post, account, badge and subscription data are not merged.
     */
    fun mergeFrom(p: Profile) {
        p.about?.let { about = it }
        p.location?.let { location = it }
        p.email?.let { email = it }
        p.phone?.let { phone = it }
        p.countryCode?.let { countryCode = it }
        p.gender?.let { gender = it }
        p.birthday?.let { birthday = it }
        p.biz.email?.let { biz.email = it }
        p.biz.web?.let { biz.web = it }
    }

    class Biz(
            var id: String? = null,

            var cType: String = "0",

            @JvmField var web: String? = null,
            @JvmField var email: String? = null


    ) : JSONDeserializer<Biz>, Serializable, Parcelable {

        companion object {
            @Transient
            private val serialVersionUID = 1L

            @JvmField val CREATOR: Parcelable.Creator<Biz> = object : Parcelable.Creator<Biz> {
                // Reads id, cType, web and email in the same order that writeToParcel writes them.
                override fun createFromParcel(parcel: Parcel) = Biz(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString())
                override fun newArray(size: Int) = arrayOfNulls<Biz>(size)
            }
        }

        /**
         * cType is not checked, because it always holds a value.
         */
        val isEmpty: Boolean get() = id == null && web == null && email == null

        override fun fromJSONObject(json: JSONObject?) = this.apply {
            if (json != null) {
                id = json.optString("i")
                cType = json.optString("c")
                web = json.optString("w")
                email = json.optString("e")
                // A missing or empty "c" falls back to "0", the same value as the constructor
                // default.
                if (TextUtils.isEmpty(cType)) cType = "0"
            }
        }

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(id)
                writeString(cType)
                writeString(web)
                writeString(email)
            }
        }

    }


    class UserSubscribe(
            var cover: ServiceState = ServiceState(),
            var album: ServiceState = ServiceState(),
            var contact: ServiceState = ServiceState(),
            var promote: ServiceState = ServiceState()
    ) : JSONDeserializer<UserSubscribe>, Serializable, Parcelable {

        companion object {
            @Transient
            private val serialVersionUID = 1L

            @JvmField val CREATOR: Parcelable.Creator<UserSubscribe> = object : Parcelable.Creator<UserSubscribe> {
                // Reads the four states in the order cover, album, contact, promote, matching
                // writeToParcel.
                override fun createFromParcel(parcel: Parcel) = UserSubscribe(
                        ServiceState.CREATOR.createFromParcel(parcel),
                        ServiceState.CREATOR.createFromParcel(parcel),
                        ServiceState.CREATOR.createFromParcel(parcel),
                        ServiceState.CREATOR.createFromParcel(parcel))
                override fun newArray(size: Int) = arrayOfNulls<UserSubscribe>(size)
            }
        }

        override fun fromJSONObject(json: JSONObject?) = this.apply {
            if (json != null) {
                // Each state is replaced by a new ServiceState; when its key is missing,
                // fromJSONObject(null) leaves state and expAt at 0.
                cover = ServiceState().fromJSONObject(json.optJSONObject("cover"))
                album = ServiceState().fromJSONObject(json.optJSONObject("album"))
                contact = ServiceState().fromJSONObject(json.optJSONObject("contact"))
                promote = ServiceState().fromJSONObject(json.optJSONObject("promote"))
            }
        }

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            cover.writeToParcel(parcel, 0)
            album.writeToParcel(parcel, 0)
            contact.writeToParcel(parcel, 0)
            promote.writeToParcel(parcel, 0)
        }

    }


    class ServiceState(
            var state: Int = 0,

            var expAt: Int = 0
    ) : JSONDeserializer<ServiceState>, Serializable, Parcelable {

        companion object {
            @Transient
            private val serialVersionUID = 1L

            @JvmField val CREATOR: Parcelable.Creator<ServiceState> = object : Parcelable.Creator<ServiceState> {
                override fun createFromParcel(parcel: Parcel) = ServiceState(
                        parcel.readInt(),
                        parcel.readInt())
                override fun newArray(size: Int) = arrayOfNulls<ServiceState>(size)
            }
        }

        /**
         * Only state 1 counts as active; any other value, including the default 0, is inactive.
         */
        val isActive: Boolean
            get() = state == 1

        override fun fromJSONObject(json: JSONObject?) = this.apply {
            if (json != null) {
                state = json.optInt("state")
                expAt = json.optInt("expAt")
            }
        }

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeInt(state)
                writeInt(expAt)
            }
        }

    }

    class AccountInfo(
            @JvmField var uidModified: Boolean = false,
            @JvmField var passwordModified: Boolean = false,
            @JvmField var facebookBinding: Boolean = false,
            @JvmField var googleBinding: Boolean = false,
            var latestCollectionTimestamp: Long = 0,
            var commentLevel: Int = 0,
            var previewOnWifiEnabled: Boolean = true
    ) : JSONDeserializer<AccountInfo>, Serializable, Parcelable {

        companion object {
            @Transient
            private val serialVersionUID = 1L

            @JvmField val CREATOR: Parcelable.Creator<AccountInfo> = object : Parcelable.Creator<AccountInfo> {
                // Booleans travel as ints 1 or 0 and are read back as true for any nonzero value,
                // in the same order that writeToParcel writes them.
                override fun createFromParcel(parcel: Parcel) = AccountInfo(
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readLong(),
                        parcel.readInt(),
                        parcel.readInt() != 0)
                override fun newArray(size: Int) = arrayOfNulls<AccountInfo>(size)
            }
        }

        override fun fromJSONObject(json: JSONObject?) = this.apply {
            if (json != null) {
                // The server flags are inverted, with 0 meaning modified. optInt also gives 0 for
                // a missing key, so an absent "us" counts as modified, while {"us":1} gives
                // uidModified false.
                uidModified = json.optInt("us") == 0     // us = 0 : modified
                passwordModified = json.optInt("ps") == 0 // ps = 0 : modified
                facebookBinding = json.optInt("fb") != 0
                googleBinding = json.optInt("gp") != 0
                latestCollectionTimestamp = json.optLong("t")
                commentLevel = json.optInt("ac")
                // The constructor default is true, but a parsed object without this key gets
                // false, because optInt returns 0.
                previewOnWifiEnabled = json.optInt("preview_on_wifi") != 0
            }
        }

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeInt(if (uidModified) 1 else 0)
                writeInt(if (passwordModified) 1 else 0)
                writeInt(if (facebookBinding) 1 else 0)
                writeInt(if (googleBinding) 1 else 0)
                writeLong(latestCollectionTimestamp)
                writeInt(commentLevel)
                writeInt(if (previewOnWifiEnabled) 1 else 0)
            }
        }

        /**
         * True when either the uid or the password is still unmodified: us=1 and ps=0 gives
         * uidModified false, so the result is true.
         */
        val isIncomplete: Boolean
            get() = !uidModified || !passwordModified

    }

    class BizCollection(
            var count: Int = 0,
            var bizUser: User? = null) : JSONDeserializer<BizCollection>, Serializable, Parcelable {

        companion object {
            @Transient
            private val serialVersionUID = 1L

            @JvmField val CREATOR: Parcelable.Creator<BizCollection> = object : Parcelable.Creator<BizCollection> {
                // bizUser may be null; readParcelable then returns null, matching what
                // writeParcelable writes for null.
                override fun createFromParcel(parcel: Parcel) = BizCollection(
                        parcel.readInt(),
                        parcel.readParcelable(BizCollection::class.java.classLoader))
                override fun newArray(size: Int) = arrayOfNulls<BizCollection>(size)
            }
        }

        override fun fromJSONObject(json: JSONObject?) = this.apply {
            if (json != null) {
                count = json.optInt("c")
                bizUser = User.createFromJsonArray(json.optJSONArray("u"))
            }
        }

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(count)
            parcel.writeParcelable(bizUser, flags)
        }

    }

    companion object {

        @Transient
        private val serialVersionUID = 1L

        /**
         * The explicit nulls match the constructor defaults, so the result satisfies
         * isEmptyProfile.
         */
        @JvmStatic fun newBlank() = Profile().apply {
            about = null
            location = null
            email = null
            phone = null
            countryCode = null
            gender = null
            birthday = null
            biz.email = null
            biz.web = null
        }

        /**
         * Null input gives a Profile with all default values.
         */
        fun parseJson(json: JSONObject?) = Profile().fromJson(json)

        @JvmField val CREATOR: Parcelable.Creator<Profile> = object : Parcelable.Creator<Profile> {
            // The argument order matches writeToParcel: eight strings from about to currency, then
            // place, post, biz, userSubscribe, account, the badge count, badge, hType and
            // bizCollection. A new field must be written and read at the same position.
            override fun createFromParcel(parcel: Parcel) = Profile(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    Place.CREATOR.createFromParcel(parcel),
                    LatestPost.CREATOR.createFromParcel(parcel),
                    Biz.CREATOR.createFromParcel(parcel),
                    UserSubscribe.CREATOR.createFromParcel(parcel),
                    AccountInfo.CREATOR.createFromParcel(parcel),
                    parcel.readInt(),
                    Badge.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    BizCollection.CREATOR.createFromParcel(parcel))
            override fun newArray(size: Int) = arrayOfNulls<Profile>(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(about)
            writeString(location)
            writeString(email)
            writeString(phone)
            writeString(countryCode)
            writeString(gender)
            writeString(birthday)
            writeString(currency)
            // Nested objects write themselves directly rather than through writeParcelable, so no
            // class name goes into the parcel, and CREATOR reads them back with their own
            // CREATORs.
            place.writeToParcel(parcel, 0)
            post.writeToParcel(parcel, 0)
            biz.writeToParcel(parcel, 0)
            userSubscribe.writeToParcel(parcel, 0)
            account.writeToParcel(parcel, 0)
            writeInt(allBadgeCount)
            badge.writeToParcel(parcel, 0)
            writeString(hType)
            bizCollection.writeToParcel(parcel, 0)
        }
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

}
