/*
 * Stores fetched suggestion cards on the feed adapter. Then, in a posted page action, it inserts
 * one suggestedUsers entry into page.feedInfos and into the adapter at the same index, so the two
 * stay aligned.
 */
package com.talrato.placey.ui.newsfeed

import com.talrato.app.log.Logger
import com.talrato.placey.model.FollowingFeedSuggestCard
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter
import com.talrato.sdk.ApiCallback

/**
 * Callback that receives the suggested cards shown in the feed.
 */
class SuggestedCardsCallback(private val page: NewNewsFeedPage) : ApiCallback<List<FollowingFeedSuggestCard>>() {
    override fun onCompleted(result: List<FollowingFeedSuggestCard>) {
        // An invisible page ignores the result entirely and does not store it on the adapter
        // either.
        if (page.isVisible) {
            page.feedAdapter.suggestedUsers = result
            page.postAction {
                // Set when the feed has following items and no suggested users entry yet
                var hasHeader = false
                // Any suggestedUsers entry stops the scan with false, so a second card is never
                // added.
                for (i in page.feedInfos.indices) {
                    val fi = page.feedInfos[i]
                    if (fi.type == "suggestedUsers") {
                        hasHeader = false
                        break
                    }
                    if (fi.type == "following") {
                        hasHeader = true
                    }
                }
                if (page.hasFollowing && hasHeader) {
                    if (page.feedInfos.isEmpty())
                        return@postAction

                    Logger.log(NewNewsFeedPage.TAG, "getSuggestedForFeed onCompleted")

                    // With 5 entries the card goes to index 3; with 3 entries it goes to index 2,
                    // before the last one; with 1 entry it goes first.
                    if (page.feedInfos.size > 3) {
                        page.feedInfos.add(3, FollowingFeedInfo("suggestedUsers", -1))
                        page.feedAdapter.addItemAt(3, NewNewsFeedAdapter.ItemId.FEED_SUGGESTED_USERS)
                    } else {
                        val index = page.feedInfos.size - 1
                        page.feedInfos.add(index, FollowingFeedInfo("suggestedUsers", -1))
                        page.feedAdapter.addItemAt(index, NewNewsFeedAdapter.ItemId.FEED_SUGGESTED_USERS)
                    }
                }
            }
        }
    }
}
