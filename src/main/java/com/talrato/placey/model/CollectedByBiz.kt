/*
 * Pairs a Post with the business User taken from the "p" and "us" fields of a JSON object. A null
 * object leaves the default instances in place.
 */
package com.talrato.placey.model

import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import org.json.JSONObject

data class CollectedByBiz(var post: Post = Post(), var bizUser: User = User()) {
  fun fromJSONObject(jso: JSONObject?): CollectedByBiz {
    jso?.run {
      post = Post.parse(jso.optJSONObject("p"))
      bizUser = User.parse(jso.optJSONObject("us"))
    }
    return this
  }

  companion object {
    @JvmStatic
    fun parse(jso: JSONObject?): CollectedByBiz {
      return CollectedByBiz().fromJSONObject(jso)
    }
  }
}
