package com.talrato.placey.ui.profile.vh

import android.view.View
import android.view.ViewGroup
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.ui.profile.vh.sub.BaseItemView

/**
 * A profile-list row holding one item view (BaseItemView) of the user's posts: the posts and the
 * action delegate given to the holder go on to that view when it is bound.
 */
class ItemsViewHolder(adapter: ProfileAdapter, parent: ViewGroup, view: View) : BaseViewHolder<User>(adapter, parent, view) {

    private var editing = false
    private var posts: List<Post> = emptyList()
    private var actionDelegate: ProfileAdapter.ActionDelegate? = null

    fun setEditing(editing: Boolean) {
        this.editing = editing
    }

    fun setPosts(posts: List<Post>) {
        this.posts = posts
        getItemView()?.items = posts
    }

    fun setActionDelegate(delegate: ProfileAdapter.ActionDelegate) {
        actionDelegate = delegate
    }

    /** The item view shown in this row, if there is one. */
    @Suppress("UNCHECKED_CAST")
    fun getItemView(): BaseItemView<Post>? = (itemView as? ViewGroup)?.getChildAt(0) as? BaseItemView<Post>

    fun bind(adapter: ProfileAdapter, user: User) = onBindViewHolder(adapter, user)

    override fun onBindViewHolder(adapter: ProfileAdapter, item: User) {
        getItemView()?.isEnabled = !editing
    }
}
