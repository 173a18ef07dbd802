/*
 * Handles a feed query result: on success the page update is posted to the feed page, while the
 * callback completes at once with a copy of the items. A failed silent query retries itself.
 */
package com.talrato.placey.ui.newsfeed

import com.talrato.app.log.Logger
import com.talrato.placey.model.newsfeed.NewsFeed
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

// Applies a queried feed page to the news feed page and completes with a copy of its items
class FeedQueryCallback(private val feedPage: NewNewsFeedPage, private val isLoadMore: Boolean, private val initAdapter: Boolean,
                        private val showError: Boolean) : ApiCallback<NewsFeed>() {
    override fun onCompleted(source: NewsFeed) {
        val list = source.feedInfo.toList()
        feedPage.postAction {
            // A load-more result is dropped when a refresh is pending.
            if (!isLoadMore || !feedPage.isRefreshPending) {
                if (initAdapter) {
                    feedPage.initAdapter()
                }
                Logger.debug(NewNewsFeedPage.TAG, "queryFeedData: source.isSuggest=" + source.isSuggest + ", isLoadMore=" +
                        isLoadMore + ", old pageToken=" + feedPage.pageToken + " new pageToken=" + source.pageToken +
                        ", items.size=" + source.feedInfo.size)
                // A load-more that returns the same token as before clears it to an empty string.
                feedPage.pageToken = if (isLoadMore && feedPage.pageToken == source.pageToken) "" else source.pageToken
                feedPage.handleFeedSource(source.isSuggest, list)
            }
        }
        Logger.debug(NewNewsFeedPage.TAG, "testFeed2 list size:" + list.size + " feedInfoListForLoadMore size:" + feedPage.cachedFeeds.size)
        complete(list.toList())
    }

    override fun onError(e: ResponseException) {
        if (!showError) {
            // Only silent requests retry, once the page is added; the error still reaches the base
            // callback.
            feedPage.runWhenAdded {
                feedPage.requestFeedData(isLoadMore, true)
            }
        }
        super.onError(e)
    }
}
