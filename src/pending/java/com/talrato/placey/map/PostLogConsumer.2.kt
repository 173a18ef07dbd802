package com.talrato.placey.map

import com.talrato.app.function.Consumer
import com.talrato.app.util.AppLogger
import com.talrato.placey.model.post.Post

internal object PostLogConsumer : Consumer<Post> {
    override fun accept(p: Post) {
        // Debug-logs the component1() value of each post, one line per post.
        AppLogger.debug("[onAvatarClick] " + p.component1());
    }
}
