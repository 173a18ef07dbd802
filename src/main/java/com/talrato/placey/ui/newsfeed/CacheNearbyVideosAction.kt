/*
 * Callback that runs only if the nested list still holds the given video holder at position 0. It
 * caches the first post of nearby feed items, then the current item's later posts under a separate
 * tag.
 */
package com.talrato.placey.ui.newsfeed

import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.ui.newsfeed.adapter.NewFeedVideoAdapter
import com.talrato.placey.ui.newsfeed.vh.NewBaseViewHolder
import com.talrato.placey.util.VideoCacheUtils

/* Pre-caches the videos of the feed items around the current one */
internal class CacheNearbyVideosAction(private val holder: NewBaseViewHolder<*>, private val page: NewNewsFeedPage,
                                       private val itemHolder: RecyclerView.ViewHolder, private val feedVideoViewHolder: NewFeedVideoAdapter.FeedVideoViewHolder?,
                                       private val verticalPosition: Int) : () -> Unit {
    override fun invoke() = cacheNearbyVideos()

    private fun cacheNearbyVideos() {
        val recyclerView = itemHolder.itemView.findViewById<RecyclerView>(R.id.recyclerView)
        // A missing recyclerView passes this check only when feedVideoViewHolder is also null.
        if (recyclerView?.findViewHolderForAdapterPosition(0) != feedVideoViewHolder) return

        if (verticalPosition >= 0 && verticalPosition < page.feedInfos.size) {
            val context = holder.context ?: return
            // With verticalPosition 5 and 7 items, start is 3 and end is 7 (exclusive), so items
            // 3, 4 and 6 are cached.
            val start = (verticalPosition - 2).coerceAtLeast(0)
            val end = (verticalPosition + 4).coerceAtMost(page.feedInfos.size)

            for (i in start until end) {
                if (i != verticalPosition) {
                    // Skipping empty items keeps postList[0] from throwing.
                    if (page.feedInfos[i].postList.isEmpty()) continue
                    val post = page.feedInfos[i].postList[0]
                    VideoCacheUtils.cachePost(context, post, NewNewsFeedPage.cacheTag())
                }
            }

            // cache the remaining posts of the current feed item
            val holder = feedVideoViewHolder ?: return
            val feedInfo = page.feedInfos[verticalPosition].postList
            // Normally 1. A single-post item gives 0, so its only post is cached again under the
            // second tag. An empty list gives 0 and no iterations.
            val firstRemaining = 1.coerceAtMost(feedInfo.size - 1).coerceAtLeast(0)
            for (i in firstRemaining until feedInfo.size) {
                VideoCacheUtils.cachePost(holder.context, feedInfo[i], NewNewsFeedPage.cacheTag() + "2")
            }
        }
    }
}
