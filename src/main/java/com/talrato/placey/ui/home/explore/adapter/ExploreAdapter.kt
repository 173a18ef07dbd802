/*
 * Feeds the explore grid from a list of three-slot rows, optionally preceded by one hashtag row at
 * position 0, so every row index is offset by headerCount when it is passed to RecyclerView. Row
 * tiles are built by DiscoverViewHolder subclasses chosen by the row's type, and each tile click
 * is forwarded to the listener current at click time. The hashtag row is a nested horizontal list
 * over the shared hashtags list. getViewAt maps a flat slot index back to a laid-out tile through
 * the recycler kept from onAttachedToRecyclerView.
 */
package com.talrato.placey.ui.home.explore.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.PlacePost
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.ui.home.explore.ExploreData
import com.talrato.placey.ui.home.explore.vh.DiscoverViewHolder
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils

/**
 * The explore grid of ExploreView: rows of three places ([ExploreData], row type
 * 2 three small tiles, 3 a wide tile first, 4 a wide tile last), under an optional header row of
 * the area's hashtags (a horizontal list; a tap opens the hashtag's page).
 */
class ExploreAdapter(private val homeMapPage: HomeMapPage?, val items: MutableList<ExploreData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Filled by callers and read directly by the hashtag row's inner adapter; after changing it,
     * call resetHashtags or refreshHashtags to redraw the row.
     */
    val hashtags: MutableList<HashtagInfo> = ArrayList()
    /**
     * Set when the hashtag row's view is created, so it stays null until the header has been laid
     * out; a later creation replaces it.
     */
    var hashtagRecyclerView: RecyclerView? = null
        private set
    /**
     * Once true it stays true here: clearItems removes the rows but leaves the header.
     */
    private var hashtagHeader = false
    private var onItemClickListener: View.OnClickListener? = null
    private var recyclerView: RecyclerView? = null

    fun setOnItemClickListener(listener: View.OnClickListener?) {
        onItemClickListener = listener
    }

    /**
     * Added to every row index to get its adapter position: with the header, row 0 sits at
     * position 1.
     */
    private val headerCount: Int get() = if (hashtagHeader) 1 else 0

    fun appendItem(item: ExploreData) {
        items.add(item)
        // Example: with the header and 4 rows after the add, the new row is at position 1 + 4 - 1
        // = 4.
        notifyItemInserted(headerCount + items.size - 1)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /** The row at this adapter position. */
    fun getExploreData(position: Int): ExploreData = items[position - headerCount]

    /** Every filled slot, row by row; placesOnly keeps the places (no ads). */
    fun getPlacePosts(placesOnly: Boolean): MutableList<Any> =
        items.flatMapTo(ArrayList()) { row -> row.items.filterNotNull().filter { !placesOnly || it is PlacePost } }

    fun getItems(placesOnly: Boolean): List<Any> = getPlacePosts(placesOnly)

    /** The tile showing the index-th filled slot, when its row is laid out. */
    fun getViewAt(index: Int): View? {
        // Counts only non-null slots, so with rows [a, null, b] and [c, d, e], index 2 is c: child
        // 0 of the row at adapter position 1 + headerCount.
        var seen = 0
        items.forEachIndexed { row, data ->
            data.items.forEachIndexed { slot, item ->
                if (item == null) return@forEachIndexed
                if (seen++ == index) {
                    // The return inside the inner loop leaves getViewAt itself, because
                    // forEachIndexed is inline; a row that is off screen gives null.
                    val holder = recyclerView?.findViewHolderForAdapterPosition(row + headerCount) as? DiscoverViewHolder
                    return holder?.container?.getChildAt(slot)
                }
            }
        }
        // Reached for a negative index or one past the last filled slot.
        return null
    }

    fun hasHashtagHeader(): Boolean = hashtagHeader

    fun addHashtagHeader() {
        hashtagHeader = true
        // Every existing row moves down by one position; the header is reported as inserted at
        // position 0.
        notifyItemInserted(0)
    }

    fun resetHashtags() {
        hashtagRecyclerView?.adapter?.notifyDataSetChanged()
    }

    fun refreshHashtags() {
        hashtagRecyclerView?.adapter?.notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Kept so getViewAt can look up holders; only the last attached RecyclerView is
        // remembered.
        this.recyclerView = recyclerView
    }

    override fun getItemCount(): Int = headerCount + items.size

    /**
     * TYPE_HASHTAGS is 100, which keeps it apart from the row types 2 to 4 used for tiles.
     */
    override fun getItemViewType(position: Int): Int = if (position < headerCount) TYPE_HASHTAGS else items[position - headerCount].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HASHTAGS) {
            val list = RecyclerView(parent.context)
            list.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            list.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
            list.adapter = HashtagAdapter()
            // The nested list fills the width and wraps its height; its adapter reads the shared
            // hashtags list.
            hashtagRecyclerView = list
            return object : RecyclerView.ViewHolder(list) {}
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.discover_random_view, parent, false)
        // The listener is read at click time, so one set after the rows were created still
        // receives clicks.
        val clickListener = View.OnClickListener { onItemClickListener?.onClick(it) }
        // Row type picks the layout: 3 puts a wide tile first, 4 a wide tile last, and anything
        // else, 2 included, three small tiles.
        return when (viewType) {
            3 -> DiscoverViewHolder.LeadSelectHolder(view, clickListener)
            4 -> DiscoverViewHolder.TrailingSelectHolder(view, clickListener)
            else -> DiscoverViewHolder.NearbyGridHolder(view, clickListener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header holder is not a DiscoverViewHolder and needs no binding here.
        if (holder !is DiscoverViewHolder) return
        // position is the adapter position including the header; getExploreData subtracts
        // headerCount to find the row.
        holder.position = position
        holder.bindItems(getExploreData(position), position, homeMapPage, 16)
    }

    /**
     * Declared inner so it reads the outer hashtags list and homeMapPage directly instead of
     * holding a copy.
     */
    private inner class HashtagAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = hashtags.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val text = TextView(parent.context)
            val padding = DisplayUtils.dpToPx(8)
            text.setPadding(padding, padding, padding, padding)
            return object : RecyclerView.ViewHolder(text) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The tag is captured at each binding, so a tap opens the hashtag shown at that
            // moment; without a page the tap does nothing.
            val tag = hashtags[position].text
            (holder.itemView as TextView).text = "#$tag"
            holder.itemView.setOnClickListener { homeMapPage?.let { FeedUtils.openHashtag(it, tag) } }
        }
    }

    companion object {
        private const val TYPE_HASHTAGS = 100
    }

    /** The area the rows are of ("Explore <area>") and its country, with their text colours (the explore sheet's header). */
    var areaTitle: String = ""
        private set
    var countryTitle: String? = null
        private set
    var areaColor: Int = 0
        private set
    var countryColor: Int = 0
        private set

    /**
     * Stores only the titles; the colours are set apart, and nothing is redrawn here.
     */
    fun setArea(area: String, country: String?) {
        areaTitle = area
        countryTitle = country
    }

    fun setAreaTextColor(color: Int) {
        areaColor = color
    }

    fun setCountryTextColor(color: Int) {
        countryColor = color
    }
}
