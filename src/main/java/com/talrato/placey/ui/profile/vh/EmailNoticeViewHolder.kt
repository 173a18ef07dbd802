package com.talrato.placey.ui.profile.vh

import android.view.View
import android.view.ViewGroup
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.adapter.ProfileAdapter

/**
 * Add-email tip row of the profile list (ProfileAdapter EMAIL_NOTICE): a tap opens the email page through the adapter's action delegate.
 */
class EmailNoticeViewHolder(adapter: ProfileAdapter, parent: ViewGroup, view: View) : BaseViewHolder<User>(adapter, parent, view) {

    fun bind(adapter: ProfileAdapter, user: User) = onBindViewHolder(adapter, user)

    override fun onBindViewHolder(adapter: ProfileAdapter, item: User) {
        itemView.setOnClickListener { adapter.actionDelegate.onEmailTipClick() }
    }

    companion object {
        private val TAG = EmailNoticeViewHolder::class.java.simpleName
    }
}
