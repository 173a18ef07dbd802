/*
 * Guava function that maps a post to its id, or to null when the post is null.
 */
package com.talrato.placey.ui.profile.showroom.edit

import com.talrato.placey.model.post.Post
import com.google.common.base.Function

object PostIdExtractor : Function<Post, String> {
    override fun apply(input: Post?): String? {
        return input?.id
    }
}
