package com.talrato.placey.ui.profile

import com.talrato.app.base.Callback
import com.talrato.app.common.json.JSONs
import com.talrato.sdk.ApiCallback
import org.json.JSONObject

/**
 * The callback for loading following users.
 */
internal class FollowingUsersCallback(
    private val profilePage: ProfilePageNew,
    private val callback: Callback?
) : ApiCallback<JSONObject>() {
    /**
     * Users are appended to followByUsers, never replacing entries, so repeated responses
     * accumulate.
     */
    override fun onCompleted(msg: JSONObject) {
        val count = msg.optInt("count")
        val users = JSONs.parseList(msg.optJSONArray("user_list"), UserParser)
        profilePage.followByUsers.addAll(users)
        if (callback != null) {
            callback.onSuccess()
        } else {
            // Without a caller callback, the followed-by section is set up only once the page is
            // added, with a positive count, and the user not blocked.
            profilePage.runWhenAdded {
                if (count > 0) {
                    if (!profilePage.isBlocked) {
                        profilePage.onInitFollowedBy()
                    }
                }
            }
        }
    }
}
