/*
 * A function object that, when invoked, scans the visible rows of the main feed list and logs an
 * analytics event for any suggested-users row found there. It does nothing while feedPage is
 * refreshing or not visible. A successful log sets isRefreshing, so later calls return early until
 * that flag is cleared.
 */
package com.talrato.placey.ui.newsfeed

import androidx.recyclerview.widget.LinearLayoutManager
import com.talrato.placey.R
import com.talrato.placey.ui.newsfeed.vh.NewFeedSuggestedUsersViewHolder
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppRecyclerView

/**
 * Logs a suggestion-shown event when a NewFeedSuggestedUsersViewHolder is bound within the scanned
 * positions.
 */
class CheckUserSuggestionVisibility(private val scrollHandler: NewsFeedScrollBehavior) : () -> Unit {

    override fun invoke() {
        checkUserSuggestionVisibility()
    }

    fun checkUserSuggestionVisibility() {
        if (scrollHandler.feedPage.isRefreshing || !scrollHandler.feedPage.isVisible) return

        val layoutManager = (scrollHandler.feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager)
        val itemCount = layoutManager.itemCount
        val maxIndex = itemCount - 1
        // Both ends are clamped to the last index; a result of NO_POSITION (-1) falls through to
        // the fallback below.
        var firstPosition = layoutManager.findFirstVisibleItemPosition().coerceAtMost(maxIndex)
        var lastPosition = layoutManager.findLastVisibleItemPosition().coerceAtMost(maxIndex)
        // Positions below 1, including -1 and 0, become defaultPostPosition: with first 0, last 3
        // and a default of 1, positions 1..3 are scanned.
        if (firstPosition < 1) firstPosition = scrollHandler.feedPage.defaultPostPosition
        if (lastPosition < 1) lastPosition = scrollHandler.feedPage.defaultPostPosition
        // If firstPosition ends up larger than lastPosition, the range is empty and nothing is
        // logged.
        for (index in firstPosition..lastPosition) {
            // Holders not currently laid out return null and are skipped.
            val viewHolder = scrollHandler.feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(index)
            if (viewHolder != null) {
                if (viewHolder is NewFeedSuggestedUsersViewHolder) {
                    Analytics.logEvent("NewsFeed_UserSuggestionShow")
                    // The loop does not stop here, so each matching holder within the range logs
                    // its own event.
                    scrollHandler.feedPage.isRefreshing = true
                }
            }
        }

    }
}
