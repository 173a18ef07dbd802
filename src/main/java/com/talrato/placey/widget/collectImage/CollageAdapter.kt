/*
 * Shows one cropped cover image for each post in a RecyclerView grid. updateItems swaps the whole
 * list and redraws every cell, and each cell's image is loaded through FeedUtils from the post's
 * display resources and id.
 */
package com.talrato.placey.widget.collectImage

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.model.post.Post
import com.talrato.placey.util.FeedUtils

/** The collage of a collection (shown by CollectImageView): one square cover per post. */
class CollageAdapter(private var posts: List<Post>) : RecyclerView.Adapter<CollageAdapter.CoverHolder>() {
    class CoverHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    fun updateItems(values: List<Post>) {
        posts = values
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = posts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverHolder {
        // Each cell is half the parent's width tall, for example 540 px in a 1080 px list. Before
        // layout the width is 0, so the height falls back to WRAP_CONTENT.
        val size = parent.width / 2
        val image = ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (size > 0) size else ViewGroup.LayoutParams.WRAP_CONTENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return CoverHolder(image)
    }

    override fun onBindViewHolder(holder: CoverHolder, position: Int) {
        val post = posts[position]
        FeedUtils.loadVideoCover(holder.image.context, post.displayResources, post.id, holder.image, null)
    }
}
