/*
 * Applies a loaded page of older sub-replies. It advances the pagination cursor, then records the
 * page and inserts it at the clicked index. It then either removes the 'view more replies' row
 * once backwardLoadCount reaches backwardCount, or updates that row's text with
 * showMoreBackwardCount.
 */
package com.talrato.placey.ui.post.view

import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.model.post.SubReply

internal class SubReplyMoreRunnable(private val callback: SubReplyMoreLoadCallback, private val loaded: List<SubReply>) : Runnable {

    override fun run() {
        val click = callback.outer
        click.info.oldPagination.updateBoundary(loaded, SubReplyCreatedAtMapper)
        if (click.info.oldPagination.get() == null && loaded.isNotEmpty()) {
            // When the cursor is unset and the page is non-empty, its first createdAt
            // seeds the cursor.
            click.info.oldPagination.set(loaded[0].createdAt)
        }
        // backwardLoadCount grows by 10 for each page. With a backwardCount of 25, the row stays
        // after 10 and 20 and is removed at 30.
        click.info.backwardLoadCount += 10
        val sublist = loaded.toMutableList()
        click.info.subBackwardList.addAll(sublist)
        click.adapter.insertItems(callback.clickIndex, sublist)
        if ((click.info.backwardCount - click.info.backwardLoadCount) <= 0) { // looked all, then the item should disappear
            val index = click.adapter.findMarkerIndex(click.reply, 3)
            click.adapter.removeItemAt(index)
            var replyPos = click.adapter.indexOfReply(click.reply.createdAt)
            // Rows 5 and 6 are added back under the same checks as in SubReplyMoreClickListener.
            if (click.adapter.hasMultipleSubReplies(replyPos)) {
                click.adapter.addItemAt(replyPos, 5)
                replyPos++
            }
            if (click.adapter.hasMoreBackwardReplies(replyPos)) {
                click.adapter.addItemAt(replyPos - click.adapter.getParentReplyOffset(click.reply), 6)
            }
        } else { // still more to load, just change the 'view more replies'
            val textview = click.itemView.findViewById<TextView>(R.id.textview)
            textview.text = "${click.adapter.getString(R.string.reply_view_more_replies)} (${click.info.showMoreBackwardCount})"
        }
    }
}
