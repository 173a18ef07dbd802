package com.talrato.placey.ui.hashtag.vh

import com.talrato.placey.base.LayerFragment
import com.talrato.placey.ui.hashtag.adapter.HashtagAdapter
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.styled.SuggestionBoardList

/**
 * A row of HashtagAdapter showing users or hashtags on a suggestion strip:
 * bindList shows the given cards; an empty list keeps what the strip
 * already shows.
 */
open class UsersViewHolder(view: SuggestionBoardList) : AppRecyclerView.ItemViewHolder(view) {

    fun bindList(adapter: HashtagAdapter, items: List<Any>) {
        if (items.isNotEmpty()) (itemView as SuggestionBoardList).setSuggestedUsers(adapter.getFragment<LayerFragment>(), items)
    }
}
