package com.talrato.placey.ui.gallery.adapter

import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.R
import com.talrato.placey.ui.gallery.NewGalleryActivity
import com.talrato.placey.ui.gallery.model.GalleryItem
import com.talrato.placey.widget.AppRecyclerView

/**
 * NewGalleryActivity's grid: the highlights header and related row (full width), empty highlight
 * fillers, the record cell and the folder's images and videos (thumbnail, and a video's length).
 * A tap on the record cell or a file reports it to the OnMediaClickListener.
 */
class NewGalleryAdapter(activity: NewGalleryActivity, items: MutableList<GalleryItem>) :
    AppRecyclerView.ObjectListAdapter<GalleryItem, AppRecyclerView.ItemViewHolder>(activity, items) {

    interface OnMediaClickListener {
        fun onMediaClick(mediaFile: GalleryItem)
    }

    private var listener: OnMediaClickListener? = null

    fun setOnMediaClickListener(listener: OnMediaClickListener) {
        this.listener = listener
    }

    /** Drops the items and the click listener when the gallery closes. */
    fun release() {
        clearItems()
        listener = null
    }

    override fun getItemViewType(position: Int): Int = when (getItem(position).id) {
        NewGalleryActivity.BREAK_ID -> TYPE_HEADER
        NewGalleryActivity.BREAK_ID_RELATED -> TYPE_RELATED
        NewGalleryActivity.BREAK_ID_FILLER -> TYPE_FILLER
        else -> TYPE_MEDIA
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder = when (viewType) {
        TYPE_HEADER, TYPE_RELATED -> AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.gallery_section_header))
        else -> AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.gallery_thumbnail)).apply {
            setOnItemClickListener { _, position ->
                val item = getItem(position)
                if (item != null && item.id != NewGalleryActivity.BREAK_ID_FILLER) listener?.onMediaClick(item)
            }
        }
    }

    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, pos: Int) {
        super.onBindViewHolder(holder, pos)
        val item = getItem(pos)
        val view = holder.itemView
        when (getItemViewType(pos)) {
            TYPE_HEADER -> view.findViewById<TextView>(R.id.titleTextView).setText(R.string.gallery_highlights)
            TYPE_RELATED -> view.findViewById<TextView>(R.id.titleTextView).setText(R.string.gallery_all_files)
            else -> {
                val recordView = view.findViewById<View>(R.id.recordView)
                val thumbnailView = view.findViewById<ImageView>(R.id.thumbnailImageView)
                val durationView = view.findViewById<TextView>(R.id.durationTextView)
                val media = item.id != NewGalleryActivity.BREAK_ID_FILLER && !item.isRecord
                recordView.visibility = if (item.isRecord) View.VISIBLE else View.INVISIBLE
                thumbnailView.visibility = if (media) View.VISIBLE else View.INVISIBLE
                durationView.text = if (item is GalleryItem.GalleryVideo && item.duration > 0) DateUtils.formatElapsedTime(item.duration / 1000) else ""
                thumbnailView.setImageDrawable(null)
                if (media) ImageLoader.with(context).from(item.thumbnailPath ?: item.path).into(thumbnailView)
            }
        }
    }

    companion object {
        const val TYPE_MEDIA = 0
        const val TYPE_HEADER = 1
        const val TYPE_RELATED = 2
        const val TYPE_FILLER = 3
    }
}
