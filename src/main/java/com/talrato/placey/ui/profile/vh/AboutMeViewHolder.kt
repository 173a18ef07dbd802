package com.talrato.placey.ui.profile.vh

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.adapter.ProfileAdapter

/**
 * About-me row of the profile list (ProfileAdapter ABOUT_ME): shows the profile's user name; editing is kept for the next bind.
 */
class AboutMeViewHolder(adapter: ProfileAdapter, parent: ViewGroup, view: View) : BaseViewHolder<User>(adapter, parent, view) {

    private var editing = false

    fun setEditing(editing: Boolean) {
        this.editing = editing
    }

    fun bind(adapter: ProfileAdapter, user: User) = onBindViewHolder(adapter, user)

    override fun onBindViewHolder(adapter: ProfileAdapter, item: User) {
        (itemView as? ViewGroup)?.let { row ->
            val text = row.findViewWithTag<TextView>(TAG) ?: TextView(row.context).also { it.tag = TAG; row.addView(it) }
            text.text = item.name
        }
    }

    companion object {
        private val TAG = AboutMeViewHolder::class.java.simpleName
    }
}
