package com.talrato.placey.ui.newsfeed

import com.talrato.app.log.Logger
// Logs the size of the new list and completes the pending callback with it
internal class CompleteNewListAction(private val newList: List<*>, private val returnValue: EmptyFollowingFeedCallback) : Function0<Unit> {
    override fun invoke() {
        completeWithNewList()
    }

    private fun completeWithNewList() {
        Logger.debug(NewNewsFeedPage.TAG, "testFeed1 newList2 size:" + newList.size)
        // The list given at construction is completed as is, without copying.
        returnValue.complete(newList)
    }
}
