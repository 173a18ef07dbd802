/*
 * Logs every fetched reply, turns user input on or off from the Boolean in the result, and
 * forwards the reply list through complete; errors are only logged.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.app.log.Logger
import com.talrato.placey.model.post.Reply
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

class RepliesCallback(private val view: NewCommentView) : ApiCallback<Pair<List<Reply>, Boolean>>() {
    override fun onCompleted(result: Pair<List<Reply>, Boolean>) {
        Logger.debug(NewCommentView::class.java.simpleName, "----- queryReplies (" + result.first.size + ") -----")
        for (reply in result.first) {
            Logger.debug(NewCommentView::class.java.simpleName, "- $reply")
        }
        view.postAction {
            view.setUserInputEnabled(result.second)
        }
        // Only the replies go onward; the Boolean is used up by the input toggle above.
        complete(result.first)
    }

    override fun onError(e: ResponseException) {
        Logger.error(e)
        Logger.debug(NewCommentView::class.java.simpleName, "----- queryReplies onError -----")
    }
}
