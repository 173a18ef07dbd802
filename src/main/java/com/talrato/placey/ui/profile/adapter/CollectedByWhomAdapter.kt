/*
 * Shows collect entries in a RecyclerView and forwards taps on a row's name or post to one
 * optional listener. The adapter holds the caller's mutable list, and addAll and clear change it
 * directly. Binding sets the collector's name and two click handlers per row. Each handler reads
 * the listener when the row is tapped, so a listener set after binding still gets the tap, and
 * with no listener set the tap does nothing.
 */
package com.talrato.placey.ui.profile.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.CollectItem
import com.talrato.placey.model.User
import com.talrato.placey.model.post.Post

/** The collects of the user's posts (CollectedByWhomPage): one row per collector and post. */
class CollectedByWhomAdapter(val fragment: LayerFragment, private val items: MutableList<CollectItem>) :
    RecyclerView.Adapter<CollectedByWhomAdapter.Holder>() {

    interface Listener {
        fun onUserClick(user: User?)
        fun onFeedClick(feed: Post)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun addAll(list: List<CollectItem>) {
        // The start is taken before appending. Adding 3 items to 5 therefore reports positions 5
        // to 7, and an empty list reports a zero-length range.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun clear() {
        items.clear()
        // Clearing removes every row, so a full refresh is used instead of a range notice.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.collected_by_whom_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.user.name
        // The item is captured per bind, so a recycled row reports the entry at its latest
        // position.
        holder.name.setOnClickListener { listener?.onUserClick(item.user) }
        holder.post.setOnClickListener { listener?.onFeedClick(item.post) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.collectorName)
        val post: View = view.findViewById(R.id.collectedPost)
    }
}
