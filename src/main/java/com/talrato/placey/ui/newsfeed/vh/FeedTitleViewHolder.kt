/*
 * Fills a title row from the FollowingFeedInfo type: the following and suggested title types get
 * their strings, and any other type leaves the text empty, as for the blank last row.
 */
package com.talrato.placey.ui.newsfeed.vh

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter

/** A section title of the feed: "following", "suggested", or the blank last row. */
class FeedTitleViewHolder(adapter: NewNewsFeedAdapter, parent: ViewGroup, view: View) :
    NewBaseViewHolder<FollowingFeedInfo>(adapter, parent, view) {

    /**
     * The base bind runs first; the itemView itself must be a TextView, or the cast below throws.
     */
    override fun bind(adapter: NewNewsFeedAdapter, t: FollowingFeedInfo, position: Int) {
        super.bind(adapter, t, position)
        (itemView as TextView).text = when (t.type) {
            FollowingFeedInfo.TYPE_TITLE_FOLLOWING -> getString(R.string.news_feed_title_following)
            FollowingFeedInfo.TYPE_TITLE_SUGGEST -> getString(R.string.news_feed_title_suggested)
            else -> ""
        }
    }
}
