package com.talrato.placey.ui.newsfeed

import com.talrato.placey.ui.messsage.ConversationPage

// Deferred action of MessageClickListener.onClick, run after the login terms are accepted.
// The action opens the conversation page and registers the DM resume action.
internal class OpenConversationAction(private val listener: MessageClickListener) : () -> Unit {
    override fun invoke() {
        openConversationAndRefresh()
    }

    private fun openConversationAndRefresh() {
        // Opens first, then sets the resume action, the same order as
        // MessageClickListener.onClick.
        ConversationPage.open(listener.page)
        listener.page.setResumeAction(listener.page.getDmClickAction())
    }
}
