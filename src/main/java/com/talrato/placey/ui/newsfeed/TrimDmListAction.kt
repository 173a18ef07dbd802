/*
 * Does nothing unless the page is added and the conversation adapter holds more than three items;
 * then calls removeRange(3, itemCount).
 */
package com.talrato.placey.ui.newsfeed

// Removes all DMs past the first 3
class TrimDmListAction(private val feedPage: NewNewsFeedPage) : Function0<Unit> {
    override fun invoke() {
        trimDmList()
    }

    private fun trimDmList() {
        if (feedPage.isAdded && feedPage.conversationAdapter.itemCount > 3) {
            feedPage.conversationAdapter.removeRange(3, feedPage.conversationAdapter.itemCount)
        }
    }
}
