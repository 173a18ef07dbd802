package com.talrato.placey.ui.profile.vh

import android.view.View
import android.view.ViewGroup
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.adapter.ProfileAdapter

/**
 * Fallback row of the profile list for an item with no row of its own: shows nothing.
 */
class NoActivityViewHolder(adapter: ProfileAdapter, parent: ViewGroup, view: View) : BaseViewHolder<User>(adapter, parent, view) {

    fun bind(adapter: ProfileAdapter, user: User) = onBindViewHolder(adapter, user)

    override fun onBindViewHolder(adapter: ProfileAdapter, item: User) {
        itemView.visibility = if (item.isValid) View.VISIBLE else View.GONE
    }

    companion object {
        private val TAG = NoActivityViewHolder::class.java.simpleName
    }
}
