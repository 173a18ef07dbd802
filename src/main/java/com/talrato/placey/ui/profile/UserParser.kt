/*
 * Guava Function adapter that turns a JSONObject into a User by delegating to User.parse.
 */
package com.talrato.placey.ui.profile

import com.talrato.placey.model.user.User
import com.google.common.base.Function
import org.json.JSONObject

class UserParser : Function<JSONObject, User> {
    override fun apply(obj: JSONObject): User = User.parse(obj)
}
