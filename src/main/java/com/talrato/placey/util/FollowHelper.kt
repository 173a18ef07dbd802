package com.talrato.placey.util

import android.content.Intent
import android.view.View
import com.talrato.app.function.Consumer
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.FollowApi
import org.parceler.Parcels

/** Follows or stops following a user or a hashtag from a page, calling back with success. */
object FollowHelper {

    /** Follows the user when not followed (FollowStatus.NONE), else stops following. */
    @JvmStatic
    fun toggle(fragment: LayerFragment, user: User, view: View?, broadcast: Boolean, callback: Consumer<Boolean>?) {
        val context = fragment.context
        if (user.followStatus == User.FollowStatus.NONE) {
            UserUtils.followUser(context, user, broadcast) { callback?.accept(true) }
        } else {
            UserUtils.unfollowUser(context, user, broadcast) { callback?.accept(true) }
        }
    }

    /** Flips info.isFollowing once the server accepts; [callback] gets whether it did. */
    @JvmStatic
    fun followHashtag(fragment: LayerFragment, view: View?, info: HashtagInfo, broadcast: Boolean, callback: (Boolean) -> Unit) {
        val follow = !info.isFollowing
        FollowApi.followHashtag(info.text, follow).then(object : ApiCallback<Boolean>() {
            override fun onCompleted(v: Boolean) {
                if (v) info.isFollowing = follow
                if (v && broadcast) LocalBroadcast.send(fragment.context, Intent("ev.HashtagFollowStatusChanged").putExtra("data", Parcels.wrap(info)))
                callback(v)
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                callback(false)
            }
        })
    }
}
