/*
 * Turns a recommended-posts response into a post cube that starts at the notified post. Each entry
 * of the "post_list" array is read as a JSON string and parsed into a Post by Gson. A missing or
 * empty array opens nothing.
 */
package com.talrato.placey

import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.util.FeedUtils
import com.talrato.sdk.ApiCallback
import com.google.gson.Gson
import org.json.JSONObject

internal class PostListCallback(private val fragment: LayerFragment, private val post: Post) : ApiCallback<JSONObject>() {

    override fun onCompleted(msg: JSONObject) {
        val results = ArrayList<Post>()
        val array = msg.optJSONArray("post_list")
        if (array != null) {
            for (i in 0..array.length() - 1) {
                val raw = array.optString(i)
                results.add(Gson().fromJson(raw, Post::class.java))
            }
        }

        if (results.size > 0) {
            val presenter = PostCubePresenters.openWithPostList(fragment, results, post)
            // Marks the presenter as opened from a notification post.
            presenter.getArguments()?.putString("view_source", "notif_post")

            FeedUtils.openPresenter(fragment, presenter, null, null, null, null)
        }
    }

}
