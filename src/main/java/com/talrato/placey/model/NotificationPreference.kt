/*
 * Keeps twelve notification switches as Int flags mapped by Gson from snake_case keys. Each flag
 * also has a Boolean view, and save_collection has a getter/setter function pair instead. parse
 * turns the JSON into a string and lets Gson fill the fields. toJSONArray writes the flags back as
 * a positional array of 0s and 1s.
 */
package com.talrato.placey.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject

class NotificationPreference {

    /**
     * mute starts at 0 (off) and every other flag starts at 1 (on). Because the class has a no-arg
     * constructor, keys missing from the parsed JSON keep these defaults.
     */
    @SerializedName("mute") var mute: Int = 0
    @SerializedName("like") var likes: Int = 1
    @SerializedName("comment") var comments: Int = 1
    @SerializedName("mentions") var mentions: Int = 1
    @SerializedName("video_collected") var videoCollected: Int = 1
    @SerializedName("save_collection") var savedCollection: Int = 1
    @SerializedName("new_followers") var newFollowers: Int = 1
    @SerializedName("accepted_follow_requests") var acceptedFollowRequests: Int = 1
    @SerializedName("message") var messages: Int = 1
    @SerializedName("message_request") var messageRequests: Int = 1
    @SerializedName("group_request") var groupRequests: Int = 1
    @SerializedName("trending_locations") var trendingLocations: Int = 1

    /**
     * Only exactly 1 reads as true, so a stored 2 reads false. The setter always writes back 1 or
     * 0, and the same holds for every Boolean view below.
     */
    var isAcceptedFollowRequests: Boolean
        get() = acceptedFollowRequests == 1
        set(v) { this.acceptedFollowRequests = if (v) 1 else 0 }

    var isComments: Boolean
        get() = comments == 1
        set(v) { this.comments = if (v) 1 else 0 }

    var isGroupRequests: Boolean
        get() = groupRequests == 1
        set(v) { this.groupRequests = if (v) 1 else 0 }

    var isLikes: Boolean
        get() = likes == 1
        set(v) { this.likes = if (v) 1 else 0 }

    var isMentions: Boolean
        get() = mentions == 1
        set(v) { this.mentions = if (v) 1 else 0 }

    var isMessageRequests: Boolean
        get() = messageRequests == 1
        set(v) { this.messageRequests = if (v) 1 else 0 }

    var isMessages: Boolean
        get() = messages == 1
        set(v) { this.messages = if (v) 1 else 0 }

    var isMute: Boolean
        get() = mute == 1
        set(v) { this.mute = if (v) 1 else 0 }

    var isNewFollowers: Boolean
        get() = newFollowers == 1
        set(v) { this.newFollowers = if (v) 1 else 0 }

    /**
     * Same 1-means-true rule as the properties, exposed as a function paired with
     * setSaveCollection.
     */
    fun isSaveCollection(): Boolean {
        return savedCollection == 1
    }

    var isTrendingLocations: Boolean
        get() = trendingLocations == 1
        set(v) { this.trendingLocations = if (v) 1 else 0 }

    var isVideoCollected: Boolean
        get() = videoCollected == 1
        set(v) { this.videoCollected = if (v) 1 else 0 }

    fun setSaveCollection(savedCollection: Boolean) {
        this.savedCollection = if (savedCollection) 1 else 0
    }

    /**
     * The position carries the meaning: index 0 is mute, 1 like, and so on through 11
     * trending_locations. Reordering these puts would shift every later value. Output goes through
     * the Boolean views, so a stored 2 is emitted as 0.
     */
    fun toJSONArray(): JSONArray {
        val jsonArray = JSONArray()
        jsonArray.put(if (isMute) 1 else 0)
        jsonArray.put(if (isLikes) 1 else 0)
        jsonArray.put(if (isComments) 1 else 0)
        jsonArray.put(if (isMentions) 1 else 0)
        jsonArray.put(if (isVideoCollected) 1 else 0)
        jsonArray.put(if (isSaveCollection()) 1 else 0)
        jsonArray.put(if (isNewFollowers) 1 else 0)
        jsonArray.put(if (isAcceptedFollowRequests) 1 else 0)
        jsonArray.put(if (isMessages) 1 else 0)
        jsonArray.put(if (isMessageRequests) 1 else 0)
        jsonArray.put(if (isGroupRequests) 1 else 0)
        jsonArray.put(if (isTrendingLocations) 1 else 0)
        return jsonArray
    }

    companion object {

        fun parse(jsonObject: JSONObject): NotificationPreference {
            val gson = Gson()
            // The Boolean views have no backing fields, so Gson sets only the Int flags.
            return gson.fromJson(jsonObject.toString(), NotificationPreference::class.java)
        }
    }
}
