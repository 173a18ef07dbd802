/*
 * Handles a click on a reply's forward-load marker, found with findMarkerIndex(reply, 4). If the
 * sub-lists in info are already loaded, it inserts them under the marker directly. Otherwise it
 * queries the next forward page, keeps only sub-replies that isNewSubReply rejects, and inserts
 * those. Once nothing remains forward, it removes the marker and rechecks the reply's row for
 * items 5 and 6. Otherwise it relabels the clicked view with the remaining count.
 */
package com.talrato.placey.ui.post.view

import android.view.View
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.model.post.SubReplyInfo
import com.talrato.placey.util.Analytics

internal class SubReplyClickListener(
        private val clickedView: View,
        private val adapter: CommentsView.CommentAdapter,
        private val info: SubReplyInfo,
        private val reply: Reply,
        private val subReply: SubReply) : View.OnClickListener {

    override fun onClick(v: View) {
        // Each insert below is placed at index + 1, directly after this marker.
        var index = adapter.findMarkerIndex(reply, 4)
        Analytics.logEvent("Post_CommentViewMoreReply")
        if (info.isSublistLoadDone) {
            // ----------------------------------------------------------------------------
            // 顯示新的 sub-replies
            // ----------------------------------------------------------------------------
            info.newSubList.addAll(0, info.tempNewSubList)
            // The pending list is cleared after merging, so a later click does not merge the same
            // sub-replies into newSubList again.
            info.tempNewSubList.clear()

            // Every list goes to index + 1, so the last insert lands on top and the rows read
            // newSubList, subForwardList, subBackwardList.
            adapter.insertItems(index + 1, info.subBackwardList)

            adapter.insertItems(index + 1, info.subForwardList)
            adapter.insertItems(index + 1, info.newSubList)

            adapter.removeItemAt(index) // Remove load-forward marker

            // This is called with the position just above where the removed marker sat.
            adapter.removeSubRepliesFrom(index - 1)

            // ----------------------------------------------------------------------------
            // 回覆已經處理完了，檢查一下還有沒有需要載入的 sub-replies
            // ----------------------------------------------------------------------------
            index = adapter.indexOfReply(reply.createdAt)
            // Positions are re-read from the reply's createdAt because the inserts and removals
            // above shifted them.
            if(adapter.hasMultipleSubReplies(index)) {
                adapter.addItemAt(index, 5)
                // addItemAt pushed the reply down one row, so this keeps index on the reply.
                index++
            }
            if (adapter.hasMoreBackwardReplies(index)) {
                val offset = adapter.getParentReplyOffset(reply)
                // Example: with the reply at 12 and an offset of 3, the kind-6 item goes in at
                // position 9.
                adapter.addItemAt(index - offset, 6)
            }
        } else {
            // ----------------------------------------------------------------------------
            // 先載入 sub-replies
            // ----------------------------------------------------------------------------
            adapter.querySubReplies(adapter.post, reply.createdAt, subReply.createdAt, false, info.newPagination) { subReplies, _ ->
                clickedView.post {
                    // ----------------------------------------------------------------------------
                    // 更新 info
                    // ----------------------------------------------------------------------------
                    info.newPagination.updateBoundary(subReplies, SubReplyCreatedAtKeyExtractor)
                    // The count grows by a fixed 10 per query, no matter how many sub-replies came
                    // back.
                    info.forwardLoadCount += 10

                    // ----------------------------------------------------------------------------
                    // 將新的 sub-replies 設到 info 中
                    // ----------------------------------------------------------------------------
                    val uniqueList = subReplies.toList().filterNot { info.isNewSubReply(it) }
                    // Unseen items are added at the front, so each new page sits ahead of the
                    // earlier pages.
                    info.subForwardList.addAll(0, uniqueList)

                    // ----------------------------------------------------------------------------
                    // 刷新到 adapter
                    // ----------------------------------------------------------------------------
                    adapter.insertItems(index + 1, uniqueList)
                    // Example: with forwardCount 25, three loads give 25 - 30 = -5 and the marker
                    // goes. Two loads give 5, so the marker stays and is relabelled.
                    if (info.forwardCount - info.forwardLoadCount <= 0) {
                        adapter.removeItemAt(index) // Remove load-forward marker

                        // ----------------------------------------------------------------------------
                        // 回覆已經處理完了，檢查一下還有沒有需要載入的 sub-replies
                        // ----------------------------------------------------------------------------
                        index = adapter.indexOfReply(reply.createdAt)
                        // This is the same recheck as in the loaded branch above.
                        if(adapter.hasMultipleSubReplies(index)) {
                            adapter.addItemAt(index, 5)
                            index++
                        }
                        if (adapter.hasMoreBackwardReplies(index)) {
                            val offset = adapter.getParentReplyOffset(reply)
                            adapter.addItemAt(index - offset, 6)
                        }
                    } else {
                        val textView = clickedView.findViewById<TextView>(R.id.textview)
                        textView.text = "${adapter.getString(R.string.reply_view_more_replies)} \u0028${info.showMoreForwardCount}\u0029"
                    }
                }
            }
        }
    }
}
