/*
 * Models a user account that moves between server JSON, a compact JSON array, Android parcels and
 * Java serialization, and carries nested Stats, Profile and NotificationState objects. Server JSON
 * arrives either flat or split into "us", "cs", "ps" and "r" sections, and fromJsonObject picks
 * the path by checking for an id key. The writers toJSONArray and writeToParcel depend on the same
 * field order as their readers fromJsonArray and CREATOR. The recent post count is fetched at most
 * once per object unless it is still unset, and is then cached.
 */
package com.talrato.placey.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.app.function.Consumer
import com.talrato.app.util.json.JSONs
import com.talrato.app.util.json.JSONSerializer
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.util.AvatarLoader
import com.talrato.sdk.ResponseException
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.Geo
import com.google.common.base.MoreObjects
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Equality and hashing depend on id alone, and recentPostCount uses -1 to mean the count has not
 * been loaded yet.
 */
open class User(
        @JvmField var id: String = "",
        @JvmField var name: String = "",
        @JvmField var uid: String = "",
        var followStatus: Int = 0,
        @JvmField var isBiz: Boolean = false,
        var color: String = "",
        var isBot: Boolean = false,
        @JvmField var wasBiz: Boolean = false,
        var isPrivate: Boolean = false,
        var isBlock: Boolean = false,
        var stats: Stats = Stats(),
        @JvmField var profile: Profile = Profile(),
        var notification: NotificationState = NotificationState(),
        var recentPostCount: Int = -1)
    : Cloneable, Serializable, Parcelable, JSONSerializer {

    /**
     * Reads true only for status 1. Setting false writes FOLLOWSTATE_DOFOLLOW, so a pending status
     * (2) is also cleared.
     */
    var isFollowing: Boolean
        get() = followStatus == FOLLOWSTATE_FOLLOWING
        set(following) {
            followStatus = if (following) FOLLOWSTATE_FOLLOWING else FOLLOWSTATE_DOFOLLOW
        }
    val isFollowPending: Boolean
        get() = followStatus == FOLLOWSTATE_PENDING
    val isContactSubscribed: Boolean
        get() = profile.userSubscribe.contact.isActive
    val isCoverSubscribed: Boolean
        get() = profile.userSubscribe.cover.isActive
    val isPromoteSubscribed: Boolean
        get() = profile.userSubscribe.promote.isActive
    val isVisibleToPublic: Boolean
        get() = AvatarLoader.isVisibleToPublic(this)
    val isRestrictedAccount: Boolean
        get() = AvatarLoader.isRestrictedAccount(this)
    val hasNoColor: Boolean
        get() {
            return TextUtils.isEmpty(color)
        }

    /**
     * Ignores color entirely: bots get a fixed gray, and everyone else gets the same fallback
     * value that colorInt returns.
     */
    val avatarColor: Int
        get() = if (isBot) {
            0xFF9B9B9B.toInt()
        } else 0xFF6A9EFF.toInt()

    /**
     * A six-character value is treated as RGB and given full alpha, so "6A9EFF" becomes
     * "#FF6A9EFF". Any other length gets only a leading "#", so eight characters are read with
     * alpha first. An empty or unparsable string falls back to 0xFF6A9EFF after the parse error is
     * logged.
     */
    var colorInt: Int
        get() {
            if (TextUtils.isEmpty(color)) return 0xFF6A9EFF.toInt()
            try {
                return Color.parseColor(if (color.length == 6) "#FF$color" else "#$color")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return 0xFF6A9EFF.toInt()
        }
        set(c) {
            // toHexString drops leading zeros and includes the alpha byte, so 0xFF6A9EFF gives
            // "FF6A9EFF". Any length other than six loses its first two characters, leaving
            // "6A9EFF", so alpha is not stored in color.
            var hex = Integer.toHexString(c).toUpperCase()
            if (hex.length != 6) hex = hex.substring(2)
            color = hex
        }

    val postId: String
        get() = profile.post.id

    /**
     * 是否有地點資訊
     */
    fun hasPlaceInfo(): Boolean {
        return profile.place.isValid()
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same Stats, Profile and
     * NotificationState instances with this user.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Two users are equal when they are the same object or share the same id. hashCode also uses
     * only id, which keeps the two methods consistent.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) ||
                other is User && other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    fun hasId(): Boolean {
        return !TextUtils.isEmpty(id)
    }

    /**
     * The array is positional: 0 id, 1 uid, 2 name, 3 followStatus, 4 isBiz, 5 color, 6 isBot, 7
     * wasBiz, 8 isPrivate, 9 isBlock. fromJsonArray reads the same indices, so the two methods
     * must change together.
     */
    override fun toJSONArray(): JSONArray {
        return JSONArray()
                .put(id)
                .put(uid)
                .put(name)
                .put(followStatus)
                .put(JSONs.numericBooleanSerialize(isBiz))
                .put(color)
                .put(JSONs.numericBooleanSerialize(isBot))
                .put(JSONs.numericBooleanSerialize(wasBiz))
                .put(JSONs.numericBooleanSerialize(isPrivate))
                .put(JSONs.numericBooleanSerialize(isBlock))
    }

    /**
     * Uses keys that readFields accepts, and writes "usrId" so that fromJsonObject takes its flat
     * branch when this is read back. Stats, profile, notification and recentPostCount are not
     * written, so only these ten fields survive that round trip.
     */
    override fun toJSONObject(): JSONObject {
        val json = JSONObject()
        try {
            json.put("usrId", id)
                    .put("uid", uid)
                    .put("name", name)
                    .put("followStatus", followStatus)
                    .put("bizStat", if (isBiz) 1 else 0)
                    .put("color", color)
                    .put("isBot", if (isBot) 1 else 0)
                    .put("wasBiz", if (wasBiz) 1 else 0)
                    .put("isPrivate", if (isPrivate) 1 else 0)
                    .put("isBlock", if (isBlock) 1 else 0)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

    /**
     * Each alternative key is tried through an opt default: id comes from "usrId" or else "id",
     * followStatus from "isFollowing" or else "followStatus", and isPrivate from "isPrv" or else
     * "isPrivate". A missing key gives an empty string or 0, so an absent flag reads as false. A
     * null object leaves every field unchanged.
     */
    private fun readFields(json: JSONObject?) {
        if (null != json) {
            id = json.optString("usrId", json.optString("id"))
            name = json.optString("name")
            uid = json.optString("uid")
            followStatus = json.optInt("isFollowing", json.optInt("followStatus"))
            isBiz = 1 == json.optInt("bizStat")
            color = json.optString("color")
            isBot = 1 == json.optInt("isBot")
            wasBiz = 1 == json.optInt("wasBiz")
            isPrivate = 1 == json.optInt("isPrv", json.optInt("isPrivate"))
            isBlock = 1 == json.optInt("isBlock")
        }
    }

    fun loadRecentPostCount(callback: Consumer<Int>?) {
        // Any value other than -1 is handed to the callback at once, without a request.
        if (recentPostCount != -1) {
            callback?.accept(recentPostCount)
            return
        }

        // Every call made while the count is still -1 starts its own request.
        Geo.getUserFeeds(id)
                .then(object : ApiCallback<List<Feed>>() {
                    override fun onCompleted(data: List<Feed>) {
                        // The count stored is the number of feeds in the returned list.
                        recentPostCount = data.size
                        if (null != callback) callback.accept(recentPostCount)
                    }

                    override fun onError(error: ResponseException) {
                        super.onError(error)
                        // A failed request stores 0, so later calls report 0 without retrying.
                        recentPostCount = 0
                        if (null != callback) callback.accept(recentPostCount)
                    }
                })
    }

    /**
     * Fills this user in place and returns it, and a null array leaves the fields unchanged. A
     * missing position reads as an empty string or 0.
     */
    fun fromJsonArray(array: JSONArray?): User {
        if (null != array) {
            id = array.optString(0)
            uid = array.optString(1)
            name = array.optString(2)
            followStatus = array.optInt(3)
            isBiz = JSONs.numericBooleanDeserialize(array.optString(4))    // 4
            color = array.optString(5)
            isBot = JSONs.numericBooleanDeserialize(array.optString(6))
            wasBiz = JSONs.numericBooleanDeserialize(array.optString(7))
            isPrivate = JSONs.numericBooleanDeserialize(array.optString(8))
            isBlock = JSONs.numericBooleanDeserialize(array.optString(9))
        }
        return this
    }

    /**
     * Open for subclasses. A null json returns the user unchanged.
     */
    open fun fromJsonObject(json: JSONObject?): User {
        if (null != json) {
            // A top-level "usrId" or "id" marks the flat form. Otherwise the user fields, stats,
            // profile and notification settings come from the "us", "cs", "ps" and "r" sections,
            // and Stats and NotificationState leave their values alone when their section is
            // missing.
            if (json.has("usrId") || json.has("id")) {
                readFields(json)
            } else {
                readFields(json.optJSONObject("us"))
                stats.fromJson(json.optJSONObject("cs"))
                profile.fromJson(json.optJSONObject("ps"))
                notification.fromJson(json.optJSONArray("r"))
            }
        }

        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    fun isAvailable(): Boolean {
        return true
    }

    /**
     * The write order must match CREATOR.createFromParcel field by field. It writes the strings
     * id, name and uid, then the ints with booleans as 1 or 0, then the three nested objects, and
     * finally recentPostCount.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeString(uid)
        out.writeInt(followStatus)
        out.writeInt(if (isBiz) 1 else 0)
        out.writeString(color)
        out.writeInt(if (isBot) 1 else 0)
        out.writeInt(if (wasBiz) 1 else 0)
        out.writeInt(if (isPrivate) 1 else 0)
        out.writeInt(if (isBlock) 1 else 0)

        stats.writeToParcel(out, 0)
        profile.writeToParcel(out, 0)
        notification.writeToParcel(out, 0)
        out.writeInt(recentPostCount)
    }

    /**
     * Holds the counters from the "cs" section, each defaulting to 0.
     */
    class Stats(var followings: Int = 0,
                var followers: Int = 0,
                var friends: Int = 0,
                var publicPosts: Int = 0,
                var locationPosts: Int = 0,
                var likes: Int = 0,
                var collects: Int = 0) : Cloneable, Serializable, Parcelable {

        /*
         cs
         =======================
         flwing             Int    追隨數量
         flwer              Int    追隨者數量
         friend             Int    朋友數量
         favorite           Int    按讚數量
         pubPst             Int    公開貼文數量
         poiPst             Int    POI 貼文數量
         clt                Int    收藏數量
         =======================
      */

        fun fromJson(json: JSONObject?): Stats {
            // The server key "favorite" fills likes. A missing key becomes 0, and a null object
            // leaves all counts as they were.
            if (null != json) {
                followings = json.optInt("flwing")
                followers = json.optInt("flwer")
                friends = json.optInt("friend")
                likes = json.optInt("favorite")
                publicPosts = json.optInt("pubPst")
                locationPosts = json.optInt("poiPst")
                collects = json.optInt("clt")
            }

            return this
        }

        public override fun clone(): Any {
            return super.clone()
        }

        override fun toString(): String {
            val h = MoreObjects.toStringHelper(this)
            h.add("followings", followings)
            h.add("followers", followers)
            h.add("friends", friends)
            h.add("public_posts", publicPosts)
            h.add("location_posts", locationPosts)
            h.add("likes", likes)
            h.add("collects", collects)
            return h.toString()
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order matches the constructor parameter order that CREATOR reads back.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(followings)
            out.writeInt(followers)
            out.writeInt(friends)
            out.writeInt(publicPosts)
            out.writeInt(locationPosts)
            out.writeInt(likes)
            out.writeInt(collects)
        }

        companion object {
            private const val serialVersionUID = 1L

            @JvmField
            val CREATOR: Parcelable.Creator<Stats> = object : Parcelable.Creator<Stats> {
                override fun createFromParcel(`in`: Parcel): Stats {
                    return Stats(`in`.readInt(), `in`.readInt(), `in`.readInt(),
                            `in`.readInt(), `in`.readInt(), `in`.readInt(), `in`.readInt())
                }

                override fun newArray(size: Int): Array<Stats?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Holds the flags from the "r" array. A freshly built instance starts with messages silenced
     * and nothing else enabled.
     */
    class NotificationState(var isPostNotifiable: Boolean = false,
                            var isMessageSilent: Boolean = true,       // 訊息靜音
                            var isMessageBlocked: Boolean = false      // 訊息封鎖
    ) : Cloneable, Serializable, Parcelable {

        /*
    r 通知
    ===============
    0    bool  貼文通知
    1    bool  訊息靜音
    2    bool  訊息封鎖
    ===============
    */

        public override fun clone(): Any {
            return super.clone()
        }

        fun fromJson(array: JSONArray?): NotificationState {
            // A position counts as true only when it holds exactly 1. A shorter array turns its
            // missing positions into false, so isMessageSilent becomes false even though it
            // defaults to true.
            if (null != array) {
                isPostNotifiable = array.optInt(0) == 1
                isMessageSilent = array.optInt(1) == 1
                isMessageBlocked = array.optInt(2) == 1
            }
            return this
        }

        override fun toString(): String {
            val h = MoreObjects.toStringHelper(this)
            h.add("post_notif", isPostNotifiable)
            h.add("msg_silent", isMessageSilent)
            h.add("msg_blocked", isMessageBlocked)
            return h.toString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(if (isPostNotifiable) 1 else 0)
            out.writeInt(if (isMessageSilent) 1 else 0)
            out.writeInt(if (isMessageBlocked) 1 else 0)
        }

        companion object {
            private const val serialVersionUID = 1L

            @JvmField
            val CREATOR: Parcelable.Creator<NotificationState> = object : Parcelable.Creator<NotificationState> {
                override fun createFromParcel(`in`: Parcel): NotificationState {
                    // Reads the three flags in writeToParcel order, treating any nonzero int as
                    // true.
                    return NotificationState(`in`.readInt() != 0, `in`.readInt() != 0, `in`.readInt() != 0)
                }

                override fun newArray(size: Int): Array<NotificationState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * recentPostCount shows -1 here until loadRecentPostCount has filled it.
     */
    override fun toString(): String {
        val h = MoreObjects.toStringHelper(this)
        h.add("usrId", id)
        h.add("uid", uid)
        h.add("name", name)
        h.add("isPrivate", isPrivate)
        h.add("isBlock", isBlock)
        h.add("follow_status", followStatus)
        h.add("stats", stats)
        h.add("profile", profile)
        h.add("notification", notification)
        h.add("is_biz", isBiz)
        h.add("color", color)
        h.add("is_bot", isBot)
        h.add("was_biz", wasBiz)
        h.add("recent_post_count", recentPostCount)
        return h.toString()
    }

    /**
     * Sets the three identity fields and leaves every other field at its default.
     */
    constructor(id: String, name: String, uid: String) : this() {
        this.id = id
        this.name = name
        this.uid = uid
    }

    companion object {
        private const val serialVersionUID = 1L
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(`in`: Parcel): User {
                // The arguments follow constructor order, which is also the writeToParcel order.
                // The !! asserts that id, name, uid and color were all read back as non-null.
                return User(
                        `in`.readString()!!,
                        `in`.readString()!!,
                        `in`.readString()!!,
                        `in`.readInt(),
                        `in`.readInt() != 0,
                        `in`.readString()!!,
                        `in`.readInt() != 0,
                        `in`.readInt() != 0,
                        `in`.readInt() != 0,
                        `in`.readInt() != 0,
                        Stats.CREATOR.createFromParcel(`in`),
                        Profile.CREATOR.createFromParcel(`in`),
                        NotificationState.CREATOR.createFromParcel(`in`),
                        `in`.readInt())
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The followStatus values are 1 for following, 0 for not following and 2 for a pending
         * request.
         */
        const val FOLLOWSTATE_FOLLOWING = 1
        const val FOLLOWSTATE_DOFOLLOW = 0
        const val FOLLOWSTATE_PENDING = 2


        /**
         * Builds a default user and fills it, so a null json returns that default user with an
         * empty id.
         */
        fun createFromJsonObject(json: JSONObject?): User {
            return User().fromJsonObject(json)
        }

        @Suppress("unused")
        fun createFromJsonArray(json: JSONArray?): User {
            return User().fromJsonArray(json)
        }
    }
}
