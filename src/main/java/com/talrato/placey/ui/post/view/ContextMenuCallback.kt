/*
 * Completes a sub-reply removal: on success it dismisses the loading indicator and, after a 50 ms
 * delay on the view's queue, removes the sub-reply from the adapter. On error it runs the base
 * handling, then dismisses the indicator.
 */
package com.talrato.placey.ui.post.view

import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

internal class ContextMenuCallback(private val commentsView: CommentsView, private val reply: Reply) : ApiCallback<SubReply>() {

    public override fun onCompleted(subReply: SubReply) {
        LoadingIndicator.dismiss()
        commentsView.postDelayed(Runnable {
            // Whatever removeSubReply passes to the lambda is handed on to queryRepliesAround.
            commentsView.mAdapter.removeSubReply(reply, subReply) { commentsView.queryRepliesAround(it) }
        }, 50)
    }

    override fun onError(e: ResponseException) {
        super.onError(e)
        LoadingIndicator.dismiss()
    }
}
