/*
 * Groups posts around one user, who is either assigned directly through wrap(User) or derived from
 * the first post's owner through wrap(Post) or parsing. The id, hash and equality all hang on that
 * user, with equality also requiring an equal latest post; with no user the id is an empty string
 * and the hash is 0.
 */
package com.talrato.placey.model.story

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserCampaign
import com.google.common.base.MoreObjects
import java.io.Serializable

open class UserStory : Story(), Serializable, Parcelable {
    /**
     * The backing field wins when set; otherwise the owner of the first post is used, or the owner
     * of the shared empty post when there are no posts.
     */
    var user: User? = null
        get() = field ?: (if (posts.isEmpty()) EMPTY_FEED else posts[0]).owner

    /**
     * Refer to last post's campaign, if fails, refer to owner's campaign.
     * But the owner's campaign happens only when post's campaign is not in campaign.
     */
    val campaign: Campaign
        get() = if (lastPost.campaign.inCampaign()) lastPost.campaign
            else ((user as? UserCampaign)?.campaign
                .let { if (it == null || !it.inCampaign()) Campaign() else it })

    override val id: String
        get() = user?.id ?: ""

    override fun equals(other: Any?) = super.equals(other) ||
            ((other is UserStory) && other.user == user && other.latestPost == latestPost)

    override fun hashCode() = user?.hashCode() ?: 0

    override fun toString() = MoreObjects.toStringHelper(this).apply {
        add("user", user?.let { "${it.id}, ${it.name}, ${it.uid}" } ?: "")
        latestPost.let { add("feed", "${it.id}, ${it.createdAt}") }
        add("feeds", posts)
    }.toString()

    override fun describeContents(): Int { return 0 }
    /**
     * Only a marker is written, so the creator returns a new UserStory without a user or posts.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        const val KEY_LOADING = "user_story:loading"

        @JvmField val CREATOR: Parcelable.Creator<UserStory>
                = object : Parcelable.Creator<UserStory> {
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) UserStory() else null
            override fun newArray(size: Int) = arrayOfNulls<UserStory>(size)
        }

        @JvmStatic fun wrap(user: User): UserStory {
            val story = UserStory()
            // Fixes the user directly, so id and hash resolve even though posts stays empty.
            story.user = user

            return story
        }

        /**
         * Wrap a single post into user story with the owner user information.
         */
        @JvmStatic fun wrap(post: Post): UserStory {
            val story = UserStory()
            story.posts.add(post)

            return story
        }

        private const val serialVersionUID = 1L
    }
}
