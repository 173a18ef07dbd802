/*
 * Finishes a sub-reply removal. Both success and error dismiss the loading indicator, and only
 * success schedules the list update.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.placey.model.post.SubReply
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

class ReplyRemovalCallback internal constructor(val listener: ReplyMenuListener) :
    ApiCallback<SubReply>() {

    override fun onCompleted(subReply: SubReply) {
        LoadingIndicator.dismiss()
        // The adapter update runs 50ms later through ReplyRemovalRunnable, with the sub-reply
        // returned by the call.
        listener.commentView.postDelayed(ReplyRemovalRunnable(this, subReply), 50)
    }

    override fun onError(e: ResponseException) {
        super.onError(e)
        LoadingIndicator.dismiss()
    }
}
