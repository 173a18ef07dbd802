/*
 * Completes sending a top-level reply whose local adapter item is found by localCreatedAt. On
 * success it fills any empty pagination cursor with the server createdAt, broadcasts
 * ev.PostCommented, swaps the local item for the server reply after 50 ms and may prompt for a
 * rating. On failure it broadcasts ev.PostCommentFail, marks the local item failed and reacts to
 * permission or missing-post errors.
 */
package com.talrato.placey.ui.post.view.commentview

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.post.Reply
import com.talrato.placey.widget.DialogBuilder
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException

class ReplySendCallback internal constructor(
        private val view: NewCommentView,
        private val localCreatedAt: Long) : ApiCallback<Reply>() {

    override fun onCompleted(reply: Reply) {
        // Each cursor is set only while still null, so the first reply on an empty thread gives
        // both ends its createdAt.
        if (view.oldPagination.get() == null) {
            view.oldPagination.set(reply.createdAt)
        }
        if (view.newPagination.get() == null) {
            view.newPagination.set(reply.createdAt)
        }
        LocalBroadcast.send(view.context, Intent("ev.PostCommented"))

        // If no local item matches, index is negative, so nothing is replaced or scrolled and only
        // the hint is hidden.
        view.postDelayed({
            val index = view.mAdapter.indexOfLocalItem(localCreatedAt)
            if (index >= 0) {
                view.mAdapter.setItem(index, reply)
                view.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(index)
            }

            view.hideSubReplyHint(false)
        }, 50L)

        // Counts this comment under COMMENT_VIDEO for the post and may show the rating alert,
        // skipped when the view has no parent fragment.
        if (view.parentFragment != null) {
            val rater = AppRater.newInstance(view.context)
            rater.increaseActionCount("COMMENT_VIDEO", view.mPost.id)
            rater.showRatingAlertForContext(view.context, "COMMENT_VIDEO")
        }
    }

    override fun onError(e: ResponseException) {
        super.onError(e)
        LocalBroadcast.send(view.context, Intent("ev.PostCommentFail"))

        view.post(Runnable {
            val index = view.mAdapter.indexOfLocalItem(localCreatedAt)
            val item = view.mAdapter.getItem(index)
            // Only a Reply item gets the fail status, while the row at index is refreshed and
            // scrolled to either way.
            val reply = if (item is Reply) item else null
            reply?.commentStatus = Reply.COMMENT_STATUS_FAIL
            view.mAdapter.notifyItemChanged(index)
            view.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(index)
        })
        val error = e.getEvent<ApiError?>()
        // Missing permission turns input off and shows a dismissible dialog through the parent
        // fragment; POST_NOT_FOUND instead broadcasts the post id.
        if (error?.code == ApiError.NO_ACTION_PERMISSION) {
            Logger.debug(NewCommentView::class.java.simpleName, "reply NO_ACTION_PERMISSION")
            view.postAction {
                view.setUserInputEnabled(false)
            }
            val dlg = DialogBuilder.create(view.context)
            dlg.setMessage(R.string.comments_no_longer_available)
            dlg.dismissOnClick()
            view.parentFragment?.showPopup(dlg)
        } else if (error?.code == ApiError.POST_NOT_FOUND) {
            LocalBroadcast.send(view.context, Intent("ev.PostNotFound").putExtra("data", view.mPost.id))
        }

    }
}
