package com.talrato.placey.ui.newsfeed.holder

import android.view.View

/** A following-feed row grouping feeds of a place or hashtag; shown as a user row is. */
class GroupFeedHolder(view: View) : FollowingFeedHolder(view)
