/*
 * Completes the posting of a top-level reply. It dismisses the loading indicator, fills any unset
 * pagination boundary with the reply's time and, after 50 ms, runs ReplyInsertTask. With a parent
 * fragment, it counts a COMMENT_VIDEO action for the app rater and lets the rater decide on its
 * prompt. On failure, a missing action permission disables input and shows a notice dialog, while
 * a missing post is sent out as a local broadcast.
 */
package com.talrato.placey.ui.post.view

import android.content.Intent
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.post.Reply
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException

internal class ReplyCallback(private val commentsView: CommentsView) : ApiCallback<Reply>() {

    public override fun onCompleted(reply: Reply) {
        LoadingIndicator.dismiss()
        // When nothing is loaded yet, the new reply becomes the starting boundary for both older
        // and newer paging.
        if (commentsView.oldPagination.get() == null)
            commentsView.oldPagination.set(reply.createdAt)

        if (commentsView.newPagination.get() == null)
            commentsView.newPagination.set(reply.createdAt)

        commentsView.postDelayed(ReplyInsertTask(commentsView, reply), 50)

        if (commentsView.parentFragment != null) {
            val rater = AppRater.newInstance(commentsView.context)
            rater.increaseActionCount("COMMENT_VIDEO", commentsView.mPost.id)
            rater.showRatingAlertForContext(commentsView.context, "COMMENT_VIDEO")
        }
    }

    override fun onError(e: ResponseException) {
        super.onError(e)
        LoadingIndicator.dismiss()
        // This is null when the exception carries no ApiError, and then neither branch runs.
        val errorCode = e.getEvent<ApiError?>()?.code
        if (errorCode == ApiError.NO_ACTION_PERMISSION) {
            Logger.log(CommentsView.TAG, "reply NO_ACTION_PERMISSION")
            commentsView.post { commentsView.setUserInputEnabled(false) }
            val builder = DialogBuilder.create(commentsView.context)
            builder.setMessage(R.string.comments_no_longer_available)
            builder.dismissOnClick()
            commentsView.showDialog(builder)
        } else if (errorCode == ApiError.POST_NOT_FOUND)
            LocalBroadcast.send(commentsView.getContext(),
                    Intent("ev.PostNotFound").putExtra("data", commentsView.mPost.id))
    }
}
