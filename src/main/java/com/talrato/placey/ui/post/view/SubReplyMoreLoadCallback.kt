/*
 * Posts each loaded page of sub-replies to the clicked row's view as a SubReplyMoreRunnable, so
 * the adapter updates run on the UI thread.
 */
package com.talrato.placey.ui.post.view

import com.talrato.placey.model.post.SubReply

internal class SubReplyMoreLoadCallback(internal val outer: SubReplyMoreClickListener, internal val clickIndex: Int): (List<SubReply>, Int) -> Unit {
    override operator fun invoke(subReplyList: List<SubReply>, offset: Int) {
        outer.itemView.post(SubReplyMoreRunnable(this, subReplyList))
    }
}
