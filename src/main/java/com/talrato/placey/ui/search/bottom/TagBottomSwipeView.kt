/*
 * Shows posts in the bottom sheet, each titled with its geo name under a fixed location icon and
 * previewed through the bitmap thumbnail loader. The post viewer reports its current item as a geo
 * id, which is matched against each post's geo.id to find the cell that showPostAt closes toward.
 */
package com.talrato.placey.ui.search.bottom

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.widget.ImageView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.util.FeedUtils
import org.parceler.Parcels

@SuppressLint("ViewConstructor")
class TagBottomSwipeView(fragment: LayerFragment) : SearchBottomSwipeView<Post>(fragment) {

    override fun createAdapter(): SearchAdapter<Post> {
        return object : SearchAdapter<Post>(this, ArrayList<Post>()) {

            override fun getItemTitle(item: Post): String {
                return item.geo.name
            }

            override fun bindPreview(item: Post, preview: ImageView) {
                FeedUtils.loadThumbnailBitmap(context, item.displayResources, item.id, preview)
            }

            override fun getItemIconRes(item: Post): Int {
                return R.drawable.location_icon_postpage_w
            }
        }
    }

    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        val currentId: String = if (data.containsKey("current_item")) Parcels.unwrap<String>(data.getParcelable<Parcelable>("current_item")) else ""
        // The first post whose geo.id matches wins, so several posts at one place all map to the
        // first of them. No match gives -1, which showPostAt ignores.
        showPostAt(presenter, items.indexOfFirst { it.geo.id == currentId })
    }
}
