package com.talrato.placey.ui.newsfeed

import android.view.View
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.messsage.ConversationPage
import com.talrato.placey.util.Analytics

// Message button listener set up in NewNewsFeedPage.onFragmentCreated.
// Records the click and opens the conversations once login terms are accepted.
internal class MessageClickListener(val page: NewNewsFeedPage) : View.OnClickListener {
    override fun onClick(v: View) {
        Analytics.track("NewsFeed_MessageClick")
        // Set on every click, even when the terms are not accepted and no page opens.
        ServiceRegistry.getInstance(page.context).messageManager.setLastMessageTime(System.currentTimeMillis())
        // If the terms are not accepted yet, OpenConversationAction repeats the two steps below
        // later.
        if (page.checkLoginTermsAccepted(OpenConversationAction(this))) {
            ConversationPage.open(page)
            page.setResumeAction(page.getDmClickAction())
        }
    }
}
