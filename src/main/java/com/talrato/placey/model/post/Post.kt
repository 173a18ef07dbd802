/*
 * Post is a feed post model that can be built from JSON by Gson, sent between Android components
 * as a Parcelable, and copied by a Gson round trip. Campaign data lives in a nested Campaign
 * object; several properties below only read and write through to it. The parcel format is fixed
 * by the order of the writes in writeToParcel, which CREATOR must read back in the same order.
 * Properties declared in the class body are left out of the parcel, so an unparcelled Post has
 * their default values.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.Tags
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.util.FeedUtils
import com.google.common.collect.Lists
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import org.json.JSONException
import org.json.JSONObject

data class Post(
    @JvmField
    @SerializedName("post_id")
    var id: String,
    @JvmField
    var provider: String = Provider.FEED,
    @JvmField
    @SerializedName("created_at")
    var createdAt: Long = 0,
    @JvmField
    @SerializedName("rotation")
    var rotation: String = "",
    @JvmField
    @SerializedName("desc")
    var description: String = "",
    @JvmField
    @SerializedName("owner")
    var owner: User = User(),
    @JvmField
    @SerializedName("is_favorite")
    var isFavorite: Boolean = false,
    @JvmField
    @SerializedName("is_official")
    var isOfficial: Boolean = false,
    @JvmField
    @SerializedName("is_private")
    var privateInt: Int = 0,
    @JvmField
    @SerializedName("is_booster")
    var isBooster: Boolean = false,
    @JvmField
    @SerializedName("is_collect")
    var isCollect: Boolean = false,
    @JvmField
    @SerializedName("duration")
    var duration : Long = 0,
    @JvmField
    @SerializedName("geo")
    var geo: GeoInfo = GeoInfo(),
    @JvmField
    @SerializedName("count")
    var count: PostCount = PostCount(),
    @JvmField
    @SerializedName("display_resources")
    var displayResources: DisplayResources = DisplayResources(),
    @JvmField
    @SerializedName("campaign")
    var campaign: Campaign = Campaign(),
    @JvmField
    @SerializedName("pool")
    var pool: String = "",
    @JvmField
    @SerializedName("interest_scores")
    var interest_scores: String = "",
    @JvmField
    @SerializedName("repost")
    var repost: Repost = Repost(),
    @JvmField
    var hashtags: Tags = Tags(),
    @JvmField
    var usertags: Tags = Tags(),
    @JvmField
    var showroomId: String = "",
    @JvmField
    var placement: String = "",
    @JvmField
    var stackCount: Int = 0,
    @JvmField
    var isSuggestUserPost: Boolean = false,
    @JvmField
    var suggestUsers: MutableList<UserPosts> = Lists.newArrayList(),
    @JvmField
    var entry: Int = 0,
    @JvmField
    var hashtag: String = ""): Cloneable, Serializable, Parcelable {

    /** Set by the server when the post's media changed and must be loaded again (not parcelled). */
    @SerializedName("need_reload")
    @JvmField var needReload: Boolean = false

    // Stays at -1 until an upload reports progress; isUploading is true for any value of 0 or
    // more, so 0 already counts as uploading.
    @JvmField
    var _uploadingProgress = -1 // 負值: 未上傳
    fun isUploading(): Boolean { return _uploadingProgress >= 0 }

    // Action and Provider only group string constants; with SOURCE retention the annotations are
    // gone after compiling, so nothing checks at runtime that a field holds one of these values.
    @Retention(AnnotationRetention.SOURCE)
    annotation class Action {
        companion object {
            const val POST = "post"
            const val LIKE = "like"
            const val UNLIKE = "unlike"
            const val DELETE = "delete"
            const val REPOST = "repost"
            const val ADD_REPLY = "add_reply"
            const val REMOVE_REPLY = "remove_reply"
            const val MODIFY = "modify"
            const val REFRESH = "refresh"
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class Provider {
        companion object {
            const val FEED = "feed"
            const val REPOST = "repost"
        }
    }

    // The no-argument constructor gives an empty id and the FEED provider; parse(null) returns a
    // Post built this way.
    constructor() : this("", Provider.FEED)

    constructor(id: String) : this(id, Provider.FEED)

    // Holds the post's favorite, reply and view counts; invalid is declared in the body, so it is
    // not parcelled and is false after unparcelling.
    data class PostCount(@JvmField var favorites: Int = 0, @JvmField var replies: Int = 0, @JvmField var views: Int = 0) : Cloneable, Serializable, Parcelable {
        var invalid = false

        @Throws(CloneNotSupportedException::class)
        public override fun clone(): Any {
            // A field-by-field copy is enough here because the three counts are plain ints, so the
            // copy shares no state with the original.
            return super.clone()
        }

        override fun toString(): String {
            return Gson().toJson(this)
        }

        companion object {
            private const val serialVersionUID: Long = 1

            @JvmField val CREATOR = object : Parcelable.Creator<PostCount> {
                // Reads the three ints in the order writeToParcel writes them: favorites, replies,
                // views.
                override fun createFromParcel(parcel: Parcel) = PostCount(parcel.readInt(), parcel.readInt(), parcel.readInt())

                override fun newArray(size: Int): Array<PostCount?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(favorites)
            parcel.writeInt(replies)
            parcel.writeInt(views)
        }
    }

    @JvmField
    var _isSelected = false
    @JvmField
    var local_selected = false // 是否為選過的 local post

    @JvmField
    var _isMute = false

    // @Transient keeps the ad out of Gson output, so toString and clone do not carry it.
    @Transient
    @JvmField
    var instream: AdsPost? = null // the in-stream ad shown after this post

    @JvmField
    var failedTask: PublishTask? = null

    fun isUploadFailed(): Boolean {
        return failedTask != null
    }

    // Two Posts are equal if they are the same instance, or if they have the same id and the same
    // campaign cmp_id. For example, id "a" with cmp_id "1" and id "a" with cmp_id "2" are not
    // equal.
    override fun equals(other: Any?): Boolean {
        var ret = false
        if (other is Post)
            ret = other.id == id && other.campaign != null && other.campaign.cmp_id == campaign.cmp_id
        return super.equals(other) || ret
    }

    // Makes a new Post from a PostMin by writing it to JSON and reading it back, matching on the
    // serialized field names; the receiver is neither read nor changed.
    fun from(postMin: PostMin): Post {
        return Gson().fromJson(Gson().toJson(postMin), Post::class.java)
    }

    // Hashing only the id is consistent with equals, because equal posts always share an id.
    override fun hashCode() = id.hashCode()

    @JvmField
    var local_id = 0

    @Throws(JSONException::class)
    fun toJSONObject() = JSONObject(this.toString())

    override fun toString(): String {
        return Gson().toJson(this)
    }

    // The copy is made by a Gson round trip, so nested objects are new instances, not shared ones.
    public override fun clone(): Post {
        return Gson().fromJson(Gson().toJson(this), Post::class.java)
    }

    // A post is handled as a single segment: it starts at 0 and lasts duration, and the index or
    // time argument is ignored.
    fun getSegmentCount() = 1

    fun getSegmentStart(index: Int) = 0

    fun getSegmentDuration(index: Int) = duration

    fun getSegmentIndex(time: Int) = 0

    var isFromDiscoverFilter: Boolean = false

    // These properties keep no state of their own; they read and write the matching fields of
    // campaign.
    var actionType: String
        get() { return campaign.actionType }
        set(value) { campaign.actionType = value }

    var adId: String
        get() { return campaign.ad_id  }
        set(value) { campaign.ad_id = value }

    var bizUrl: String
        get() { return campaign.bizUrl  }
        set(value) { campaign.bizUrl = value }

    // The getter reads the campaign's flag; the setter stores the local field and the campaign's flag.
    var isInsight: Boolean = false
        get() { return campaign.isInsight  }
        set(value) { field = value; campaign.isInsight = value }

    var cmpId: String
        get() { return campaign.cmp_id  }
        set(value) { campaign.cmp_id = value }

    var cmpOwner: User
        get() { return campaign.cmp_owner  }
        set(value) { campaign.cmp_owner = value }

    var cmpStatus: Int
        get() { return campaign.status  }
        set(status) { campaign.status = status }

    val postId: String
        get() { return id  }

    var msg: String
        get() { return campaign.msg  }
        set(value) { campaign.msg = value }

    // True only when FeedUtils.isSantaSticker accepts this post's id.
    val isOfficialPopIn
        get() = FeedUtils.isSantaSticker(id)

    // Only privateInt == 1 reads as private, so 0, 2 or -1 all give false; the setter only ever
    // stores 1 or 0.
    var isPrivate
        @JvmName("isPrivate") get() = privateInt == 1
        set(value) { privateInt = if(value) 1 else 0 }

    companion object {
        private const val serialVersionUID: Long = 1

        /**
         * The entry field defaults to 0, which is ENTRY_OTHER.
         */
        const val ENTRY_OTHER = 0
        const val ENTRY_24HR_AVATAR = 1
        const val ENTRY_JOURNEY = 2
        const val ENTRY_BUBBLE = 3
        const val ENTRY_HASHTAG = 4
        const val ENTRY_PROFILE = 5
        const val ENTRY_OTHER_PROFILE = 6

        @JvmField val CREATOR = object : Parcelable.Creator<Post> {
            override fun createFromParcel(parcel: Parcel): Post {
                // The arguments follow the constructor's parameter order, which matches the write
                // order in writeToParcel. Nested objects are read straight through their CREATORs
                // because they were written without a class-name header. The !! on each readString
                // fails only if a null was written, and every string written here comes from a
                // non-null property.
                return Post(
                    parcel.readString()!!, parcel.readString()!!,
                    parcel.readLong(), parcel.readString()!!, parcel.readString()!!, parcel.readParcelable<User>(Post::class.java.classLoader)!!,
                    parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt(), parcel.readInt() != 0, parcel.readInt() != 0,
                    parcel.readLong(),
                    GeoInfo.CREATOR.createFromParcel(parcel),
                    PostCount.CREATOR.createFromParcel(parcel),
                    DisplayResources.CREATOR.createFromParcel(parcel),
                    Campaign.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!, parcel.readString()!!,
                    Repost.CREATOR.createFromParcel(parcel),
                    parcel.readSerializable() as Tags, parcel.readSerializable() as Tags,
                    parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readInt() != 0,
                    parcel.readInt().let { size ->
                        ArrayList<UserPosts>(size).apply {
                            // Reads exactly as many entries as the count written before them. A
                            // count of 0 gives an empty list.
                            repeat(size) {
                                add(UserPosts.CREATOR.createFromParcel(parcel))
                            }
                        }
                    },
                    parcel.readInt(), parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Post?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun parse(obj: JSONObject?): Post {
            // Any fields missing from the JSON get whatever Gson leaves in them, so they may not
            // match the constructor defaults.
            return if(obj == null) Post() else Gson().fromJson(obj.toString(), Post::class.java)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // Any field added, removed or moved here must be changed at the same place in
    // CREATOR.createFromParcel, or every later value will be read into the wrong field.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(provider)
        parcel.writeLong(createdAt)
        parcel.writeString(rotation)
        parcel.writeString(description)
        // owner is the only nested object written with writeParcelable, so it carries its own
        // header and is read back with readParcelable and a class loader.
        parcel.writeParcelable(owner, flags)
        parcel.writeInt(if (isFavorite) 1 else 0)
        parcel.writeInt(if (isOfficial) 1 else 0)
        parcel.writeInt(privateInt)
        parcel.writeInt(if (isBooster) 1 else 0)
        parcel.writeInt(if (isCollect) 1 else 0)
        parcel.writeLong(duration)
        // Nested objects are written with flags 0 straight into the parcel, with no type header;
        // the reader must call the matching CREATOR at this exact position.
        geo.writeToParcel(parcel, 0)
        count.writeToParcel(parcel, 0)
        displayResources.writeToParcel(parcel, 0)
        campaign.writeToParcel(parcel, 0)
        parcel.writeString(pool)
        parcel.writeString(interest_scores)
        repost.writeToParcel(parcel, 0)
        // Tags go through Java serialization, so Tags has to stay Serializable for the parcel to
        // be written.
        parcel.writeSerializable(hashtags)
        parcel.writeSerializable(usertags)
        parcel.writeString(showroomId)
        parcel.writeString(placement)
        parcel.writeInt(stackCount)
        parcel.writeInt(if(isSuggestUserPost) 1 else 0)
        // The size is written first so the reader knows how many UserPosts follow.
        parcel.writeInt(suggestUsers.size)
        suggestUsers.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeInt(entry)
        parcel.writeString(hashtag)
    }
}
