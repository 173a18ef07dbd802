/*
 * Click handler that expands a reply's sub-replies. It moves pending new sub-replies to the front
 * of newSubList and removes the reply's current sub-reply rows. It then folds any older replies
 * already loaded into the forward list. Finally it inserts the rebuilt items at the reply's
 * position.
 */
package com.talrato.placey.ui.post.view.commentview

import android.view.View
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReplyInfo

class ShowPreviousRepliesListener(
        private val info: SubReplyInfo,
        private val reply: Reply,
        private val list: MutableList<Any>,
        private val adapter: NewCommentView.CommentAdapter,
        flags: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        info.newSubList.addAll(0, info.tempNewSubList)
        info.tempNewSubList.clear()
        adapter.removeSubReplyRows(reply)

        val subInfo = reply.subReplayInfo
        // Merge the already loaded older replies into the forward list
        if (subInfo.subBackwardList.size > 0) {
            // Example: firstReply F and backward [B1, B2] give forward [.., F, B1], firstReply B2
            // and an empty backward list; firstReply must be non-null here.
            subInfo.subForwardList.add(subInfo.firstReply!!)
            subInfo.firstReply = subInfo.subBackwardList.last()
            subInfo.subBackwardList.removeAt(subInfo.subBackwardList.lastIndex)
            subInfo.subForwardList.addAll(subInfo.subBackwardList)
            subInfo.subBackwardList.clear()

            // Counts move with the items, e.g. forward 3 and backward 5 become forward 8 and
            // backward 0.
            subInfo.forwardCount += subInfo.backwardCount
            subInfo.forwardLoadCount += subInfo.backwardLoadCount
            subInfo.backwardCount = 0
            subInfo.backwardLoadCount = 0
        }

        if (subInfo.forwardCount > 0) {
            list.add(4)
        }
        if (null != subInfo.firstReply) list.add(subInfo.firstReply!!)

        // The index is looked up after removeSubReplyRows, so it reflects the shortened row list.
        adapter.insertItems(adapter.indexOfReply(reply.createdAt), list)
    }
}
