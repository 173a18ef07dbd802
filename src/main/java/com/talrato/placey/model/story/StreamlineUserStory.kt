/*
 * A UserStory built from one JSON entry that holds a post and its owner. Parsing appends a single
 * post and sets its owner from the user object, so the inherited user getter and campaign logic
 * see that owner through the first post. As in UserStory, parceling writes only a marker, so a
 * round trip yields an empty story.
 */
package com.talrato.placey.model.story

import android.os.Parcel
import android.os.Parcelable
import com.talrato.app.log.Logger
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.UserCampaign
import org.json.JSONObject

class StreamlineUserStory : UserStory() {
    override fun fromJSONObject(source: JSONObject?): StreamlineUserStory {
        /*
         {
         "user": {
             "e": "",
             "gender": "",
             "hasFollowed": false,
             "id": "",
             "isFBFriend": false,
             "name": "",
             "p": "",
             "u": ""
         },
         "post": {
             "aa": 0,
             "ac": 0,
             "al": 0,
             "ast": 0,
             "campaign": {
                 "b": 0,
                 "e": 0,
                 "id": "",
                 "s": 0,
                 "seen": false
             },
             "createdAt": 0,
             "i": ",,",
             "id": "",
             "p": "",
             "place": {
                 "address": "",
                 "category": "",
                 "cid": "",
                 "id": "",
                 "isAd": true,
                 "latitude": 0.0,
                 "longitude": 0.0,
                 "name": "",
                 "nativeName": "",
                 "subLocality": "",
                 "uid": ""
             },
             "shareable": true,
             "status": "1",
             "type": "0"
         }
         }
         */

        if (source != null) {
            // Any exception during parsing is logged and swallowed, leaving posts without the new
            // entry; the same instance is returned either way.
            try {
                Logger.debug("[StreamlineUserStory] source -> $source")
                // Long keys are preferred: "post" is read when present, otherwise "p"; likewise
                // "user" comes before "u" for the owner.
                val post = Post.parse(source.optJSONObject(if (!source.has("post")) "p" else "post"))
                post.owner = UserCampaign.parse(source.optJSONObject(if (!source.has("user")) "u" else "user"))

                posts.add(post)
            } catch (e: Exception) {
                Logger.debug("[StreamlineUserStory] unable to parse source -> $e")
            }
        }

        return this
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<StreamlineUserStory>
                = object : Parcelable.Creator<StreamlineUserStory> {
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) StreamlineUserStory() else null
            override fun newArray(size: Int) = arrayOfNulls<StreamlineUserStory>(size)
        }

        /**
         * Repeated calls on one instance would append more posts; parse starts from a new story
         * each time, so the result holds at most one post.
         */
        @JvmStatic fun parse(source: JSONObject?) = StreamlineUserStory().fromJSONObject(source)
    }
}
