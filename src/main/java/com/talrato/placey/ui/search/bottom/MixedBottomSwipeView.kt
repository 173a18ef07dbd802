/*
 * Fills the search bottom sheet with results of several kinds (tags, user stories, places,
 * showrooms and hashtags), all held as Any. For each row, the adapter picks the title, type icon
 * and preview post from the item's runtime type. Unknown types get an empty title, icon 0 and no
 * preview. When the post viewer reports its current item, that item is found by equality in items,
 * and showPostAt closes the viewer toward its cell.
 */
package com.talrato.placey.ui.search.bottom

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.widget.ImageView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.TagPost
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.PostMin
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.util.FeedUtils
import org.parceler.Parcels

@SuppressLint("ViewConstructor")
class MixedBottomSwipeView(fragment: LayerFragment) : SearchBottomSwipeView<Any>(fragment) {

    override fun createAdapter(): SearchAdapter<Any> {
        return object : SearchAdapter<Any>(this, ArrayList<Any>()) {

            override fun getItemTitle(item: Any): String {
                return when (item) {
                    is TagPost -> item.tag
                    is UserStory -> item.user?.uid ?: ""
                    is GeoInfo -> item.place.name
                    is ShowroomInfo -> item.getSrmN()
                    is HashtagInfo -> item.text
                    else -> ""
                }
            }
            override fun getItemIconRes(item: Any): Int {
                return when (item) {
                    is TagPost -> R.drawable.hashtag_icon_20_w
                    is UserStory -> R.drawable.at_icon_20_w
                    is GeoInfo -> R.drawable.location_icon_postpage_w
                    is ShowroomInfo -> R.drawable.add_talrato_to_album_dia_icon
                    is HashtagInfo -> R.drawable.hashtag_icon_20_w
                    else -> 0
                }
            }

            override fun bindPreview(item: Any, preview: ImageView) {
                // Each kind carries its own preview post. Unknown types fall back to an empty
                // string, which matches no branch below, so nothing is loaded for them.
                val post = when (item) {
                    is TagPost -> item.post
                    is UserStory -> item.latestPost
                    is GeoInfo -> item.postMin
                    is ShowroomInfo -> item.fPst
                    is HashtagInfo -> item.post
                    else -> ""
                }

                // Post and PostMin both pass displayResources and id to the thumbnail loader,
                // while a null post gets a sticker thumbnail instead.
                when (post) {
                    is Post -> FeedUtils.loadThumbnail(context, post.displayResources, post.id, preview)
                    is PostMin -> FeedUtils.loadThumbnail(context, post.displayResources, post.id, preview)
                    null -> FeedUtils.loadStickerThumbnail(context, "", preview)
                }
            }
        }
    }

    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        // The unwrapped item must equal a listed item for indexOf to find it. With no match the
        // index is -1 and showPostAt returns without acting.
        showPostAt(presenter, items.indexOf(Parcels.unwrap<Any>(data.getParcelable<Parcelable>("current_item"))))
    }
}
