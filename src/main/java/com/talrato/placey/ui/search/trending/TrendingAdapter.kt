package com.talrato.placey.ui.search.trending

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.Trending
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.home.explore.ExploreData
import com.talrato.placey.ui.home.explore.vh.DiscoverViewHolder

/**
 * The trending grid of TrendingView: rows of three trending items, row type 2 three
 * small tiles, 3 a wide tile first, 4 a wide tile last. Each row gets a stable id, kept in
 * trendingIds at the row's index. getItems() gives the trending items flat, three slots per row
 * (null for an empty slot of a short last row), which is how TrendingView counts its indexes.
 */
class TrendingAdapter(private val context: Context, private val fragment: LayerFragment,
                      private val trendingIds: MutableList<Int>) : RecyclerView.Adapter<DiscoverViewHolder>() {

    private val rows = mutableListOf<ExploreData>()
    private var nextId = 0
    private var onItemClickListener: View.OnClickListener? = null
    /** Rows the last page added; a page that left the grid short of a screen asks for the next one. */
    private var lastPageRows = 0

    fun setOnItemClickListener(listener: View.OnClickListener?) {
        onItemClickListener = listener
    }

    fun addRows(newRows: List<ExploreData>) {
        val start = rows.size
        rows.addAll(newRows)
        newRows.forEach { _ -> trendingIds.add(nextId++) }
        lastPageRows = newRows.size
        notifyItemRangeInserted(start, newRows.size)
    }

    fun clear() {
        rows.clear()
        trendingIds.clear()
        lastPageRows = 0
        notifyDataSetChanged()
    }

    fun getItems(): MutableList<Any?> = rows.flatMapTo(mutableListOf()) { it.items }

    /** True once after a page that added rows but left fewer than a screen of them (MIN_ROWS). */
    fun needsMoreData(): Boolean {
        val more = lastPageRows > 0 && rows.size < MIN_ROWS
        lastPageRows = 0
        return more
    }

    /** The updated post replaces the one it stands for in its tile, and that row is bound again. */
    fun updatePost(action: String, post: Post?) {
        if (post == null) return
        rows.forEachIndexed { index, row ->
            var changed = false
            for (item in row.items) {
                if (item !is Trending) continue
                if (item.type == Trending.TYPE_ADS && item.ads.id == post.id) {
                    item.ads = post
                    changed = true
                } else if (item.type != Trending.TYPE_ADS && item.userPost.post.id == post.id) {
                    item.userPost.post = post
                    changed = true
                }
            }
            if (changed) notifyItemChanged(index)
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemId(position: Int): Long = trendingIds[position].toLong()

    override fun getItemViewType(position: Int): Int = rows[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoverViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.discover_random_view, parent, false)
        val clickListener = View.OnClickListener { onItemClickListener?.onClick(it) }
        return when (viewType) {
            3 -> DiscoverViewHolder.LeadSelectHolder(view, clickListener)
            4 -> DiscoverViewHolder.TrailingSelectHolder(view, clickListener)
            else -> DiscoverViewHolder.RowHolder(view, clickListener)
        }
    }

    override fun onBindViewHolder(holder: DiscoverViewHolder, position: Int) {
        holder.position = position
        holder.bindItems(rows[position], position, fragment, 13)
    }

    companion object {
        private const val MIN_ROWS = 4
    }
}
