package com.talrato.placey.ui.newsfeed.holder

import android.view.View

/** A suggested user's row, after the suggestions title; shown as a followed user's row is. */
class SuggestedFeedHolder(view: View) : FollowingFeedHolder(view)
