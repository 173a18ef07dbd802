/*
 * ApiCallback for a page of sub-replies. On success it hides the loading indicator and calls the
 * function with the list and the pagination's size. On error it hands off to the base handler,
 * then hides the indicator.
 */
package com.talrato.placey.ui.post.view

import com.talrato.placey.model.post.SubReply
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException

class SubReplyPageLoadCallback(private val callback: (subReplyList: List<SubReply>, offset: Int) -> Unit, private val pagination: Pagination<Long>): ApiCallback<Pair<List<SubReply>, Boolean>>() {
    override fun onCompleted(data: Pair<List<SubReply>, Boolean>) {
        LoadingIndicator.hide()
        callback(data.first, pagination.size())
    }

    override fun onError(e: ResponseException) {
        super.onError(e)
        LoadingIndicator.hide()
    }
}
