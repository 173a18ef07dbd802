/*
 * Appends the parsed user_list to profileView.users. It then counts down the barrier or, without
 * one, posts ShowFollowedByAction with the reported count.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.util.json.JSONs
import com.talrato.app.core.CompletionBarrier
import com.talrato.sdk.ApiCallback
import org.json.JSONObject

class FollowingUsersCallback internal constructor(val profileView: ProfileView, private val callback: CompletionBarrier?) : ApiCallback<JSONObject>() {

    override fun onCompleted(msg: JSONObject) {
        // optInt yields 0 when count is missing, which keeps the followed-by row hidden.
        val count = msg.optInt("count")
        profileView.users.addAll(JSONs.toList(msg.optJSONArray("user_list"), FollowingUserParser))

        if (callback != null)
            callback.countDown()
        else
            profileView.postActionWhenAttached(ShowFollowedByAction(this, count))
    }
}
