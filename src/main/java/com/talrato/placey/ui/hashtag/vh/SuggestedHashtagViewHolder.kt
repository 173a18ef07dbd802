package com.talrato.placey.ui.hashtag.vh

import android.view.ViewGroup
import com.talrato.placey.ui.hashtag.adapter.HashtagAdapter
import com.talrato.placey.widget.styled.SuggestionBoardList

/** The suggested-hashtags row of HashtagAdapter: a users row built on its suggestion strip. */
class SuggestedHashtagViewHolder(adapter: HashtagAdapter, parent: ViewGroup, view: SuggestionBoardList) : UsersViewHolder(view)
