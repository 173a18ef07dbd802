/*
 * Applies the visited-profile layout for SuggestedHeaderCallback. The head is redrawn for business
 * users with claimed places, and the followed-by row is added when followers exist and the user is
 * not blocked. Found suggestions enable the header's expand icons.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.R
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.ui.profile.vh.HeaderViewHolder
import com.talrato.placey.widget.AppRecyclerView

internal class ApplySuggestedHeaderAction(private val callback: SuggestedHeaderCallback) : () -> Unit {

    override fun invoke() {
        val profileView = callback.profileView

        if (profileView.user.isBiz && !profileView.geoInfos.isEmpty()) {
            profileView.setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
        }

        if (!profileView.users.isEmpty() && !profileView.isUserBlocked) {
            profileView.addAndSortItem(ProfileAdapter.ItemId.FOLLOWED_BY)
        }

        if (!profileView.suggestedUsers.isEmpty()) {
            val rv = profileView.findViewById<AppRecyclerView>(R.id.recyclerView)
            // findViewHolderForAdapterPosition returns null when row 0 is not laid out, and a null
            // holder fails the type check, so the icons are left alone.
            val holder = rv.findViewHolderForAdapterPosition(0)
            if (holder is HeaderViewHolder) {
                holder.setExpandIconsEnabled(true)
            }
        }
    }
}
