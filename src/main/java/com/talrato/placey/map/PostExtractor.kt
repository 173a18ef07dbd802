/*
 * Maps a `PublishTask` to its post; a null input throws, because of `!!`.
 */
package com.talrato.placey.map

import com.talrato.placey.model.post.Post
import com.talrato.placey.service.publish.PublishTask
import com.google.common.base.Function

internal object PostExtractor : Function<PublishTask, Post> {
    override fun apply(input: PublishTask?): Post {
        return input!!.post
    }
}
