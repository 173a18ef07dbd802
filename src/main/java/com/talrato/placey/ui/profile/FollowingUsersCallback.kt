/*
 * Handles a followed-by response by appending the parsed users to the page, then either counting
 * down a shared barrier or showing the section itself.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.core.CompletionBarrier
import com.talrato.app.util.json.JSONs
import com.talrato.sdk.ApiCallback
import org.json.JSONObject

/**
 * The callback for loading following users.
 */
internal class FollowingUsersCallback(
    private val profilePage: ProfilePageNew,
    private val callback: CompletionBarrier?
) : ApiCallback<JSONObject>() {
    override fun onCompleted(msg: JSONObject) {
        // The shown section depends on this count, not the list size, and optInt gives 0 when the
        // field is missing, which keeps the section hidden.
        val count = msg.optInt("count")
        val users = JSONs.toList(msg.optJSONArray("user_list"), UserParser())
        profilePage.followByUsers.addAll(users)
        if (callback != null) {
            callback.countDown()
        } else {
            profilePage.runWhenAdded {
                if (count > 0) {
                    if (!profilePage.isBlocked()) {
                        profilePage.initFollowedBy()
                    }
                }
            }
        }
    }
}
