/*
 * Inflates a collage layout into this ConstraintLayout and shows the assigned list of posts in its
 * collageImageView, creating one CollageAdapter on first use and reusing it afterwards.
 */
package com.talrato.placey.widget.collectImage

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.talrato.placey.R
import com.talrato.placey.model.post.Post
import kotlinx.android.synthetic.main.view_collage_image.view.*

class CollectImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    var images: List<Post> = emptyList()
        set(values) {
            field = values
            // The first assignment installs a new adapter, and later assignments push the list
            // into that same one. Any adapter already present is cast to CollageAdapter.
            if (collageImageView.adapter != null) {
                (collageImageView.adapter as CollageAdapter).updateItems(values)
            } else {
                collageImageView.adapter = CollageAdapter(values)
            }
        }

    init {
        // Runs before any caller can set images, so collageImageView exists when the setter first
        // uses it. The default emptyList does not go through the setter.
        View.inflate(context, R.layout.view_collage_image, this)
    }

}
