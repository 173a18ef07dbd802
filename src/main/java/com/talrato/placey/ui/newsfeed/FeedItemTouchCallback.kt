package com.talrato.placey.ui.newsfeed

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

// Item touch callback of NewNewsFeedPage that accepts every move and ignores swipes.
internal class FeedItemTouchCallback(
    dragDirs: Int,
    swipeDirs: Int
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
    /**
     * Returning true tells ItemTouchHelper the move is accepted; no adapter data changes here.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = true

    /**
     * A swiped item is not removed from anything here.
     */
    override fun onSwiped(
        viewHolder: RecyclerView.ViewHolder,
        direction: Int
    ) {
    }
}
