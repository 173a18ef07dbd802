/*
 * Adapts Post.parse to a Guava Function so JSON objects can be mapped to posts.
 */
package com.talrato.placey.ui.home

import com.talrato.placey.model.post.Post
import com.google.common.base.Function
import org.json.JSONObject

object PostParser : Function<JSONObject, Post> {

    override fun apply(item: JSONObject): Post {
        return Post.parse(item)
    }
}
