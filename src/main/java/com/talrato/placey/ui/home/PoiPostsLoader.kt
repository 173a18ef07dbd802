/*
 * Opens the post viewer for a point of interest on the home map. run wraps the given posts into
 * one place entry under the first post's place, reports a POST result, builds the home map
 * presenter tagged with a poi view source and hands it to FeedUtils.openPresenter with a focus
 * callback, beforeLoad and a not-found dialog callback.
 */
package com.talrato.placey.ui.home

import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.PlacePost
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.widget.DialogBuilder
import com.google.common.collect.Lists
import kotlin.jvm.internal.Ref

class PoiPostsLoader(
        private val page: HomeMapPage,
        private val beforeLoad: Callback?,
        private val posts: List<Post>,
        private val focusedPoi: PointOfInterest,
        private val onResult: Consumer<BaseMapPage.OnLoadPointOfInterestsResult>?,
        private val postsRef: Ref.ObjectRef<List<Post>>,
        private val onFocused: Consumer<PointOfInterest>?) : Runnable {

    override fun run() {
        beforeLoad?.call()

        val placePosts = Lists.newArrayList<PlacePost>()
        // posts must hold at least one post, since its first entry supplies the place; the list is
        // copied, but the Post objects stay shared.
        placePosts.add(PlacePost(posts[0].geo.place, ArrayList(posts)))

        for (p in placePosts) {
            for (post in p.posts) {
                // Because the Post objects are shared, this entry value is also seen through the
                // caller's posts.
                post.entry = 3
            }
        }

        Logger.debug("[onLoadPointOfInterests] focusedItem.post -> ${focusedPoi.post}")
        onResult?.accept(BaseMapPage.OnLoadPointOfInterestsResult.POST)

        // The home map presenter takes the place posts only; postsRef has no counterpart there.
        val presenter = PostCubePresenters.openWithPlacesOnHomeMapNew(page, placePosts, placePosts[0], emptyList(), page.pageIndex.toString(), page.getPageToken())
        presenter.requireArguments().putString("view_source", "poi")

        FeedUtils.openPresenter(page, presenter, null, Callback { onFocused?.accept(page.getFocusedItem()) }, beforeLoad, Callback {
            val alertDialog = DialogBuilder.create(page.context)
            alertDialog.setMessage(R.string.feed_not_found)
            page.showPopup(alertDialog)
        })
    }
}
