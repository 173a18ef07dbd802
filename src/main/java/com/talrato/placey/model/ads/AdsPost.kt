/*
 * Holds a sponsored post with its feed position and campaign, built from JSON through Gson and
 * passed between components as a Parcelable. Parcelling writes the position, then hands the same
 * parcel to Post and Campaign in turn, so CREATOR must read them back in exactly that order.
 */
package com.talrato.placey.model.ads

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.PlaceStory
import com.talrato.placey.model.story.Story
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

data class AdsPost (
    @SerializedName("position") var position : Int = 0,
    @SerializedName("post") var post : Post = Post(),
    @SerializedName("campaign") var campaign : Campaign = Campaign()
) : Serializable, Parcelable {

    companion object {
        @JvmStatic
        fun parse(jsonObject: JSONObject?): AdsPost {
            // A null argument becomes the text "null", which Gson parses to null, so the elvis
            // falls back to an empty AdsPost with position 0.
            return Gson().fromJson(jsonObject.toString(), AdsPost::class.java) ?: AdsPost()
        }

        @JvmField
        val CREATOR: Parcelable.Creator<AdsPost> = object : Parcelable.Creator<AdsPost> {
            override fun createFromParcel(`in`: Parcel): AdsPost {
                return AdsPost(
                    position = `in`.readInt(),
                    post = Post.CREATOR.createFromParcel(`in`),
                    campaign = Campaign.CREATOR.createFromParcel(`in`)
                )
            }

            override fun newArray(size: Int): Array<AdsPost?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Builds a PlaceStory of type "2", flagged as an ad and holding only this ad's post; the
     * campaign and position are not carried into the story.
     */
    fun toStory(): Story {
        val story = PlaceStory()
        story.type = "2"
        story.isAds = true
        story.posts.add(post)
        return story
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.let {
            it.writeInt(position)
            post.writeToParcel(it, 0)
            campaign.writeToParcel(it,0)
        }
    }
}
