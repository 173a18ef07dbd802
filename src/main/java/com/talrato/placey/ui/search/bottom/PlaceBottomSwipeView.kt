/*
 * Shows place search results (GeoInfo) in the bottom sheet. Each cell has the place name as its
 * title, a fixed location icon and a thumbnail taken from the place's postMin. When the post
 * viewer reports its current item as a place id, the matching cell is located by place.id and
 * showPostAt closes the viewer toward it.
 */
package com.talrato.placey.ui.search.bottom

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.widget.ImageView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.util.FeedUtils
import org.parceler.Parcels

@SuppressLint("ViewConstructor")
class PlaceBottomSwipeView(fragment: LayerFragment) : SearchBottomSwipeView<GeoInfo>(fragment) {

    override fun createAdapter(): SearchAdapter<GeoInfo> {
        return object : SearchAdapter<GeoInfo>(this, ArrayList<GeoInfo>()) {

            override fun getItemTitle(item: GeoInfo): String {
                return item.name
            }

            override fun bindPreview(item: GeoInfo, preview: ImageView) {
                item.postMin.let {
                    FeedUtils.loadThumbnail(context, it.displayResources, it.id, preview)
                }
            }

            override fun getItemIconRes(item: GeoInfo): Int {
                return R.drawable.location_icon_postpage_w
            }
        }
    }

    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        // Without a current_item key the id is an empty string. When no place.id matches,
        // indexOfFirst gives -1 and showPostAt then does nothing.
        val currentId: String = if (data.containsKey("current_item")) Parcels.unwrap<String>(data.getParcelable<Parcelable>("current_item")) else ""
        showPostAt(presenter, items.indexOfFirst { it.place.id == currentId })
    }
}
