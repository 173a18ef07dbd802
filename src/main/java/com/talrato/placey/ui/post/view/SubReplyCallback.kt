/*
 * Handles the server's answer to posting a sub-reply. On success it hides the loading indicator
 * and, 50 ms later, posts an insert task that receives the view, the new sub-reply and the parent
 * reply. When the view has a parent fragment, it also counts a comment action toward the
 * app-rating prompt. On error it reacts to only two API codes: a lost action permission and a
 * missing post.
 */
package com.talrato.placey.ui.post.view

import android.content.Intent
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException

class SubReplyCallback(internal val view: CommentsView, internal val reply: Reply) : ApiCallback<SubReply>() {
    override fun onCompleted(subReply: SubReply) {
        LoadingIndicator.dismiss()
        view.postDelayed(SubReplyInsertTask(view, subReply, reply), 50L)

        // Rating bookkeeping runs only while the comments view sits inside a fragment; without
        // one, only the insert is scheduled.
        if (view.parentFragment != null) {
            val rater = AppRater.newInstance(view.context)
            rater.increaseActionCount("COMMENT_VIDEO", view.mPost.id)
            rater.showRatingAlertForContext(view.context, "COMMENT_VIDEO")
        }
    }

    override fun onError(e: ResponseException) {
        super.onError(e)

        LoadingIndicator.dismiss()
        // If the exception carries no ApiError event, the code is null and no branch below
        // matches, so only the base handling and the dismissal take effect.
        val code = e.getEvent<ApiError?>()?.code
        when (code) {
            // no permission to reply on this post
            ApiError.NO_ACTION_PERMISSION -> {
                Logger.log(CommentsView.TAG, "subReply NO_ACTION_PERMISSION")
                // Input is disabled through the view's message queue rather than directly in this
                // callback.
                view.post { view.setUserInputEnabled(false) }
                val dialog = DialogBuilder.create(view.context)
                dialog.setMessage(R.string.comments_no_longer_available)
                dialog.dismissOnClick()
                view.showDialog(dialog)
            }
            // the post no longer exists
            ApiError.POST_NOT_FOUND -> {
                // Receivers listening for this action get the post id under the "data" extra.
                val intent = Intent("ev.PostNotFound").putExtra("data", view.mPost.id)
                LocalBroadcast.send(view.context, intent)
            }
        }
    }
}
