package com.talrato.placey.ui.post.view.commentview

/**
 * Wraps QueryHashtagsAction so it can be given to APIs that take a Runnable.
 */
class HashtagQueryRunnable(private val query: QueryHashtagsAction) : Runnable {
    override fun run() {
        query.queryHashtags()
    }
}
