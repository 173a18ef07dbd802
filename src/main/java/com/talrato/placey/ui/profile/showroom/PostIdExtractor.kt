/*
 * Maps a post to its id as a Guava Function, giving null for a null post.
 */
package com.talrato.placey.ui.profile.showroom

import com.talrato.placey.model.post.Post
import com.google.common.base.Function

internal object PostIdExtractor : Function<Post, String> {
    override fun apply(input: Post?) = input?.id
}
