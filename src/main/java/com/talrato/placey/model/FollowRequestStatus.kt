/*
 * Fills this status in place from a JSON object, reading count, last_timestamp and user_list, with
 * each list entry parsed by User.parse.
 */
package com.talrato.placey.model

import com.talrato.app.util.json.JSONs
import com.talrato.placey.model.user.User
import org.json.JSONObject

data class FollowRequestStatus (
    var count : Int = 0,
    var timestamp : Long = 0,
    val users : MutableList<User> = mutableListOf()
    ) {

    fun fromJSONObject(jsonObject: JSONObject?) : FollowRequestStatus {
        jsonObject?.let {
            count = it.optInt("count")
            timestamp = it.optLong("last_timestamp")

            val user_list_json = it.optJSONArray("user_list")
            // Users are appended, not replaced, so a second fromJSONObject call on the same
            // instance adds the list again.
            users.addAll( JSONs.toList<JSONObject, User>(user_list_json) { User.parse(it) })
        }
        return this
    }
}
