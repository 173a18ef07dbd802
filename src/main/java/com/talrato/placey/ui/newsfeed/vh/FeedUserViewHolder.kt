package com.talrato.placey.ui.newsfeed.vh

import android.view.View
import android.view.ViewGroup
import com.talrato.placey.R
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter

/**
 * A row of a followed user's posts: bound as a suggestion row, without the follow button (the user
 * is already followed).
 */
class FeedUserViewHolder(adapter: NewNewsFeedAdapter, parent: ViewGroup, view: View) :
    NewFeedSuggestViewHolder(adapter, parent, view) {

    override fun bind(adapter: NewNewsFeedAdapter, info: FollowingFeedInfo, position: Int) {
        super.bind(adapter, info, position)
        itemView.findViewById<View>(R.id.followButton).visibility = View.GONE
    }
}
