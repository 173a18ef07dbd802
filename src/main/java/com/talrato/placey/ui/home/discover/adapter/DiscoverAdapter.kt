package com.talrato.placey.ui.home.discover.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.ui.home.explore.ExploreData
import com.talrato.placey.ui.home.explore.vh.DiscoverViewHolder

/**
 * The grid of the news feed's trending tab (TrendingPage): rows of three
 * discover tiles ([ExploreData]; type 2 puts a wide tile first, 3 a wide tile last, any other
 * three small tiles); a tile click goes to the item click listener. getFlattedItems gives the rows'
 * slots in order: all three of every row, empty ones as null (false), or only the filled ones (true).
 * Header views (the discover sheet's filter bar, [addHeader]) come before the rows; clearItems drops them too.
 */
class DiscoverAdapter(private val fragment: LayerFragment, val items: MutableList<ExploreData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var isLoading = false
    private var itemClickListener: View.OnClickListener? = null
    private var recyclerView: RecyclerView? = null

    fun setItemClickListener(listener: View.OnClickListener?) {
        itemClickListener = listener
    }

    fun addRow(row: ExploreData) {
        items.add(row)
        notifyItemInserted(headers.size + items.size - 1)
    }

    fun clearItems() {
        headers.clear()
        items.clear()
        notifyDataSetChanged()
    }

    fun getFlattedItems(filledOnly: Boolean): List<Any?> =
        items.flatMap { row -> if (filledOnly) row.items.filterNotNull() else row.items }

    /** The tile of the slot at this index of getFlattedItems(false), when its row is laid out. */
    fun getViewAt(index: Int): View? {
        if (index < 0) return null
        val holder = recyclerView?.findViewHolderForAdapterPosition(headers.size + index / 3) as? DiscoverViewHolder
        return holder?.container?.getChildAt(index % 3)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun getItemCount(): Int = headers.size + items.size

    /** A position past the rows (the list's loading footer, which asks through the list) has no row type: 0. */
    override fun getItemViewType(position: Int): Int =
        if (position < headers.size) TYPE_HEADER else items.getOrNull(position - headers.size)?.type ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER) return HeaderHolder(parent)
        val view = LayoutInflater.from(parent.context).inflate(R.layout.discover_random_view, parent, false)
        val clickListener = View.OnClickListener { itemClickListener?.onClick(it) }
        return when (viewType) {
            2 -> DiscoverViewHolder.LeadSelectHolder(view, clickListener)
            3 -> DiscoverViewHolder.TrailingSelectHolder(view, clickListener)
            else -> DiscoverViewHolder.NearbyGridHolder(view, clickListener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderHolder) return holder.bind(headers[position])
        val row = position - headers.size
        (holder as DiscoverViewHolder).position = row
        holder.bindItems(items[row], row, fragment, 0)
    }

    private val headers = ArrayList<View>()

    /** Puts the view above the rows (after any header added before). */
    fun addHeader(view: View?) {
        view ?: return
        headers.add(view)
        notifyItemInserted(headers.size - 1)
    }

    /** A header's row: a frame the header view moves into (out of the frame of an earlier binding). */
    private class HeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FrameLayout(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {
        fun bind(header: View) {
            val frame = itemView as FrameLayout
            if (header.parent === frame) return
            (header.parent as? ViewGroup)?.removeView(header)
            frame.removeAllViews()
            frame.addView(header)
        }
    }

    companion object {
        private const val TYPE_HEADER = -1
    }
}
