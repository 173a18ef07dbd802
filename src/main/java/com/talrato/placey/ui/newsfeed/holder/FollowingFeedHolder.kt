/*
 * Binds one following-feed section: the uid of its first feed's owner goes in the header, and a
 * tap on the profile area opens that owner. The section's feeds become a horizontal, page-snapping
 * strip driven by a new FeedVideoAdapter tied to the dot indicator. The layout manager and snap
 * helper are set up once per view, while the adapter is replaced on every bind.
 */
package com.talrato.placey.ui.newsfeed.holder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.newsfeed.FeedSection
import com.talrato.placey.ui.newsfeed.FollowingPage
import com.talrato.placey.ui.newsfeed.adapter.FeedVideoAdapter
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.customPageIndicator.CustomPageIndicator

/**
 * A following-feed row (FollowingFeedAdapter): the owner of the section's feeds, then their videos
 * as a horizontal strip (FeedVideoAdapter, one page per video) with its dot indicator.
 */
open class FollowingFeedHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {

    /**
     * One snap helper per holder, attached to this holder's recycler view only once.
     */
    private val snapHelper = PagerSnapHelper()

    fun bind(page: FollowingPage, section: FeedSection) {
        // With no feeds the owner is null: the uid shows empty and a profile tap does nothing.
        val owner = section.feeds.firstOrNull()?.owner
        itemView.findViewById<TextView>(R.id.textUid).text = owner?.uid ?: ""
        itemView.findViewById<View>(R.id.layoutProfile).setOnClickListener { owner?.let { page.openProfile(it) } }

        val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        val dot = itemView.findViewById<CustomPageIndicator>(R.id.dot)
        // A null layout manager means this view has not been bound before, so later binds of a
        // recycled holder keep the same layout manager and snap helper.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            snapHelper.attachToRecyclerView(recyclerView)
        }
        // A fresh adapter on every bind, so the strip shows the current section's feeds and not
        // those of the section this holder showed before.
        val adapter = FeedVideoAdapter(recyclerView, section.feeds, dot)
        adapter.setFollowingPage(page)
        recyclerView.adapter = adapter
    }
}
