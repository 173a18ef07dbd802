/*
 * Maps each FeedSection of the following feed to one of four row kinds by its type string and
 * inflates the matching holder. Only two binds are done here: the suggestions title, and the
 * FollowingFeedHolder family, which covers user, suggested and group rows alike. The page keeps
 * the list current through clear, add and addAll. updateFeed swaps one feed inside a section and
 * can redraw that section's row, while update redraws a section that is still in the list.
 */
package com.talrato.placey.ui.newsfeed.adapter

import android.view.ViewGroup
import com.talrato.placey.R
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.model.newsfeed.FeedSection
import com.talrato.placey.ui.newsfeed.FollowingPage
import com.talrato.placey.ui.newsfeed.holder.FollowingFeedHolder
import com.talrato.placey.ui.newsfeed.holder.GroupFeedHolder
import com.talrato.placey.ui.newsfeed.holder.SuggestInfoHolder
import com.talrato.placey.ui.newsfeed.holder.SuggestedFeedHolder
import com.talrato.placey.widget.AppRecyclerView

/**
 * The following feed's sections (FollowingPage): a "suggestInfo" marker is the suggestions title,
 * "user" a followed user's row, "suggestUser" a suggested user's row, any other type a group row.
 */
class FollowingFeedAdapter(private val page: FollowingPage, items: MutableList<FeedSection>) :
    AppRecyclerView.ObjectListAdapter<FeedSection, AppRecyclerView.ItemViewHolder>(page, items) {

    override fun getItemViewType(position: Int): Int = when (getItem(position).type) {
        "suggestInfo" -> TYPE_SUGGEST_INFO
        "user" -> TYPE_USER
        "suggestUser" -> TYPE_SUGGESTED
        else -> TYPE_GROUP
    }

    /**
     * The id is the section object's identity hash, so a row keeps its id while the same section
     * object stays in the list, even after updateFeed replaces feeds inside it.
     */
    override fun getItemId(position: Int): Long = System.identityHashCode(getItem(position)).toLong()

    /**
     * Group, user and suggested rows share the newsfeed_info layout and differ only by holder
     * class; only the title uses newsfeed_title.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder = when (viewType) {
        TYPE_SUGGEST_INFO -> SuggestInfoHolder(inflateView(parent, R.layout.newsfeed_title))
        TYPE_USER -> FollowingFeedHolder(inflateView(parent, R.layout.newsfeed_info))
        TYPE_SUGGESTED -> SuggestedFeedHolder(inflateView(parent, R.layout.newsfeed_info))
        else -> GroupFeedHolder(inflateView(parent, R.layout.newsfeed_info))
    }

    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, pos: Int) {
        super.onBindViewHolder(holder, pos)
        // The FollowingFeedHolder branch also catches GroupFeedHolder and SuggestedFeedHolder,
        // which extend it, so all three row kinds bind the same way.
        when (holder) {
            is SuggestInfoHolder -> holder.bind()
            is FollowingFeedHolder -> holder.bind(page, getItem(pos))
        }
    }

    fun clear() = clearItems()

    fun add(section: FeedSection) = appendItem(section)

    fun addAll(sections: List<FeedSection>) = appendItems(sections)

    fun allItems(): List<FeedSection> = items

    /** A feed changed elsewhere ("ev.FeedUpdated", [action] like/unlike/add_reply...): the new one takes its place in its section. */
    fun updateFeed(action: String?, feed: Feed, feedIndex: Int, sectionIndex: Int, notify: Boolean) {
        // Writes into the section's own feeds list in place, so feedIndex must be a valid index of
        // that list; with notify false the new feed only appears at the section's next bind.
        getItem(sectionIndex).feeds[feedIndex] = feed
        if (notify) notifyItemChanged(sectionIndex)
    }

    /** A section's row is drawn again. */
    fun update(section: FeedSection) {
        // A section no longer in the list gives a negative index, and nothing is redrawn.
        val index = indexOfItem(section)
        if (index >= 0) notifyItemChanged(index)
    }

    companion object {
        /**
         * View-type numbers returned by getItemViewType and switched on in onCreateViewHolder;
         * they only need to differ from each other.
         */
        private const val TYPE_SUGGEST_INFO = 0
        private const val TYPE_USER = 1
        private const val TYPE_SUGGESTED = 2
        private const val TYPE_GROUP = 3
    }
}
