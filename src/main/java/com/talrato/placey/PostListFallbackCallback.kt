/*
 * Opens related posts for a post notification. Like PostListCallback, it parses each "post_list"
 * entry into a Post and opens nothing when the array is missing or empty.
 */
package com.talrato.placey

import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.util.FeedUtils
import com.talrato.sdk.ApiCallback
import com.google.gson.Gson
import org.json.JSONObject

internal class PostListFallbackCallback(private val post: Post, private val fragment: LayerFragment) : ApiCallback<JSONObject>() {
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
            var presenter : PostCubePresenter<Post, String>
            // When the notified post has no postId, the cube is anchored at the first related post
            // instead. For example, an empty postId with three results starts at results[0].
            if (post.postId.isNullOrEmpty()) {
                presenter = PostCubePresenters.openWithPostList(fragment, results, results[0])
            } else {
                presenter = PostCubePresenters.openWithPostList(fragment, results, post)
            }

            presenter.getArguments()?.putString("view_source", "notif_post")
            FeedUtils.openPresenter(fragment, presenter, null, null, null, null)
        }
    }

}
