package com.talrato.placey.ui.newsfeed

import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.sdk.ApiCallback

// Following-feed callback of NewNewsFeedPage whose result is ignored.
internal class EmptyFollowingFeedCallback : ApiCallback<List<FollowingFeedInfo>>() {
    /**
     * The result is accepted and dropped; nothing is stored or forwarded.
     */
    override fun onCompleted(pages: List<FollowingFeedInfo>) {}
}
