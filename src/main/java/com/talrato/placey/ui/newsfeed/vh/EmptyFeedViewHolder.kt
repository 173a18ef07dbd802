package com.talrato.placey.ui.newsfeed.vh

import android.view.View
import android.view.ViewGroup
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter

/** The "nothing to show yet" row; the adapter decides whether it is visible. */
class EmptyFeedViewHolder(adapter: NewNewsFeedAdapter, parent: ViewGroup, view: View) :
    NewBaseViewHolder<FollowingFeedInfo>(adapter, parent, view)
