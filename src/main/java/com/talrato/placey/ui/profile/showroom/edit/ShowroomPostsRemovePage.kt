/*
 * Subclass of the base page that lets the user select posts in a showroom and remove them from it.
 * The adapter marks posts as selected, and showPosts gathers those posts and updates the action
 * bar title and button colour. The remove button turns the selection into SelectedShowroom
 * entries, drops those posts from the grid, shows a loading indicator and sends the request.
 * RemoveCallback then broadcasts the change and closes the page.
 */
package com.talrato.placey.ui.profile.showroom.edit

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.stream.Stream
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.SelectedShowroom
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.showroom.edit.adapter.RemovePostsAdapter
import com.talrato.placey.ui.profile.showroom.edit.adapter.ShowroomPostsBaseAdapter
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.ShowroomApi
import com.google.common.collect.Lists

class ShowroomPostsRemovePage : ShowroomPostsBasePage() {

    companion object {
        private val TAG = ShowroomPostsSortPage::class.java.simpleName

        /**
         * Opens only when the network is connected and does nothing otherwise. user and
         * showroomInfo are set before the start, because setup and the first request read both.
         */
        fun open(fragment: LayerFragment, user: User, collection: ShowroomInfo) {
            if (NetworkUtils.isConnected(fragment.context)) {
                ShowroomPostsRemovePage().also { nextPage ->
                    nextPage.user = user
                    nextPage.showroomInfo = collection
                    fragment.startFragment(nextPage, null)
                }
            }
        }
    }

    /**
     * Rebuilt from the adapter's local_selected flags on every selection change.
     */
    private val selectedPosts = Lists.newArrayList<Post>()

    private fun performRemove() {
        // Builds one entry per selected post, carrying the showroom's name and id with the post id
        // and the post's place id.
        val actions = Stream.of(selectedPosts).map<SelectedShowroom> { post ->
            SelectedShowroom(
                showroomInfo!!.getSrmN(),
                showroomInfo!!.srmId,
                post!!.id,
                post.geo.place.id
            )
        }.collect(java.util.stream.Collectors.toList())

        // With nothing selected, no posts leave the grid and no request is sent.
        if (actions.isEmpty()) return

        // Posts leave the grid before the request is sent. This means RemoveCallback's first-post
        // extra is taken from what remains.
        postsAdapter!!.removePosts(selectedPosts)

        LoadingIndicator.show(context)
        ShowroomApi.removePosts(actions)
            .then(RemoveCallback(this))
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    /**
     * Looks up the list, so it needs the view to exist; setupViews calls it.
     */
    override fun createAdapter(): ShowroomPostsBaseAdapter = RemovePostsAdapter(
        this,
        requireView().findViewById<RecyclerView>(R.id.showroomPostList),
        Lists.newArrayList()
    )

    override fun createPostRequest(): ApiCallback<List<Post>> =
        ShowroomApi.getShowroomPosts(user!!.id, showroomInfo!!.srmId, showroomInfo!!.type, pagination)

    override fun setupActionBar() {
        super.setupActionBar()

        requireView().findViewById<HapticActionBar>(R.id.actionBar).apply {
            setTextButton(true, getString(R.string.remove))
            // Relabels the base text button to remove and wires a click that logs an analytics
            // event, then removes the selection.
            setButtonClickListener(5, object : View.OnClickListener {
                override fun onClick(v: View) {
                    Analytics.logEvent("Profile_CollectionEditSaved_RemoveVideo")

                    performRemove()
                }
            })
        }
    }

    override fun showPosts(posts: List<Post>) {
        selectedPosts.clear()

        posts.forEach { post ->
            if (post.local_selected) {
                selectedPosts.add(post)
            }
        }

        requireView().findViewById<HapticActionBar>(R.id.actionBar).apply {
            // Two selected posts show the n_selected string with 2 and colour the button. None
            // shows the showroom name again and greys the button.
            val title = if (selectedPosts.size > 0) getString(R.string.n_selected, "${selectedPosts.size}") else showroomInfo!!.getSrmN()
            setTitle(title)
            setTextButtonColor(if (selectedPosts.size > 0) R.color.primary_p1 else R.color.text_a20)
        }
    }

    override fun getHintTextRes() = R.string.removing_a_video_from_the_collection_will_not_delete_it_from_Lorvilio
}
