/*
 * Applies another user's profile layout when SuggestedCallback runs as the barrier listener. The
 * head is redrawn for business users with claimed places, and the followed-by row is added for
 * loaded followers unless the user is blocked. Suggestions enable the header's expand icons.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.R
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.ui.profile.vh.HeaderViewHolder
import com.talrato.placey.widget.AppRecyclerView

internal class ApplySuggestedLayoutAction(private val callback: SuggestedCallback) : () -> Unit {

    override fun invoke() {
        val profileView = callback.query.profileView

        if (profileView.user.isBiz && !profileView.geoInfos.isEmpty()) {
            profileView.setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
        }

        if (!profileView.users.isEmpty() && !profileView.isUserBlocked) {
            profileView.addAndSortItem(ProfileAdapter.ItemId.FOLLOWED_BY)
        }

        if (!profileView.suggestedUsers.isEmpty()) {
            val recyclerView = profileView.findViewById<AppRecyclerView>(R.id.recyclerView)
            // A null holder, returned when row 0 is not laid out, fails the HeaderViewHolder check
            // and skips the icons.
            val holder = recyclerView.findViewHolderForAdapterPosition(0)
            if (holder is HeaderViewHolder) {
                holder.setExpandIconsEnabled(true)
            }
        }
    }
}
