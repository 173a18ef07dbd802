package com.talrato.placey.ui.avatar

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.service.avatar.Accessory
import com.talrato.placey.service.avatar.AvatarManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.ProgressWheel

/**
 * The accessories of one wardrobe tab (or of the shopping cart): each with its icon, its price while
 * not owned, selected while the avatar wears it, and its download progress. A tap goes to the listener.
 */
open class AccessoryAdapter(context: Context, objects: List<Accessory>, private val history: Boolean)
    : AppRecyclerView.ObjectListAdapter<Accessory, AccessoryAdapter.AccessoryViewHolder>(context, objects) {

    interface AccessoryListener {
        fun onAccessoryClick(accessory: Accessory)
    }

    /** The wardrobe page, which wears or removes the tapped accessory. */
    interface ActionDelegate : AccessoryListener

    private var listener: AccessoryListener? = null

    fun setAccessoryListener(listener: AccessoryListener?) {
        this.listener = listener
    }

    fun setItems(accessories: List<Accessory>) {
        clearItems()
        appendItems(accessories)
        notifyDataSetChanged()
    }

    /** Rebinds the row of an accessory (found by id), e.g. once it is bought. */
    fun updateItem(accessory: Accessory) {
        val i = items.indexOfFirst { it.id == accessory.id }
        if (i >= 0) {
            setItem(i, accessory)
            notifyItemChanged(i)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessoryViewHolder {
        val holder = AccessoryViewHolder(inflateView(parent, R.layout.accessory_item_view))
        holder.setOnItemClickListener(object : AppRecyclerView.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                listener?.onAccessoryClick(getItem(position))
            }
        })
        return holder
    }

    override fun onBindViewHolder(holder: AccessoryViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val accessory = getItem(position)
        val manager = AvatarManager.getInstance(context)
        accessory.loadInto(holder.iconView)
        holder.itemView.isSelected = manager.wearingAccessories.contains(accessory.id)
        val owned = history || accessory.price == 0 || manager.ownedAccessories.contains(accessory.id)
        holder.priceView.visibility = if (owned) View.GONE else View.VISIBLE
        holder.priceView.text = accessory.price.toString()
        holder.updateProgress(this, accessory, manager.getAccessoryDownloadProgress(accessory.id))
    }

    class AccessoryViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
        val iconView: ImageView = itemView.findViewById(R.id.iconImageView)
        val priceView: TextView = itemView.findViewById(R.id.priceTextView)

        /** The wheel shows while the accessory downloads (progress 1..99). */
        fun updateProgress(adapter: AccessoryAdapter, accessory: Accessory, progress: Int) {
            val wheel = itemView.findViewById<ProgressWheel>(R.id.progressWheel)
            wheel.visibility = if (progress in 1..99) View.VISIBLE else View.GONE
            wheel.setProgress(progress)
        }
    }
}
