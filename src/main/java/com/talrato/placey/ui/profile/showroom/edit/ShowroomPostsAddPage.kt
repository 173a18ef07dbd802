/*
 * Lets the user pick posts from their own videos and add them to one showroom. The base page
 * creates the adapter and post request through the overridden hooks and hands loaded posts to
 * showPosts. showPosts rebuilds the selection and updates the title and Done button. Done sends
 * one add call per selected post and waits for all of them. It then broadcasts
 * "ev.ShowroomPostChanged" and finishes. open sets user and showroomInfo before the page starts.
 */
package com.talrato.placey.ui.profile.showroom.edit

import android.content.Intent
import android.graphics.Color
import com.talrato.app.stream.Stream
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.showroom.SelectedShowroom
import com.talrato.placey.ui.profile.showroom.edit.adapter.ShowroomPostsAddAdapter
import com.talrato.placey.ui.profile.showroom.edit.adapter.ShowroomPostsBaseAdapter
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.ShowroomApi
import com.talrato.sdk.api.PostApi
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.function.Callback
import com.talrato.placey.widget.haptic.HapticActionBar
import com.google.common.collect.Lists
import org.parceler.Parcels

class ShowroomPostsAddPage : ShowroomPostsBasePage() {

    /**
     * Rebuilt from scratch on each showPosts call; addPostToShowroom reads it.
     */
    private val selectedPosts = Lists.newArrayList<Post>()

    override fun getHintTextRes(): Int {
        return R.string.select_videos_to_add_to_a_collection
    }

    override fun setupActionBar() {
        super.setupActionBar()

        requireView().findViewById<HapticActionBar>(R.id.actionBar).apply {
        setTitle(getString(R.string.my_videos))
        setTextButton(true, getString(R.string.done).toUpperCase())
        setButtonClickListener(5) {
            Analytics.logEvent("Profile_CollectionEditSaved_Add")
            addPostToShowroom()
        }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createAdapter(): ShowroomPostsBaseAdapter {
        return ShowroomPostsAddAdapter(this, requireView().findViewById(R.id.showroomPostList), Lists.newArrayList())
    }

    override fun createPostRequest(): ApiCallback<List<Post>> {
        // Paged with the base page's pagination.
        return PostApi.queryUserPosts(user!!.id, pagination)
    }

    override fun showPosts(posts: List<Post>) {
        // Selection comes from each post's local_selected flag, not from taps tracked here.
        selectedPosts.clear()
        posts.forEach {
            if (it.local_selected)
                selectedPosts.add(it)
        }

        val actionBar = requireView().findViewById<HapticActionBar>(R.id.actionBar)
        // E.g. 3 of 10 posts flagged gives the n_selected title with "3" and the primary button
        // color; 0 gives "my videos" and the dimmed color.
        actionBar.setTitle(if (selectedPosts.size > 0) getString(R.string.n_selected, selectedPosts.size.toString()) else getString(R.string.my_videos))
        actionBar.setTextButtonColor(if (selectedPosts.size > 0) R.color.primary_p1 else R.color.text_a20)
    }

    private fun addPostToShowroom() {
        // One request per selected post, carrying the collection name, collection id, post id and
        // the post's place id.
        val reqs = Stream.of(selectedPosts).map(com.google.common.base.Function<Post, SelectedShowroom> { feed ->
            SelectedShowroom(showroomInfo!!.getSrmN(), showroomInfo!!.srmId, feed!!.id, feed.geo.place.id)
        }).collect(java.util.stream.Collectors.toList())
        // With nothing selected the page stays open and no loading indicator appears.
        if (reqs.isEmpty()) return

        LoadingIndicator.show(context)
        // One add call per selected post; the page finishes once every call has answered.
        val barrier = CompletionBarrier(reqs.size)
        reqs.forEach { req ->
            ShowroomApi.addPostToShowroom(req.srmId, req.pstId, req.plcId).then(object : ApiCallback<Boolean>() {
                // Counts down whatever the Boolean result, so a false reply still lets the page
                // close.
                override fun onCompleted(success: Boolean) { barrier.countDown() }
            })
        }
        // The listener is attached after every request has been sent.
        barrier.addListener(object : Callback {
            override fun call() {
                runWhenAdded {
                    LoadingIndicator.dismiss()

                    val intent = Intent("ev.ShowroomPostChanged")
                    intent.putExtra("action", "ACTION_ADD")
                    intent.putExtra("srmId", showroomInfo!!.srmId)
                    // firstPost is the adapter's first post, sent only when the list is non-empty.
                    if (postsAdapter!!.itemCount > 0) {
                        intent.putExtra("firstPost", Parcels.wrap(postsAdapter!!.getPost(0)))
                    }

                    LocalBroadcast.send(context, intent)
                    // Finishes only after the broadcast, so listeners get the change before this
                    // page closes.
                    finish()
                }
            }

        })
    }

    companion object {
        fun open(fragment: LayerFragment, user: User, allVideosCollection: ShowroomInfo) {
            // Both fields are set before the page starts; without a connection nothing opens.
            if (NetworkUtils.isConnected(fragment.context)) {
                fragment.startFragment(ShowroomPostsAddPage().apply {
                    this.user = user
                    this.showroomInfo = allVideosCollection
                }, null)
            }
        }
    }
}
