/*
 * Base for feed stories: a type code and a post list whose first entry is treated as latest and
 * last entry as oldest, with one shared empty post standing in when the list is empty. Read times
 * live in shared preferences under the story id plus ":read", so subclasses need a stable id.
 */
package com.talrato.placey.model.story

import android.content.Context
import com.talrato.app.util.StringUtils
import com.talrato.app.util.json.JSONs
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.util.TimeFormatter
import org.json.JSONArray
import org.json.JSONObject

abstract class Story {
    var type: String = TYPE_USER
    @JvmField var posts: MutableList<Post> = ArrayList()

    abstract val id: String

    open fun fromJSONObject(json: JSONObject?): Story {
        throw UnsupportedOperationException("Method not implemented.")
    }

    open fun fromJSONArray(source: JSONArray?): Story {
        source?.let { posts.addAll(JSONs.toList<JSONObject, Post>(it) { json -> Post.parse(json) }) }
        return this
    }

    val createdAt: Long get() = latestPost.createdAt
    fun getLastReadTime(context: Context) = getPrefs(context).getLong("$id:read", 0)
    val latestPost: Post get() = if (posts.isEmpty()) EMPTY_FEED else posts[0]
    val lastPost get() = if (posts.isEmpty()) EMPTY_FEED else posts[posts.size - 1]

    fun hasNewVideos() = hasNewVideos(3)
    fun hasUnread(context: Context) = hasUnread(context, 3)

    /**
     * Only moves the stored time forward: a later readTime is saved and returns true, an equal one
     * returns true without writing, and an earlier one returns false.
     */
    fun setReadTime(context: Context, readTime: Long): Boolean {
        val key = "$id:read"
        val savedTime = getPrefs(context).getLong(key, 0L)
        if (readTime > savedTime) {
            getPrefs(context).edit().putLong(key, readTime).apply()
            return true
        }

        return (readTime == savedTime)
    }

    /**
     * The default of 3 days compares createdAt with hoursFromNow(-72); an active campaign on the
     * latest post counts as new regardless of age.
     */
    fun hasNewVideos(daysAgo: Int) =
        (latestPost.cmpStatus == Campaign.STATUS_ACTIVE || (createdAt > TimeFormatter.hoursFromNow(-24 * daysAgo)))


    fun hasUnread(context: Context, daysAgo: Int) =
        (getLastReadTime(context) < createdAt && hasNewVideos(daysAgo))

    companion object {
        val TAG: String = Story::class.java.simpleName
        private fun getPrefs(context: Context) = context.getSharedPreferences(StringUtils.obfuscate(TAG), 0)

        const val TYPE_USER = "0"
        const val TYPE_POI = "1"
        const val TYPE_ADS = "2"


        const val DEBUG = false
        internal val EMPTY_FEED = Post()
    }

}
