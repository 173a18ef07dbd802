/*
 * Callable that inserts a conversation at the top of the page's list while the page is added; the
 * ref's element is read at call time.
 */
package com.talrato.placey.ui.newsfeed

import com.talrato.placey.model.message.Conversation
import kotlin.jvm.internal.Ref

internal class AddConversationAction(val page: NewNewsFeedPage, val conversation: Ref.ObjectRef<Conversation>) : () -> Unit {
    override fun invoke() = addConversationAndRefresh()

    private fun addConversationAndRefresh() {
        if (page.isAdded) {
            page.conversationAdapter.addItemAt(0, conversation.element)
            // Beyond three items, a TrimDmListAction is scheduled with delay 600 under the page's
            // dmLock token.
            if (page.conversationAdapter.itemCount > 3) page.postDelayedActionWithToken(TrimDmListAction(page), page.dmLock, 600)
        }
    }
}
