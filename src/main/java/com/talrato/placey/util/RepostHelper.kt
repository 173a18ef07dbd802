package com.talrato.placey.util

import android.content.Context
import android.content.Intent
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.post.Post
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.RepostUsersApi

/** Reposts or un-reposts a post as the signed-in user (as the repost button does). */
object RepostHelper {

    /**
     * Flips the post's repost state at once, then tells the server; the answer is broadcast as
     * ev.RepostUpdated (post id, new state); a failure undoes the flip and is broadcast as
     * ev.PostNotFound.
     */
    @JvmStatic
    fun toggleRepost(context: Context, post: Post?) {
        val p = post ?: return
        val repost = p.repost
        val reposted = repost.isRepostedByMe != true
        repost.isRepost = reposted
        repost.isRepostedByMe = reposted
        repost.count = (repost.count ?: if (reposted) 0 else 1) + if (reposted) 1 else -1
        val call = if (reposted) RepostUsersApi.repost(p.postId) else RepostUsersApi.unrepost(p.postId)
        call.then(object : ApiCallback<Boolean>() {
            override fun onCompleted(value: Boolean) {
                LocalBroadcast.send(context, Intent("ev.RepostUpdated").putExtra("data", p.postId).putExtra("reposted", reposted))
            }

            override fun onError(e: ResponseException) {
                // The server refused, so the flip is undone.
                repost.isRepost = !reposted
                repost.isRepostedByMe = !reposted
                repost.count = (repost.count ?: 0) + if (reposted) -1 else 1
                LocalBroadcast.send(context, Intent("ev.PostNotFound").putExtra("data", p.postId))
            }
        })
    }
}
