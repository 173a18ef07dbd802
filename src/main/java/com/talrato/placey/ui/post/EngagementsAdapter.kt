/*
 * Serves prebuilt UserListViews as pager pages and never creates new ones; each view is also its
 * own page key.
 */
package com.talrato.placey.ui.post

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.talrato.placey.ui.post.view.UserListView

/** The tabs of EngagementsPage: one page per user list (liked by, reposted by). */
class EngagementsAdapter(val views: List<UserListView>) : PagerAdapter() {

    override fun getCount(): Int = views.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = views[position]
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
