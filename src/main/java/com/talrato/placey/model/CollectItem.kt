package com.talrato.placey.model

import com.talrato.placey.model.post.Post
import org.json.JSONObject

/** One collect of the user's posts (CollectedByWhomPage): who collected it, and which post. */
class CollectItem(var user: User = User(), var post: Post = Post()) {

    companion object {
        /** {user, post_id} as showroom/get_collects lists them. */
        @JvmStatic
        fun parse(json: JSONObject): CollectItem {
            val user = com.talrato.placey.model.user.User.parse(json.optJSONObject("user"))
            return CollectItem(User(id = user.id, name = user.name, uid = user.uid), Post(json.optString("post_id")))
        }
    }
}
