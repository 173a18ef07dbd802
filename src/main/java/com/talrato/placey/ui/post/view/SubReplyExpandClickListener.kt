/*
 * Expands a reply's sub-replies. It merges pending new sub-replies into the front of newSubList
 * and removes the reply's current sub-reply rows. It folds the backward list into the forward
 * list, then inserts the rebuilt rows at the adapter's index for the reply.
 */
package com.talrato.placey.ui.post.view

import android.view.View
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReplyInfo

internal class SubReplyExpandClickListener(private val info: SubReplyInfo, private val reply: Reply, private val replyList: MutableList<Any>, private val adapter: CommentsView.CommentAdapter) : View.OnClickListener {

    override fun onClick(v: View?) {
        info.newSubList.addAll(0, info.tempNewSubList) // add all new replies
        info.tempNewSubList.clear()
        adapter.removeSubReplies(reply)
        val subReplyInfo = reply.subReplayInfo
        if (subReplyInfo.subBackwardList.size > 0) { // move backward replies to the 'forward list'
            // The current firstReply joins the forward list, and the backward list's last element
            // becomes firstReply. The counts are summed, so forward 2 plus backward 5 gives 7, and
            // backward then drops to 0.
            subReplyInfo.subForwardList.add(subReplyInfo.firstReply!!)
            subReplyInfo.firstReply = subReplyInfo.subBackwardList[subReplyInfo.subBackwardList.lastIndex]
            subReplyInfo.subBackwardList.removeAt(subReplyInfo.subBackwardList.lastIndex)
            subReplyInfo.subForwardList.addAll(subReplyInfo.subBackwardList)
            subReplyInfo.subBackwardList.clear()
            subReplyInfo.forwardCount += subReplyInfo.backwardCount
            subReplyInfo.forwardLoadCount += subReplyInfo.backwardLoadCount
            subReplyInfo.backwardCount = 0
            subReplyInfo.backwardLoadCount = 0
        }
        // replyList is appended to in place, so the marker and firstReply land after anything it
        // already holds.
        val subList = replyList
        if (subReplyInfo.forwardCount > 0) { // more to view
            subList.add(4)
        }
        if (subReplyInfo.firstReply != null) {
            subList.add(subReplyInfo.firstReply!!)
        }
        adapter.insertItems(adapter.indexOfReply(reply.createdAt), subList)
    }
}
