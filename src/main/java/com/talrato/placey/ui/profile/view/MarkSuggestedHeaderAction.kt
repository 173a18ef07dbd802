/*
 * Enables the header's expand icons once SuggestUsersCallback finds suggestions. Nothing happens
 * unless adapter position 0 currently holds a HeaderViewHolder, so an unlaid row (null holder) is
 * skipped.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.R
import com.talrato.placey.ui.profile.vh.HeaderViewHolder
import com.talrato.placey.widget.AppRecyclerView

internal class MarkSuggestedHeaderAction(private val callback: SuggestUsersCallback) : () -> Unit {

    override fun invoke() {
        val profileView = callback.profileView
        val recyclerView = profileView.findViewById<AppRecyclerView>(R.id.recyclerView)
        val holder = recyclerView.findViewHolderForAdapterPosition(0)
        if (holder is HeaderViewHolder) {
            holder.setExpandIconsEnabled(true)
        }
    }
}
