package com.talrato.placey.ui.profile.showroom.edit

import android.content.Intent
import android.graphics.Color
import com.talrato.app.stream.Stream as LazyStream
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar as ActionBarConfig
import com.talrato.placey.base.LocalBroadcast as BroadcastHelper
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.User
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.model.showroom.ShowroomInfo as Collection2
import com.talrato.placey.model.showroom.ShowroomPostRequest
import com.talrato.placey.ui.profile.showroom.edit.adapter.ShowroomPostsAddAdapter
import com.talrato.placey.ui.profile.showroom.edit.adapter.ShowroomPostsBaseAdapter
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.CollectionApi
import com.talrato.sdk.api.PostListApi
import com.google.common.collect.Lists
import org.parceler.Parcels

class ShowroomPostsAddPage : ShowroomPostsBasePage() {

    private val selectedPosts = Lists.newArrayList<Feed>()

    override fun getEmptyMessageRes(): Int {
        return R.string.select_videos_to_add_to_a_collection
    }

    override fun onInvalidateToolbar(toolbar: ActionBarConfig) {
        super.onInvalidateToolbar(toolbar)

        toolbar.setTitle(getString(R.string.my_videos))
        rightButton!!.text = getString(R.string.done).toUpperCase()
        rightButton!!.setOnClickListener {
            Analytics.logEvent("Profile_CollectionEditSaved_Add")
            addPostToShowroom()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createAdapter(): ShowroomPostsBaseAdapter {
        return ShowroomPostsAddAdapter(this, requireView().findViewById(R.id.showroomPostList), Lists.newArrayList())
    }

    override fun createFeedRequest(): ApiCallback<List<Feed>> {
        return PostListApi.queryPosts(user!!.id, mPagination)
    }

    override fun onPostsLoaded(posts: List<Feed>) {
        // The selection is rebuilt from each post's local_selected flag on every load, not
        // accumulated.
        selectedPosts.clear()
        posts.forEach {
            if (it.local_selected)
                selectedPosts.add(it)
        }

        // Three selected posts show the n_selected title with "3". None falls back to my_videos
        // and a faded done button.
        actionBarConfig!!.setTitle(if (selectedPosts.size > 0) getString(R.string.n_selected, selectedPosts.size.toString()) else getString(R.string.my_videos))
        rightButton!!.setTextColor(Color.parseColor(if (selectedPosts.size > 0) "#6a9eff" else "#33000000"))
    }

    private fun addPostToShowroom() {
        // One request per selected post, carrying the collection owner, collection id, post id and
        // the post's place id.
        val reqs = LazyStream.of(selectedPosts).map(com.google.common.base.Function<Feed, ShowroomPostRequest> { feed ->
            ShowroomPostRequest(collection!!.getOwnerId(), collection!!.id, feed!!.id, feed.geo.place.id)
        }).collect(java.util.stream.Collectors.toList())
        // With no selection, the done button makes no call and the page stays open.
        if (reqs.isEmpty()) return

        LoadingIndicator.show(context)
        CollectionApi.addPostsToShowroom(reqs).then(object : ApiCallback<Boolean>() {
            override fun onCompleted(success: Boolean) {
                runOnUi {
                    LoadingIndicator.dismiss()

                    val intent = Intent("ev.ShowroomPostChanged")
                    intent.putExtra("action", ShowroomPostsBasePage.ACTION_ADD)
                    intent.putExtra("srmId", collection!!.id)
                    // firstPost is only attached when the list has items, so receivers cannot rely
                    // on it.
                    if (adapter!!.itemCount > 0) {
                        intent.putExtra("firstPost", Parcels.wrap(adapter!!.getItem(0)))
                    }

                    BroadcastHelper.send(context, intent)
                    close()
                }
            }

        })
    }

    companion object {
        /**
         * user and collection are read with !! later, so they are set here before the page is
         * shown.
         */
        fun open(fragment: LayerFragment, user: User, allVideosCollection: Collection2) {
            if (NetworkUtils.isConnected(fragment.context)) {
                fragment.startFragment(ShowroomPostsAddPage().apply {
                    this.user = user
                    this.collection = allVideosCollection
                }, null)
            }
        }
    }
}
