/*
 * Receives loaded newer sub-replies and posts a ForwardSubRepliesAppender to the clicked view, so
 * the adapter changes run on that view's UI thread; the count argument is unused.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.placey.model.post.SubReply

class ForwardSubRepliesLoadedCallback(val listener: ForwardRepliesClickListener, val clickIndex: Int) : (List<SubReply>, Int) -> Unit {
    override fun invoke(subReplyList: List<SubReply>, count: Int) {
        onSubRepliesLoaded(subReplyList, count)
    }

    fun onSubRepliesLoaded(subReplyList: List<SubReply>, count: Int) { listener.view.post(ForwardSubRepliesAppender(this, subReplyList)) }
}
