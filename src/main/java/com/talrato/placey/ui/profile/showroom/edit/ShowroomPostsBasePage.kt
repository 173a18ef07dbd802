/*
 * Abstract fragment that shows a showroom's posts in a three-column grid and loads them one page
 * at a time. Subclasses supply the adapter, the request for a page, the hint text and the reaction
 * to selection changes. refreshPosts resets the pagination and the adapter, then calls fetchPosts.
 * fetchPosts sends the subclass request with a ShowroomPostsLoadCallback, which appends the posts,
 * moves the pagination boundary and clears hasMore, so a scroll near the bottom may fetch the next
 * page. Local broadcasts about showroom, post or feed changes start a full refresh.
 */
package com.talrato.placey.ui.profile.showroom.edit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.showroom.edit.adapter.ShowroomPostsBaseAdapter
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.widget.AppGridLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import org.parceler.Parcels

abstract class ShowroomPostsBasePage : LayerFragment(R.layout.showroom_posts_edit_page, false) {

    var user: User? = null
    var showroomInfo: ShowroomInfo? = null

    var postsAdapter: ShowroomPostsBaseAdapter? = null
        private set
    /**
     * Shared with ShowroomPostsLoadCallback, which moves its boundary to the loaded post ids and
     * decides whether more pages remain.
     */
    val pagination = Pagination.create<String>(30)

    private var hintView: TextView? = null

    // True while a page of posts is being fetched
    internal var hasMore = true

    abstract fun createAdapter(): ShowroomPostsBaseAdapter
    /**
     * Called on every fetch. The request must read the shared pagination, so that each call asks
     * for the page after the last load.
     */
    abstract fun createPostRequest(): ApiCallback<List<Post>>
    abstract fun getHintTextRes(): Int
    /**
     * Receives all adapter posts each time the adapter reports a selection change.
     */
    abstract fun showPosts(posts: List<Post>)

    /**
     * A bottom scroll starts a fetch only while no fetch is running, that is, while hasMore is
     * false.
     */
    private fun setupLoadMore() {
        val postList = requireView().findViewById<RecyclerView>(R.id.showroomPostList)
        val loadListener = object : RecyclerViewKit.OnScrollToBottomListener {
            override fun onReachBottom() {
                if (!hasMore) fetchPosts()
            }
        }
        RecyclerViewKit.addScrollToBottomListener(postList, loadListener, 10)
    }

    /**
     * Must run after the view exists, because createAdapter implementations look up views. The
     * adapter is created before the list is given it, and the first load is deferred with
     * postAction.
     */
    private fun setupViews() {
        requireView().findViewById<TextView>(R.id.hintText).setText(getHintTextRes())

        postsAdapter = createAdapter().apply {
            setSelectionListener(object : ShowroomPostsBaseAdapter.OnSelectionChangedListener {

                override fun onSelectionChanged() {
                    showPosts(postsAdapter!!.getPosts())
                }

            })
        }

        requireView().findViewById<AppSwipeRefreshLayout>(R.id.showroomPostLayout).apply {
            // The layout's swipe gesture and its own load are turned off. Its spinner is driven
            // only by refreshPosts and the load callbacks, and further pages come from the scroll
            // listener.
            this.isEnabled = false
            this.setLoadEnabled(false)
            this.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

                override fun onRefresh() {
                    refreshPosts()
                }

            })
        }

        requireView().findViewById<RecyclerView>(R.id.showroomPostList).apply {
            layoutManager = AppGridLayoutManager(context, 3)
            this.itemAnimator = DefaultItemAnimator()
            this.addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(3, DisplayUtils.dpToPx(1.5f), false))
            this.adapter = postsAdapter
        }

        setupActionBar()

        postAction { refreshPosts() }
    }

    /**
     * Open so subclasses can change buttons after this setup. showroomInfo must be set, since the
     * title reads its name.
     */
    protected open fun setupActionBar() {
        requireView().findViewById<HapticActionBar>(R.id.actionBar).apply {
            setTitle(showroomInfo!!.getSrmN())
            setButtonClickListener(0, object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }
            })
            setTextButton(true, getString(R.string.done))
            setTextButtonColor(R.color.text_a20)
        }
    }

    /**
     * With no showroom, the list is emptied and paging is closed, so no fetch ever starts.
     * Otherwise hasMore is set first, so a scroll during the reset cannot start a second fetch.
     * Then the adapter is refreshed with the showroom and emptied, and the first page is
     * requested.
     */
    private fun refreshPosts() {
        if (showroomInfo == null) {
            hasMore = false
            postsAdapter!!.clearPosts()
            pagination.setHasMore(false)
            return
        }

        hasMore = true
        pagination.reset()

        requireView().findViewById<AppSwipeRefreshLayout>(R.id.showroomPostLayout).isRefreshing = true
        requireView().findViewById<RecyclerView>(R.id.showroomPostList).also { RecyclerViewKit.resetLoadingState(it) }

        postsAdapter!!.refresh(showroomInfo)
        postsAdapter!!.clearPosts()
        fetchPosts()
    }

    private fun fetchPosts() {
        // Does nothing once the fragment is detached. This matters because the call can come from
        // a scroll listener or a deferred action.
        if (!isAdded) return

        // When no pages remain, the spinner stops and hasMore is cleared, leaving the page idle.
        if (!pagination.hasMore()) {
            requireView().findViewById<AppSwipeRefreshLayout>(R.id.showroomPostLayout).isRefreshing = false
            hasMore = false
            return
        }

        // Marks the list as loading until the load callback clears the state, on success or on
        // error.
        requireView().findViewById<RecyclerView>(R.id.showroomPostList).also { RecyclerViewKit.setLoading(it, true) }

        createPostRequest()
            .then(ShowroomPostsLoadCallback(this))
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    /**
     * Views and the adapter exist before the receivers are registered, so a broadcast that arrives
     * early finds postsAdapter set.
     */
    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        setupViews()
        setupLoadMore()

        registerAlwaysReceiver(broadcastReceiver,
            "ev.ShowroomChanged",
            "ev.ShowroomPostChanged",
            "ev.FeedUpdated")
    }

    /**
     * Detaches the refresh and load listeners from the swipe layout when the fragment's view goes
     * away.
     */
    override fun onDestroyFragment(view: View) {
        super.onDestroyFragment(view)
        requireView().findViewById<AppSwipeRefreshLayout>(R.id.showroomPostLayout).also {
            it.setOnRefreshListener(null)
            it.setOnLoadListener(null)
        }
    }

    override fun finish() {
        super.finish()
        toolbar!!.getContentLayout().removeView(hintView)
    }

    /**
     * A post change always reloads. A showroom change reloads unless its refresh extra is false,
     * and a missing extra counts as true. A feed update reloads after possibly adjusting the
     * count.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.ShowroomPostChanged" -> refreshPosts()
                "ev.ShowroomChanged" -> if (intent.getBooleanExtra("refresh", true)) refreshPosts()
                "ev.FeedUpdated" -> {
                    val updatePost = Parcels.unwrap<Post>(intent.getParcelableExtra<Parcelable>("data"))
                    if (updatePost != null) {
                        val action = intent.getStringExtra("action")
                        when (action) {
                            "delete" -> {
                                // A deleted post that is shown here lowers the showroom's post count
                                for (i in 0 until postsAdapter!!.itemCount) {
                                    // Matching uses Post equality. Only the first match lowers the
                                    // count, so a count of 12 becomes 11 even if the post appears
                                    // twice.
                                    if (updatePost == postsAdapter!!.getPost(i)) {
                                        --showroomInfo!!.count
                                        break
                                    }
                                }
                            }

                            else -> {
                            }
                        }
                    }

                    // Reloads on every feed update, whether or not a post was unwrapped or
                    // matched.
                    refreshPosts()
                }
            }
        }
    }
}
