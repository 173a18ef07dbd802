package com.talrato.placey.map

import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.model.post.Post

internal class PostLogConsumer<T> : Consumer<Post> {
    /**
     * Logs only the first component of each post, under the minor marker click tag.
     */
    override fun accept(post: Post) = Logger.log("[onAvatarMinorMarkerClick] ${post.component1()}")

    companion object {
        // Shared instance; the consumer holds no state.
        val LOG_CONSUMER = PostLogConsumer<Post>()

        // Logs the first component of each post under the avatar click tag.
        val AVATAR_CLICK_LOG = Consumer<Post> { p -> Logger.debug("[onAvatarClick] " + p.component1()) }
    }
}
