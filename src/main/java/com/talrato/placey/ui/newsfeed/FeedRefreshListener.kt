package com.talrato.placey.ui.newsfeed

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talrato.placey.model.message.Conversation
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.sdk.ApiCallback

// Pull-to-refresh listener set up in NewNewsFeedPage.onFragmentCreated. Stops the
// refresh indicator, refreshes the feed and reloads the conversations.
internal class FeedRefreshListener(
    private val layout: FeedAppSwipeRefreshLayout,
    private val page: NewNewsFeedPage
) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        // The indicator is cleared at once, not when the feed finishes loading.
        layout.isRefreshing = false
        // Set before refreshFeedFromPage so code it runs sees the pending refresh.
        page.isRefreshPending = true
        page.hideRefreshContentStatic()
        page.refreshFeedFromPage(true)

        // Reload DM messages when user pulls down to refresh
        ServiceRegistry.getInstance(layout.context).messageManager.fetchConversations()
            .then(object : ApiCallback<List<Conversation>>() {
                override fun onCompleted(conversations: List<Conversation>) {
                    // The conversation list is unused; completion only triggers reloadDmPage,
                    // independent of the feed refresh.
                    page.runWhenAdded { page.reloadDmPage() }
                }
            })
    }
}
