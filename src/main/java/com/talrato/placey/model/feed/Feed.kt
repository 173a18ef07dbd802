/*
 * Holds one post as a mutable model that is filled from server JSON, moved between Android
 * components as a Parcel, deep-copied through Java serialization, and converted into the post
 * model used by the post pages. fromJSONObject writes straight into the existing nested
 * CollectedBy, Stats, Attachment, Tags and DisplayResources objects; geo is replaced only when the
 * JSON carries it. writeToParcel and CREATOR must list the same fields in the same order, because
 * the nested types are written inline rather than as tagged parcelables. The segment helpers split
 * duration into 15-second pieces for clipping, and the last piece absorbs any remainder.
 */
package com.talrato.placey.model.feed

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.placey.model.Tags
import com.talrato.placey.model.User
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.service.publish.PublishTask
import com.talrato.app.util.json.JSONDeserializer
import com.google.common.base.MoreObjects
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Feed / Place 的資料物件
 *
 */
class Feed @JvmOverloads constructor(
                // json root key "p" or root
                var id: String = "",
                var provider: String = "feed",
                var description: String = "",
                var owner: User = User(),
                // json root key "p" or root
                var createdAt: Long = 0,
                var collectedBy: CollectedBy = CollectedBy(),
                var isPopIn: Boolean = false,
                var isChallenge: Boolean = false,
                var isFavorite: Boolean = false,
                var isOfficial: Boolean = false,
                var isPrivate: Boolean = false,
                var duration: Int = 0,// milliseconds
                var geo: GeoInfo = GeoInfo(),
                var attachment: Attachment = Attachment(),
                var stats: Stats = Stats(),
                var hashtags:Tags= Tags(),
                var usertags:Tags= Tags(),
                var showroomId: String = "",
                var displayResources: DisplayResources = DisplayResources()
) : JSONDeserializer<Feed>, Cloneable, Serializable, Parcelable {

    // App用 變數
    var local_id: Int = 0
    /**
     * Along with local_id, these app-side fields are never read from JSON or written to a Parcel,
     * so a Parcel round trip resets them. clone carries them over, because Java serialization
     * copies every non-transient field.
     */
    var local_selected: Boolean = false
    var failedTask: PublishTask? = null

    var _isSelected: Boolean = false
    var _isMute: Boolean = false
    /**
     * The value -1 means no upload is running, and isUploading tests for a value of 0 or more.
     */
    var _uploadingProgress: Int = -1

    /**
     * Updates this instance in place and returns it, so calls can be chained. A null root changes
     * nothing. Missing keys fall back to the org.json defaults (empty string, 0, false), so a
     * partial JSON still overwrites earlier values. provider and showroomId are never touched
     * here.
     */
    override fun fromJSONObject(root: JSONObject?): Feed {
        if (root == null) return this

        this.id = root.optString("id")
        this.description = root.optString("desc")
        this.owner.fromJsonObject(root.optJSONObject("owner") )
        this.createdAt = root.optLong("at")
        this.isFavorite = root.optBoolean("is_favorite")
        this.isOfficial = root.optBoolean("is_official")
        // The server sends privacy as a number, and only exactly 1 counts as private.
        this.isPrivate = root.optInt("isPrv") == 1
        this.duration = root.optInt("duration") // milliseconds
        this.attachment.fromJSONObject(root.optJSONObject("att"))    //attachment
        // Counts arrive as a positional array rather than named keys; Stats.updateFromJson maps
        // the positions.
        this.stats.updateFromJson(root.optJSONArray("count"))    //count
        // When "geo" is absent, the previous GeoInfo is kept.
        root.optJSONObject("geo")?.let { this.geo = GeoInfo.parse(it) }   //geo
        // Runs on every parse, whether or not geo was replaced.
        this.geo.queried = false
        this.hashtags.fromJSONOArray(root.optJSONArray("tags"))   // tags
        this.usertags.fromJSONOArray(root.optJSONArray("uids"))   // uids
        this.collectedBy.updateFromJson(root.optJSONObject("cby"))   // cby
        this.displayResources.updateFromJson(root.optJSONObject("displayResources"))

        // When "cmp" is absent, isPopIn and isChallenge keep their earlier values.
        root.optJSONObject("cmp")?.let { cmp ->
            this.isPopIn = cmp.optBoolean("is_popin")
            this.isChallenge = cmp.optBoolean("is_clg")
        }

        return this
    }

    /**
     * 收集那時的資訊
     */
    class CollectedBy @JvmOverloads constructor(
            var count: Int = 0,
            var is_collect: Boolean = false,
            var user: User? = null
    ) : Cloneable, Serializable, Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order (count, flag as 1/0, user) must match createFromParcel below.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(count)
            dest.writeInt(if (is_collect) 1 else 0)
            dest.writeParcelable(user, flags)
        }

        /**
         * A null root leaves everything as it was. Otherwise count and is_collect are reset to
         * 0/false when their keys are missing, while user is replaced only when a "u" array is
         * present.
         */
        fun updateFromJson(root:JSONObject?):CollectedBy {

            if(root==null)
            {
                return this
            }

            this.count = root.optInt("count")
            this.is_collect = root.optBoolean("is_collect")

            root.optJSONArray("u")?.let {
                this.user=User.createFromJsonArray(it)
            }

            return this
        }

        /**
         * This is a shallow copy: the clone shares the same User instance.
         */
        @Throws(CloneNotSupportedException::class)
        public override fun clone(): Any {
            return super.clone()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is CollectedBy) return false

            return count == other.count
                    && is_collect == other.is_collect
                    && user == other.user
        }

        /**
         * Uses the same three fields as equals, so equal objects hash alike.
         */
        override fun hashCode(): Int {
            var result = count

            result = 31 * result + if (is_collect) 1 else 0

            result = 31 * result + (user?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return MoreObjects.toStringHelper(this)
                    .add("count", count)
                    .add("is_collect", is_collect)
                    .add("u", user)
                    .toString()
        }

        companion object {
            private val serialVersionUID = 1L
            @JvmField @Suppress("unused")
            val CREATOR: Parcelable.Creator<CollectedBy> = object : Parcelable.Creator<CollectedBy> {
                override fun createFromParcel(source: Parcel): CollectedBy {
                    val count = source.readInt()
                    val is_collect = source.readInt() != 0
                    // The read order mirrors writeToParcel.
                    val user = source.readParcelable<User>(CollectedBy::class.java.classLoader)
                    return CollectedBy(count, is_collect, user)
                }

                override fun newArray(size: Int): Array<CollectedBy?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }

    /**
     * Two resource strings for the post. updateFromJson sets both to the empty string when their
     * keys are missing, and a null root leaves them unchanged. The Parcel order is preview, then
     * cover.
     */
    class DisplayResources @JvmOverloads constructor(
            var preview: String = "",
            var cover: String = ""
    ) : Cloneable, Serializable, Parcelable {

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(preview)
            dest.writeString(cover)
        }

        @Throws(CloneNotSupportedException::class)
        public override fun clone(): Any {
            return super.clone()
        }

        fun updateFromJson(root:JSONObject?):DisplayResources {

            if(root==null)
            {
                return this
            }

            this.preview = root.optString("preview")
            this.cover = root.optString("cover")

            return this
        }


        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is DisplayResources) return false

            return preview == other.preview
                    && cover == other.cover
        }

        override fun hashCode(): Int {
            var result = preview.hashCode()
            result = 31 * result + cover.hashCode()
            return result
        }


        override fun toString(): String {
            return MoreObjects.toStringHelper(this)
                    .add("preview", preview)
                    .add("cover", cover)
                    .toString()
        }

        companion object {
            private val serialVersionUID = 1L
            @JvmField @Suppress("unused")
            val CREATOR: Parcelable.Creator<DisplayResources> = object : Parcelable.Creator<DisplayResources> {
                // Reads in the same order as writeToParcel: preview, then cover.
                override fun createFromParcel(source: Parcel): DisplayResources {
                    val preview = source.readString()
                    val cover = source.readString()
                    return DisplayResources(preview, cover)
                }

                override fun newArray(size: Int): Array<DisplayResources?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    val feedId: String
        get() = id

    /**
     * 被收集的次數
     */
    val collectedCount: Int
        get() = collectedBy.count

    /**
     * 收集者 (不是作者本人且 id 不為空時才回傳)
     */
    val collectedByUser: User?
        get() {
            val user = collectedBy.user
            if (user != null && owner != user && !TextUtils.isEmpty(user.id)) {
                return user
            }
            return null
        }

    /**
     * 是否被收集
     *
     * @return
     */
    val isCollected: Boolean
        get() = collectedBy.is_collect


    /**
     * Counts taken from a positional JSON array. For example, [12, 3, 400] gives likes 12, replies
     * 3 and views 400.
     */
    class Stats @JvmOverloads constructor(var likes: Int = 0, var replies: Int = 0, var views: Int = 0) : Cloneable, Serializable, Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(likes)
            dest.writeInt(replies)
            dest.writeInt(views)
        }

        /**
         * A null array leaves the counts as they were. A short array such as [5] gives likes 5,
         * and replies and views become 0 through optInt's default.
         */
        fun updateFromJson(root: JSONArray?): Stats {
            root?.let{
                this.likes = it.optInt(0)
                this.replies = it.optInt(1)
                this.views = it.optInt(2)
            }
            return this
        }


        @Throws(CloneNotSupportedException::class)
        public override fun clone(): Any {
            return super.clone()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is Stats) return false

            return likes == other.likes
                    && replies == other.replies
                    && views == other.views
        }

        override fun hashCode(): Int {
            var result = likes
            result = 31 * result + replies
            result = 31 * result + views
            return result
        }

        override fun toString(): String {
            return MoreObjects.toStringHelper(this)
                    .add("likes", likes)
                    .add("replies", replies)
                    .add("views", views)
                    .toString()
        }

        companion object {
            private val serialVersionUID = 1L
            @JvmField @Suppress("unused")
            val CREATOR: Parcelable.Creator<Stats> = object : Parcelable.Creator<Stats> {
                override fun createFromParcel(source: Parcel): Stats {
                    val likes = source.readInt()
                    val replies = source.readInt()
                    val views = source.readInt()
                    return Stats(likes, replies, views)
                }

                override fun newArray(size: Int): Array<Stats?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    // 是否為 Local ID (the 32-hex StringUtils.random() a publish task gives a post before upload)
    val isLocalId: Boolean
        get() = id.length == 32 && id.all { it in '0'..'9' || it in 'a'..'f' }

    fun hasFailedTask(): Boolean {
        return failedTask != null
    }

    fun isUploading(): Boolean {
        return _uploadingProgress >= 0
    }

    /**
     * Two feeds are equal when they are the same object or share an id, and hashCode uses only id
     * to stay consistent with that. Because id is mutable, changing it while the feed sits in a
     * HashSet or is a HashMap key makes later lookups miss.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) || (other is Feed && other.id == this.id)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this@Feed)
                .add("id", id)
                .add("provider", provider)
                .add("description", description)
                .add("owner", owner)
                .add("attachment", attachment)
                .add("is_favorite", isFavorite)
                .add("is_popin", isPopIn)
                .add("is_challenge", isChallenge)
                .add("is_official", isOfficial)
                .add("is_private", isPrivate)
                .add("duration", duration)
                .add("stats", stats)
                .add("geo", geo)
                .add("tags", hashtags)
                .add("uids", usertags)
                .add("provider", provider)
                .add("collectedBy", collectedBy)
                .add("displayResources", displayResources)
                .toString()
    }

    /**
     * 取得有幾個 segment (每15秒視為一個segment)
     *
     * @return
     */

    val segmentCount:Int
        get() {
            // Anything shorter than 16000 ms is one segment. For example, 15900 ms gives 1, not 2.
            if (duration < SEGMENT_DURATION_MILLISECOND + 1000) return 1
            // A remainder under one second is folded into the previous segment rather than counted
            // as its own. For example, 30500 ms gives 30500 % 15000 = 500, so the result is 2;
            // 31000 ms leaves a remainder of 1000, so the result is 3.
            return if (duration % SEGMENT_DURATION_MILLISECOND < 1000) duration / SEGMENT_DURATION_MILLISECOND else duration / SEGMENT_DURATION_MILLISECOND + 1
        }

    /**
     * 剪輯的起始點 segment 是從 0 開始
     *
     * @param indexOfSegment 是從 0 開始
     * @return
     */
    fun getSegmentStart(indexOfSegment: Int):Int {
        return indexOfSegment * SEGMENT_DURATION_MILLISECOND
    }

    /**
     * 剪輯的長度 預設 15 秒 但也要考慮最後剩餘的長度
     * @param indexOfSegment 是從 0 開始
     * @return
     */
    fun getSegmentLength(indexOfSegment: Int):Int {
        // The last segment takes whatever is left, which can exceed 15 seconds. For example, 30500
        // ms has 2 segments, so index 1 has length 30500 - 15000 = 15500. With a single segment,
        // the length is the whole duration, even 0.
        if (indexOfSegment == segmentCount - 1) {
            return duration - (segmentCount - 1) * SEGMENT_DURATION_MILLISECOND
        }
        return SEGMENT_DURATION_MILLISECOND
    }

    /**
     * 給定某個時間點 時間從 0 開始算  目的是要算出他是落點在哪裡
     * @param atTime 是從 0 開始
     * @return
     */
    fun getSegmentIndexAt(atTime: Int): Int {
        // Checks each segment's half-open range [start, start + length). For example, with 30500
        // ms, atTime 20000 falls in [15000, 30500) and gives 1. Times that are negative or at or
        // past duration match nothing and fall through to the last index.
        val count= segmentCount
        for (i in 0 until count) {
            if (atTime >= getSegmentStart(i) &&
                    atTime < getSegmentStart(i) + getSegmentLength(i)) {
                return i
            }
        }
        return segmentCount - 1
    }

    /**
     * This is a deep copy through a serialization round trip, so nested objects become new
     * instances, unlike the shallow super.clone used by the nested classes. Every object reachable
     * through a non-transient field must be Serializable, or writeObject throws
     * NotSerializableException.
     */
    public override fun clone(): Feed {
        val baos = ByteArrayOutputStream()
        // Try-with-resources
        ObjectOutputStream(baos).use { oos ->
            oos.writeObject(this)
            oos.flush()
        }
        val bais = ByteArrayInputStream(baos.toByteArray())
        ObjectInputStream(bais).use { ois -> return ois.readObject() as Feed }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR reads these in exactly this order. collectedBy, geo, attachment, stats and
     * displayResources are written inline through their own writeToParcel, not through
     * writeParcelable, so CREATOR reads them through each type's CREATOR directly. Adding,
     * removing or reordering a field here needs the same change there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.provider)
        dest.writeString(this.description)
        dest.writeParcelable(this.owner, flags)
        dest.writeLong(this.createdAt)
        this.collectedBy?.writeToParcel(dest, 0)
        dest.writeInt((if (this.isPopIn) 1 else 0))
        dest.writeInt((if (this.isChallenge) 1 else 0))
        dest.writeInt((if (this.isFavorite) 1 else 0))
        dest.writeInt((if (this.isOfficial) 1 else 0))
        dest.writeInt((if (this.isPrivate) 1 else 0))
        dest.writeInt(this.duration)
        this.geo.writeToParcel(dest, 0)
        this.attachment?.writeToParcel(dest, 0)
        this.stats.writeToParcel(dest, 0)
        dest.writeSerializable(this.hashtags)
        dest.writeSerializable(this.usertags)
        dest.writeString(this.showroomId)
        this.displayResources.writeToParcel(dest, 0)
    }

    companion object {

        private val serialVersionUID = 1L

        // 每個 segment 的長度 (毫秒)
        private const val SEGMENT_DURATION_MILLISECOND = 15000

        @JvmField @Suppress("unused")
        val CREATOR: Parcelable.Creator<Feed> = object : Parcelable.Creator<Feed> {

            // Kotlin evaluates arguments left to right, so each read consumes the value that
            // writeToParcel wrote at the same position.
            override fun createFromParcel(source: Parcel): Feed {
                return Feed(
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readParcelable(Feed::class.java.classLoader),
                        source.readLong(),
                        CollectedBy.CREATOR.createFromParcel(source),
                        source.readInt() != 0,
                        source.readInt() != 0,
                        source.readInt() != 0,
                        source.readInt() != 0,
                        source.readInt() != 0,
                        source.readInt(),
                        GeoInfo.CREATOR.createFromParcel(source),
                        Attachment.CREATOR.createFromParcel(source),
                        Stats.CREATOR.createFromParcel(source),
                        source.readSerializable() as Tags,
                        source.readSerializable() as Tags,
                        source.readString(),
                        DisplayResources.CREATOR.createFromParcel(source)

                )
            }

            override fun newArray(size: Int): Array<Feed?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Accepts either a wrapper with the post under "p" or the post at the root. A null json
         * returns a default Feed. If "p" exists but is not an object, optJSONObject yields null,
         * and the untouched default Feed is returned.
         */
        fun parse(json: JSONObject?): Feed {
            val feed = Feed()
            // 資料可能在 "p" 之下, 或直接在 root
            json?.let{
                return  if (it.has("p")) {
                    feed.fromJSONObject(it.optJSONObject("p"))
                } else {
                    feed.fromJSONObject(it)
                }
            }
            return  feed
        }
    }

    /** This feed as the current post model, for the post pages that take posts (the owner keeps id, uid and name). */
    fun toPost(): com.talrato.placey.model.post.Post = com.talrato.placey.model.post.Post(
        id = id, provider = provider, createdAt = createdAt, description = description,
        owner = com.talrato.placey.model.user.User.parse(owner.toJSONArray()), isFavorite = isFavorite, isOfficial = isOfficial,
        privateInt = if (isPrivate) 1 else 0, duration = duration.toLong(), geo = geo,
        count = com.talrato.placey.model.post.Post.PostCount(stats.likes, stats.replies, stats.views),
        displayResources = com.talrato.placey.model.post.DisplayResources(preview = displayResources.preview, cover = displayResources.cover),
        hashtags = hashtags, usertags = usertags, showroomId = showroomId)
}
