package com.talrato.placey.ui.profile.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.profile.vh.sub.BaseItemView

/**
 * Pages of the profile's videos pager: each page is one of the given item views, shown as is.
 */
class VideosViewAdapter(private val context: Context, private val items: List<BaseItemView<Post>>) : PagerAdapter() {

    override fun getCount(): Int = items.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = items[position]
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
