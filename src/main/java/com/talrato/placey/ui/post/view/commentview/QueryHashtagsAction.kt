/*
 * Starts a hashtag search for the prefix at the comment view's location and hands the result to
 * HashtagQueryCallback. mLocation must be non-null, or this throws.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.sdk.api.PostApi

class QueryHashtagsAction internal constructor(
    val commentView: NewCommentView,
    val startWith: String
) : Function0<Unit> {

    fun queryHashtags() {
        PostApi.searchHashtags(
            startWith,
            commentView.mLocation!!.id
        ).then(
            HashtagQueryCallback(
                this
            )
        )
    }

    override fun invoke() {
        queryHashtags()
    }
}
