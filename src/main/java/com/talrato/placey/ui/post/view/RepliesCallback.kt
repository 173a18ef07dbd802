/*
 * Logs the first page of replies, enables or disables user input from the result's Boolean on the
 * view's queue, and completes with the reply list alone. On error it logs, and a missing post is
 * reported to the view.
 */
package com.talrato.placey.ui.post.view

import com.talrato.app.log.Logger
import com.talrato.placey.model.post.Reply
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

internal class RepliesCallback(private val commentsView: CommentsView) : ApiCallback<Pair<MutableList<Reply>, Boolean>>() {
    public override fun onCompleted(pair: Pair<MutableList<Reply>, Boolean>) {
        Logger.log(CommentsView.TAG, "----- queryReplies (" + pair.first.size + ") -----")
        for (reply in pair.first)
            Logger.log(CommentsView.TAG, "- " + reply)

        commentsView.post { commentsView.setUserInputEnabled(pair.second) }
        complete(pair.first)
    }

    @Override
    override fun onError(e: ResponseException) {
        Logger.error(e)
        // Other errors are only logged, and the base onError is not called here.
        if (PostUtils.isPostNotFound(e)) commentsView.onPostNotFound()
    }

}
