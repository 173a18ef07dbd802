/*
 * Adds the followed-by row when the following query reported a positive count and the profile user
 * is not blocked. Otherwise the adapter is left untouched.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.ui.profile.adapter.ProfileAdapter

internal class ShowFollowedByAction(private val callback: FollowingUsersCallback, private val count: Int) : () -> Unit {

    override fun invoke() {
        val profileView = callback.profileView
        if (count > 0 && !profileView.isUserBlocked) {
            profileView.addAndSortItem(ProfileAdapter.ItemId.FOLLOWED_BY)
        }
    }
}
