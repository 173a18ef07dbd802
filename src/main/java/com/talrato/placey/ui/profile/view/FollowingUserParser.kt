/*
 * Guava Function that turns each JSON user object into a User through User.parse, for
 * FollowingUsersCallback.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.model.user.User
import com.google.common.base.Function
import org.json.JSONObject

internal object FollowingUserParser : Function<JSONObject, User> {

    override fun apply(jo: JSONObject): User {
        return User.parse(jo)
    }
}
