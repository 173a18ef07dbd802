package com.talrato.placey.ui.newsfeed

import androidx.recyclerview.widget.LinearLayoutManager
import com.talrato.placey.R
import com.talrato.placey.ui.newsfeed.vh.FeedSuggestedUsersViewHolder
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppRecyclerView

/**
 * Logs a suggestion-shown event when a FeedSuggestedUsersViewHolder is bound within the scanned
 * positions.
 */
class CheckUserSuggestionVisibility(private val scrollHandler: NewsFeedScrollHandler) : () -> Unit {

    override fun invoke() {
        checkUserSuggestionVisibility()
    }

    fun checkUserSuggestionVisibility() {
        // Returns early while refreshing or hidden; the refreshing flag set below stops later
        // calls from logging again.
        if (NewNewsFeedPage.isRefreshing(scrollHandler.page) || !scrollHandler.page.isVisible) return

        val layoutManager = (scrollHandler.page.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager)
        val itemCount = layoutManager.Z()
        val maxIndex = itemCount - 1
        // Positions are capped at the last item index, and any position below 1 is replaced by the
        // default post position.
        var firstPosition = layoutManager.b2().coerceAtMost(maxIndex)
        var lastPosition = layoutManager.f2().coerceAtMost(maxIndex)
        if (firstPosition < 1) firstPosition = NewNewsFeedPage.getDefaultPostPosition(scrollHandler.page)
        if (lastPosition < 1) lastPosition = NewNewsFeedPage.getDefaultPostPosition(scrollHandler.page)
        for (index in firstPosition..lastPosition) {
            val viewHolder = scrollHandler.page.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).c0(index)
            // Positions with no bound view holder are skipped.
            if (viewHolder != null) {
                if (viewHolder is FeedSuggestedUsersViewHolder) {
                    Analytics.logEvent("NewsFeed_UserSuggestionShow")
                    NewNewsFeedPage.setIsRefreshing(scrollHandler.page, true)
                }
            }
        }

    }
}
