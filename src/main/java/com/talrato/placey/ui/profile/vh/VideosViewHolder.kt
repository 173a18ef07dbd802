package com.talrato.placey.ui.profile.vh

import android.view.View
import android.view.ViewGroup
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.ui.profile.showroom.view.VideoItem
import com.talrato.placey.ui.profile.vh.sub.BaseItemView
import com.talrato.placey.ui.profile.vh.sub.VideosItemView

/**
 * Videos card of the profile list (ProfileAdapter VIDEOS_COLLECTIONS): shows the item views
 * (VideosItemView grids of the user's posts) one under another and passes video work on to them.
 */
class VideosViewHolder(adapter: ProfileAdapter, parent: ViewGroup, view: View) : BaseViewHolder<User>(adapter, parent, view) {

    private var editing = false
    private var items: List<BaseItemView<Post>> = emptyList()

    fun setEditing(editing: Boolean) {
        this.editing = editing
    }

    fun bindItems(adapter: ProfileAdapter, items: List<BaseItemView<Post>>) {
        this.items = items
        val row = itemView as ViewGroup
        row.removeAllViews()
        for (item in items) {
            (item.parent as? ViewGroup)?.removeView(item)
            row.addView(item)
        }
    }

    fun setActionDelegate(delegate: ProfileAdapter.ActionDelegate) {
        for (item in items) item.actionDelegate = delegate
    }

    fun showPreview() {
        (items.firstOrNull() as? VideosItemView)?.showPreview()
    }

    fun invalidateVideos() {
        for (item in items) (item as? VideosItemView)?.invalidateVideos()
    }

    fun refreshVideo(video: Post) {
        for (item in items) (item as? VideosItemView)?.refreshVideo(video)
    }

    /** The grid cell showing this post, or null when none is laid out. */
    fun findVideoItem(post: Any): VideoItem? {
        for (item in items) {
            val grid = (item as? VideosItemView)?.gridRecyclerView ?: continue
            for (i in 0 until grid.childCount) {
                val cell = grid.getChildAt(i) as? VideoItem ?: continue
                if (cell.post == post) return cell
            }
        }
        return null
    }

    override fun onBindViewHolder(adapter: ProfileAdapter, item: User) {
    }
}
