package com.talrato.placey.ui.newsfeed.vh

import android.view.View
import android.view.ViewGroup
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter

/** The suggested-users board row; its itemView is a SuggestionBoardList the adapter fills. */
class NewFeedSuggestedUsersViewHolder(adapter: NewNewsFeedAdapter, parent: ViewGroup, view: View) :
    NewBaseViewHolder<FollowingFeedInfo>(adapter, parent, view)
