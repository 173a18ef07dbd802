/*
 * Adapts an API call that returns a pair of sub-replies and a Boolean to a plain (list, count)
 * callback. On success it hides the loading indicator and forwards the list with the pagination's
 * current size. On error it runs the base handling, then hides the indicator.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.placey.model.post.SubReply
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException

class PairLoadCallback(
        private val onLoaded: (List<SubReply>, Int) -> Unit,
        private val pagination: Pagination<Long>
) : ApiCallback<Pair<List<SubReply>, Boolean>>() {
    override fun onCompleted(data: Pair<List<SubReply>, Boolean>) {
        LoadingIndicator.dismiss()
        // The Boolean half of the pair is not read, and the count comes from pagination, not from
        // the list length.
        onLoaded(data.first, pagination.size())
    }

    override fun onError(e: ResponseException) {
        super.onError(e)
        LoadingIndicator.dismiss()
    }
}
