package com.talrato.placey.ui.profile.vh

import android.view.View
import android.view.ViewGroup
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.adapter.ProfileAdapter

/**
 * Upgrade-account card of the profile list (ProfileAdapter UPGRADE): a tap opens the upgrade page through the adapter's action delegate.
 */
class UpgradeAccountViewHolder(adapter: ProfileAdapter, parent: ViewGroup, view: View) : BaseViewHolder<User>(adapter, parent, view) {

    fun bind(adapter: ProfileAdapter, user: User) = onBindViewHolder(adapter, user)

    override fun onBindViewHolder(adapter: ProfileAdapter, item: User) {
        itemView.setOnClickListener { adapter.actionDelegate.onLinkClick() }
    }

    companion object {
        private val TAG = UpgradeAccountViewHolder::class.java.simpleName
    }
}
