/*
 * Lets the user reorder a showroom's posts and save that order to the server. The page is started
 * through launch, which sets user and showroomInfo; the base page then fetches posts with
 * createPostRequest and hands them to showPosts. showPosts copies them into posts and marks the
 * action bar's text button selected, which SaveOrderClickListener requires before calling
 * onSaveClicked. The save sends posts, broadcasts the change on success and closes the page.
 */
package com.talrato.placey.ui.profile.showroom.edit

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.showroom.edit.adapter.ShowroomPostsAdapter
import com.talrato.placey.ui.profile.showroom.edit.adapter.ShowroomPostsBaseAdapter
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.ShowroomApi
import com.google.common.collect.Lists
import org.parceler.Parcels

class ShowroomPostsSortPage : ShowroomPostsBasePage() {
    /**
     * The list whose order is sent on save; showPosts replaces its contents in place instead of
     * assigning a new list.
     */
    val posts: ArrayList<Post> = Lists.newArrayList()

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    override fun createAdapter() : ShowroomPostsBaseAdapter {
        // requireView throws if there is no view yet, so this must run after the view is created.
        val recycler = requireView().findViewById<RecyclerView>(R.id.showroomPostList)
        return ShowroomPostsAdapter(this, recycler, Lists.newArrayList<Post>())
    }

    override fun createPostRequest(): ApiCallback<List<Post>> {
        // user and showroomInfo are filled in by launch; the !! throws if the page was built any
        // other way.
        return ShowroomApi.getShowroomPosts(user!!.id, showroomInfo!!.srmId, showroomInfo!!.type, pagination)
    }

    override fun setupActionBar() {
        super.setupActionBar()

        val actionBar = requireView().findViewById<HapticActionBar>(R.id.actionBar)

        // disable "done" until the posts are loaded
        actionBar.findViewById<TextView>(R.id.textButton).isSelected = false

        // The listener reads the text button's selected flag, so clicks before showPosts runs are
        // ignored.
        actionBar.setButtonClickListener(5, SaveOrderClickListener(actionBar, this))
    }

    override fun showPosts(posts: List<Post>) {
        this.posts.clear()
        this.posts.addAll(posts)
        val actionBar = requireView().findViewById<HapticActionBar>(R.id.actionBar)
        // Setting the button selected is what lets SaveOrderClickListener go ahead with a save.
        actionBar.setTextButtonColor(R.color.primary_p1)
        actionBar.findViewById<TextView>(R.id.textButton).isSelected = true
    }

    private fun editPostOrderInShowroom() {
        // With no posts nothing is sent and no indicator shows; this guard also keeps posts[0]
        // below in range.
        if (posts.isEmpty()) return

        LoadingIndicator.show(context)
        ShowroomApi.editShowroomPostOrder(showroomInfo!!, posts)
                .then(object : ApiCallback<Boolean>() {
                    override fun onCompleted(result: Boolean) {
                        // Dismissed outside runWhenAdded so the indicator closes even if the page
                        // is gone. The reply can arrive after the page is detached, so the UI work
                        // and finish run only while it is added.
                        LoadingIndicator.dismiss()
                        runWhenAdded {
                            // Other screens listening for this action learn the showroom's new
                            // order and its new first post.
                            val intent = Intent("ev.ShowroomPostChanged")
                            intent.putExtra("action", "ACTION_SORT")
                            intent.putExtra("srmId", showroomInfo!!.srmId)
                            intent.putExtra("firstPost", Parcels.wrap(posts[0]))
                            LocalBroadcast.send(context, intent)
                            finish()
                        }
                    }

                    // A failed save leaves the page open with its order, so it can be saved again.
                    override fun onError(e: ResponseException) {
                        super.onError(e)
                        LoadingIndicator.dismiss()
                    }
                })
    }

    override fun getHintTextRes(): Int {
        return R.string.hold_and_drag_to_change_the_order
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = ShowroomPostsSortPage::class.java.simpleName

        fun launch(fragment: LayerFragment, user: User, collection: ShowroomInfo) {
            // When offline nothing happens: no page is started and no message is shown.
            if (NetworkUtils.isConnected(fragment.context)) {
                val page = ShowroomPostsSortPage()
                page.user = user
                page.showroomInfo = collection
                fragment.startFragment(page, null)
            }
        }

        /**
         * Gives SaveOrderClickListener a way to reach the private save method.
         */
        internal fun onSaveClicked(fragment: ShowroomPostsSortPage) {
            fragment.editPostOrderInShowroom()
        }
    }
}
