/*
 * Models a place as delivered in JSON and moves it between Gson JSON and Android parcels. It
 * bundles the place itself, its post and follower counts, the viewer's follow state, contact and
 * opening details, a type level, a business owner, a linked post, a claim flag and extra lists.
 * Gson covers every non-transient field, so toString, toJSONObject and clone all share one JSON
 * form. Parcelling is written by hand: each writeToParcel and its CREATOR must handle the same
 * fields in the same order. Fields declared in the class body are left out of the parcel.
 */
package com.talrato.placey.model.poi

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.TagPost
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.PostMin
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.User
import com.google.android.gms.maps.model.LatLng
import com.google.common.base.MoreObjects
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

/**
 * Every constructor argument has a default, so GeoInfo() builds an empty place. The parameter
 * order is also the order in which createFromParcel passes parcel values. more has no
 * SerializedName, so its JSON key is its own field name.
 */
class GeoInfo(
        @SerializedName("poi")
        @JvmField var place: Place = Place(),
        @SerializedName("count")
        @JvmField var count: GeoCount = GeoCount(),
        @SerializedName("relation")
        @JvmField var relation: GeoRelation = GeoRelation(),
        @SerializedName("detail")
        @JvmField var detail: Detail = Detail(),
        @SerializedName("type")
        @JvmField var type: Int = LEVEL_NORMAL,
        @SerializedName("business_owner")
        @JvmField var biz: User = User(),
        @SerializedName("post")
        @JvmField var postMin: PostMin = PostMin(),
        @SerializedName("allow_claim")
        @JvmField var allowClaim: Boolean = false,
        @JvmField var more: MoreDetail = MoreDetail()) : Serializable, Cloneable, Parcelable {
    /**
     * Has no SerializedName, so Gson uses its field name. It is not parcelled, so a parcelled copy
     * always comes back false.
     */
    @JvmField var queried = false

    /** The place's pop-in campaign (an empty id when it has none); not parcelled either. */
    @SerializedName("pop_in")
    @JvmField var popIn: PopIn = PopIn()

    /**
     * Checks only the id, so a pop-in that carries other data but an empty id still counts as
     * absent.
     */
    fun hasPopIn() = popIn.id.isNotEmpty()

    /**
     * Parses the Gson text from toString, so the result also holds the fields that the parcel
     * leaves out.
     */
    fun toJSONObject() = JSONObject(this.toString())

    /**
     * A linked post counts as present only when its id is neither null nor empty, as
     * TextUtils.isEmpty judges.
     */
    fun hasPost() = !TextUtils.isEmpty(postMin.id)
    fun hasValidName() = !TextUtils.isEmpty(place.name)
    fun hasValidPosition() = place.hasValidPosition()
    fun isMine() = biz.isMe
    /**
     * A place counts as claimed once its business owner has a non-empty id.
     */
    fun isClaimed() = !TextUtils.isEmpty(biz.id)

    /**
     * Two instances are equal when they are the same object or wrap equal places, and every other
     * field is ignored. hashCode uses only place so that it stays consistent with this.
     */
    override fun equals(other: Any?) = super.equals(other) || other is GeoInfo && other.place == place
    override fun hashCode() = place.hashCode()
    override fun toString(): String = Gson().toJson(this)
    /**
     * Copies by writing JSON and reading it back, so Gson builds new nested objects for every
     * serialized field rather than sharing them.
     */
    public override fun clone(): GeoInfo = Gson().fromJson(Gson().toJson(this), GeoInfo::class.java)

    companion object {
        private const val serialVersionUID = 1L
        private val TAG: String = GeoInfo::class.java.simpleName

        @JvmStatic
        fun from(poi: PointOfInterest) = GeoInfo().apply { place = poi.place; count = poi.count }
        @JvmStatic
        fun parse(obj: JSONObject?): GeoInfo = Gson().fromJson(obj.toString(), GeoInfo::class.java) ?: GeoInfo()
        // Values for type. LEVEL_NORMAL is the constructor default.
        const val LEVEL_NORMAL = 0
        const val LEVEL_ADMIN_AREA = 1

        @JvmField val CREATOR: Parcelable.Creator<GeoInfo> = object : Parcelable.Creator<GeoInfo> {
            // Reads in exactly the order writeToParcel writes: place, count, relation, detail,
            // type, biz, postMin, allowClaim as an int, then more. Reordering either side shifts
            // every later read.
            override fun createFromParcel(parcel: Parcel) = GeoInfo(
                    Place.CREATOR.createFromParcel(parcel),
                    GeoCount.CREATOR.createFromParcel(parcel),
                    GeoRelation.CREATOR.createFromParcel(parcel),
                    Detail.CREATOR.createFromParcel(parcel),
                    parcel.readInt(),
                    parcel.readParcelable<User>(GeoInfo::class.java.classLoader)!!,
                    PostMin.CREATOR.createFromParcel(parcel),
                    parcel.readInt() != 0,
                    MoreDetail.CREATOR.createFromParcel(parcel))
            override fun newArray(size: Int): Array<GeoInfo?> = arrayOfNulls(size)
        }
    }

    /**
     * These read through to place, so they follow any replacement of the place field.
     */
    val id: String get() = place.id
    val name: String get() = place.name
    val position: LatLng get() = place.position

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        place.writeToParcel(dest, 0)
        count.writeToParcel(dest, 0)
        relation.writeToParcel(dest, 0)
        detail.writeToParcel(dest, 0)
        dest.writeInt(type)
        // Unlike the other nested objects, biz is written through writeParcelable, which records
        // its class. The reader must therefore use readParcelable with a class loader. The
        // non-null assertion there holds because biz is a non-null type.
        dest.writeParcelable(biz, flags)
        postMin.writeToParcel(dest, 0)
        // Booleans travel as ints, and every reader here treats any non-zero value as true.
        dest.writeInt(if (allowClaim) 1 else 0)
        more.writeToParcel(dest, 0)
    }

    ////////////////////////////////////////////
//  class: GeoCount
///////////////////////////////////////////
    class GeoCount(@SerializedName("post_count") @JvmField var postCount : Int = 0,
                   @SerializedName("follower_count") @JvmField var followerCount : Int = 0) : Serializable, Parcelable {
        override fun toString() : String = Gson().toJson(this)
        companion object {
            private const val serialVersionUID = 1L
            @JvmField val CREATOR: Parcelable.Creator<GeoCount> = object : Parcelable.Creator<GeoCount> {
                // Kotlin evaluates arguments left to right, so the first int read becomes
                // postCount, matching the write order.
                override fun createFromParcel(parcel: Parcel): GeoCount = GeoCount(parcel.readInt(), parcel.readInt())
                override fun newArray(size: Int): Array<GeoCount?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(postCount)
            dest.writeInt(followerCount)
        }
    }

    ////////////////////////////////////////////
//  class: GeoRelation
///////////////////////////////////////////
    class GeoRelation(@SerializedName("is_following") @JvmField var isFollowing : Boolean = false,
                      @SerializedName("is_attention") @JvmField var isAttention : Boolean = false) : Serializable, Parcelable {
        override fun toString() : String = Gson().toJson(this)
        companion object {
            private const val serialVersionUID = 1L
            @JvmField val CREATOR: Parcelable.Creator<GeoRelation> = object : Parcelable.Creator<GeoRelation> {
                // The first int read becomes isFollowing and the second isAttention, the same
                // order in which writeToParcel writes them.
                override fun createFromParcel(parcel: Parcel): GeoRelation = GeoRelation(parcel.readInt() != 0, parcel.readInt() != 0)
                override fun newArray(size: Int): Array<GeoRelation?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (isFollowing) 1 else 0)
            dest.writeInt(if (isAttention) 1 else 0)
        }
    }

    ////////////////////////////////////////////
//  class: Detail
///////////////////////////////////////////
    class Detail(@SerializedName("closed") @JvmField var closed: Boolean = false,
                 @SerializedName("phone") @JvmField var phone: String = "",
                 @SerializedName("website") @JvmField var website: String = "",
                 @SerializedName("utc_offset") @JvmField var utcOffset: Int = 0,
                 @SerializedName("open_hours") @JvmField var openHours: String = "") : Serializable, Parcelable {
        override fun toString() : String = Gson().toJson(this)
        companion object {
            private const val serialVersionUID = 1L
            @JvmField val CREATOR: Parcelable.Creator<Detail> = object : Parcelable.Creator<Detail> {
                // The non-null assertions hold because writeToParcel writes only non-null String
                // fields. The order is closed, phone, website, utcOffset, openHours.
                override fun createFromParcel(parcel: Parcel): Detail = Detail(parcel.readInt() != 0, parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readString()!!)
                override fun newArray(size: Int): Array<Detail?> = arrayOfNulls(size)
            }
        }

        /**
         * Built afresh from openHours on every read, so changes made to the returned object are
         * not kept.
         */
        val businessHours: BusinessHours
            get() {
                return BusinessHours().apply { from(openHours) }
            }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (closed) 1 else 0)
            dest.writeString(phone)
            dest.writeString(website)
            dest.writeInt(utcOffset)
            dest.writeString(openHours)
        }
    }

    ////////////////////////////////////////////
//  class: MoreDetail
///////////////////////////////////////////
    class MoreDetail(
            @JvmField var queried: Boolean = false,
            @JvmField var recentVisits: List<UserStory> = ArrayList(),
            @JvmField var tagPosts: List<TagPost> = ArrayList(),
            @JvmField var nearby: List<Post> = ArrayList()) : Serializable, Parcelable {

        /**
         * Uses Guava's toStringHelper instead of Gson, so unlike the sibling classes this text is
         * not JSON.
         */
        override fun toString() : String {
            val b = MoreObjects.toStringHelper(this)
            b.add("queried", queried)
            b.add("recent_visits", recentVisits)
            b.add("tags", tagPosts)
            b.add("nearby", nearby)
            return b.toString()
        }

        companion object {
            private const val serialVersionUID = 1L
            @JvmField val CREATOR: Parcelable.Creator<MoreDetail> = object : Parcelable.Creator<MoreDetail> {
                override fun createFromParcel(parcel: Parcel): MoreDetail {
                    // Reads queried, then each list as a count followed by that many items,
                    // mirroring writeToParcel.
                    val queried = parcel.readInt() != 0

                    val recentVisits = ArrayList<UserStory>().apply {
                        // The range is built once, so the count is read a single time before the
                        // items. For example, a count of 2 reads two stories, and a count of 0
                        // leaves the list empty.
                        for (i in 0 until parcel.readInt()) add(parcel.readParcelable<UserStory>(MoreDetail::class.java.classLoader)!!)
                    }
                    val tagPosts = ArrayList<TagPost>().apply {
                        // Tag posts and nearby posts are written inline without a class name, so
                        // they must come back through their own CREATOR.
                        for (i in 0 until parcel.readInt()) add(TagPost.CREATOR.createFromParcel(parcel))
                    }
                    val nearby = ArrayList<Post>().apply {
                        for (i in 0 until parcel.readInt()) add(Post.CREATOR.createFromParcel(parcel))
                    }
                    return MoreDetail(queried, recentVisits, tagPosts, nearby)
                }
                override fun newArray(size: Int): Array<MoreDetail?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (queried) 1 else 0)

            dest.writeInt(recentVisits.size)
            // Stories are written with writeParcelable, which prefixes their class, and this
            // matches the readParcelable call in createFromParcel.
            for (item in recentVisits) dest.writeParcelable(item, flags)
            dest.writeInt(tagPosts.size)
            for (item in tagPosts) item.writeToParcel(dest, 0)
            dest.writeInt(nearby.size)
            for (item in nearby) item.writeToParcel(dest, 0)
        }
    }

    /** How many users are at the place now (its "stats"); not parcelled. */
    @SerializedName("stats")
    @JvmField var stats: Stats = Stats()

    /**
     * Only Serializable, not Parcelable, in line with stats staying out of writeToParcel.
     */
    class Stats(@SerializedName("users") @JvmField var users: Int = 0) : Serializable
}
