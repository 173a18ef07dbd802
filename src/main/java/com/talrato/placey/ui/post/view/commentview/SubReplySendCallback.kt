/*
 * Completes sending a sub-reply under reply, whose local adapter item is found by localCreatedAt.
 * Success broadcasts ev.PostCommented, after 50 ms replaces that item and the matching entry in
 * the parent's tempNewSubList with the server sub-reply, and may prompt for a rating. Failure
 * broadcasts ev.PostCommentFail, marks the parent and the item failed, and handles permission or
 * missing-post errors.
 */
package com.talrato.placey.ui.post.view.commentview

import android.content.Intent
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.widget.DialogBuilder
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException

class SubReplySendCallback(
        private val view: NewCommentView,
        private val localCreatedAt: Long,
        private val reply: Reply) : ApiCallback<SubReply>() {

    override fun onCompleted(subReply: SubReply) {
        LocalBroadcast.send(view.context, Intent("ev.PostCommented"))

        view.postDelayed({
            val index = view.mAdapter.indexOfLocalItem(localCreatedAt)
            if (index >= 0) {
                view.mAdapter.setItem(index, subReply)
            }
            // Every entry with the same localCreatedAt is replaced, so the parent's pending list
            // holds the server object; an empty list skips the loop because 0..-1 is an empty
            // range.
            val subReplyList = reply.subReplayInfo.tempNewSubList
            for (i in 0..subReplyList.lastIndex) {
                if (subReplyList[i].localCreatedAt == localCreatedAt) {
                    subReplyList[i] = subReply
                }
            }

            view.hideSubReplyHint(false)
        }, 50L)

        // Same COMMENT_VIDEO rating step as for top-level replies, skipped without a parent
        // fragment.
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
            // The parent reply is marked failed before the lookup, so it is flagged whether or not
            // the item found is a SubReply.
            reply.commentStatus = Reply.COMMENT_STATUS_FAIL
            val index = view.mAdapter.indexOfLocalItem(localCreatedAt)
            val item = view.mAdapter.getItem(index)
            val subReply = if (item is SubReply) item else null
            subReply?.commentStatus = Reply.COMMENT_STATUS_FAIL
            view.mAdapter.notifyItemChanged(index)
        })

        val error = e.getEvent<ApiError?>()
        // Missing permission disables input and shows a dismissible dialog; POST_NOT_FOUND
        // broadcasts the post id instead.
        if (error?.code == ApiError.NO_ACTION_PERMISSION) {
            Logger.debug(NewCommentView::class.java.simpleName, "subReply NO_ACTION_PERMISSION")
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
