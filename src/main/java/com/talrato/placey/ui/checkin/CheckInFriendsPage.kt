/*
 * Shows a paged list of friends who checked in at one place, each row with avatar, uid, name,
 * business icon and a thumbnail of that friend's latest post. The swipe layout's load listener
 * calls queryMore, which sends the shared pagination to Geo; StoriesCallback then appends each
 * page on the main thread and turns off further loading once a page comes back short. Tapping a
 * row opens the friend's profile, and tapping its thumbnail opens a PostListPage of that friend's
 * posts at the place. When that viewer reports a post action, onPostAction closes it with an
 * animation that starts from the matching row's thumbnail.
 */
package com.talrato.placey.ui.checkin

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FragmentLookup
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.poi.Place
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostListPage
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.ViewAnimations
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.placey.widget.UserIconView
import com.talrato.placey.widget.color.BizColorIcon
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.api.Geo
import kotlinx.android.synthetic.main.app_recyclerview_page.*
import org.parceler.Parcels

class CheckInFriendsPage: LayerFragment(R.layout.app_recyclerview_page),
        PostCubePresenter.OnPostActionListener {

    companion object {
        private val TAG = CheckInFriendsPage::class.java.simpleName

        @JvmStatic
        fun start(fragment: LayerFragment, place: Place) {
            val page = CheckInFriendsPage()
            page.place = place
            fragment.startFragment(page)
        }
    }

    interface ActionListener {
        fun onProfileClick(profile: User)
        fun onCheckInClick(profile: User)
    }

    class FriendsAdapter(fragment: Fragment, objects: MutableList<UserStory>)
        : AppRecyclerView.ObjectListAdapter<UserStory, FriendViewHolder>(fragment, objects) {

        /**
         * Reads holder.adapterPosition when the click happens, not when the row was bound, so it
         * resolves the item the row shows at that moment.
         */
        private class FriendClickListener(
                private val holder: FriendViewHolder,
                private val adapter: FriendsAdapter
        ) : View.OnClickListener {

            override fun onClick(v: View) {
                adapter.getItem(holder.adapterPosition).user?.let { profile ->
                    adapter.actionDelegate.onCheckInClick(profile)
                }
            }
        }

        /**
         * Assigned in onCreate right after the adapter is built; the click handlers read it, so it
         * must be set before any row is clicked.
         */
        lateinit var actionDelegate: ActionListener

        override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): FriendViewHolder =
                FriendViewHolder(inflateView(parent, R.layout.friend_checkin_view)).also {
                    // Row clicks open the profile and thumbnail clicks open the check-in posts;
                    // stories without a user ignore both.
                    it.setOnItemClickListener(object : AppRecyclerView.OnItemClickListener {
                        override fun onItemClick(v: View, position: Int) {
                            getItem(position).user?.let { profile ->
                                actionDelegate.onProfileClick(profile)
                            }
                        }
                    })
                    it.previewView.setOnClickListener(FriendClickListener(it, this))
                }

        override fun onBindViewHolder(holder: FriendViewHolder, position: Int) {
            val story = getItem(position)
            // Text and icons are only set when the story has a user, while the thumbnail below is
            // always loaded from latestPost.
            story.user?.let {
                holder.avatarView.setUser(it)
                holder.uidView.text = it.uid
                holder.nameView.text = it.name
                holder.bizIcon.setUser(it)
            }

            holder.previewView.run {
                FeedUtils.loadThumbnail(this@FriendsAdapter.context, story.latestPost.displayResources, story.latestPost.id, this)
            }
        }
    }

    class FriendViewHolder(itemView: View): AppRecyclerView.ItemViewHolder(itemView) {

        val avatarView = itemView.findViewById<UserIconView>(R.id.userIconView)
        val uidView = itemView.findViewById<TextView>(R.id.uidTextView)
        val nameView = itemView.findViewById<TextView>(R.id.nameTextView)
        val bizIcon = itemView.findViewById<BizColorIcon>(R.id.bizColorIcon)
        val previewView = itemView.findViewById<ImageView>(R.id.previewImageView)
    }

    /**
     * Page size 30 keyed by "offset"; StoriesCallback compares each result against this size to
     * detect the last page.
     */
    private val pagination = Pagination.create<Any>(30, "offset")
    private lateinit var place: Place
    private lateinit var adapter: FriendsAdapter

    private fun queryMore() {
        // Each load request fetches friend check-ins for this place using the shared pagination.
        Geo.getFriendCheckIns(place.id, pagination).then(StoriesCallback(this))
    }

    /**
     * Adapts the SDK callback to the plain function that PostListPage's loader hands in.
     */
    private class FeedCallback(private val callback: (List<Post>) -> Unit) : ApiCallback<List<Post>>() {
        public override fun onCompleted(result: List<Post>) = callback(result)
    }

    private class StoriesCallback(private val page: CheckInFriendsPage) : ApiCallback<List<UserStory>>() {

        public override fun onCompleted(result: List<UserStory>) {
            // A short page means nothing is left: with size 30, a result of 12 disables loading,
            // while a full 30 keeps it enabled for the next request.
            if (result.size < page.pagination.size()) {
                page.swipeRefreshLayout.setLoadEnabled(false)
            }

            // The spinner and the adapter are changed inside runOnMainThread, the thread where
            // view and adapter updates belong.
            page.runOnMainThread {
                // hide loading icon
                page.swipeRefreshLayout.setLoading(false)

                page.adapter.appendItems(result)
            }
        }
    }

    // -- override LayerFragment
    override fun onLoadData() {
        super.onLoadData()

        // start loading
        swipeRefreshLayout.run {
            // Shows the loading indicator, which StoriesCallback hides when a page arrives.
            setLoading(true)
        }
        setLoadCompleted(true)
    }

    // -- override Fragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores place after the fragment is recreated, using the same "place" key that
        // onSaveInstanceState writes.
        savedInstanceState?.let { place = Parcels.unwrap<Place>(it.getParcelable("place")) }

        // The adapter is built in onCreate, so it already exists when onFragmentCreated attaches it to
        // the list.
        adapter = FriendsAdapter(this, mutableListOf()).apply {
            actionDelegate = object: ActionListener {
                override fun onProfileClick(profile: User) {
                    ProfilePageNew.openUser(this@CheckInFriendsPage, profile)
                }

                override fun onCheckInClick(profile: User) {
                    // The viewer pages with its own pagination of 30 and fetches only this
                    // friend's posts at this place.
                    val loader = PostListPage<Int>().apply {
                        // This source string is what onPostAction checks to recognise its own
                        // viewer.
                        viewSource = "checkin_friends"
                        feedSource = Pagination.create(30)
                        setFeedLoader(object: PostPage.PostsLoader<Int> {
                            override fun loadPosts(pagination: Pagination<Int>, callback: (List<Post>) -> Unit) {
                                Geo.getUserPlacePosts(profile.id, place.id, pagination).then(FeedCallback(callback))
                            }
                        })
                    }
                    this@CheckInFriendsPage.startFragment(loader, bundleOf())
                }
            }
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        // Logged each time the view is created.
        Analytics.logScreen("Studio_YourFriendswerehere")

        recyclerView.run {
            val manager = LinearLayoutManager(context)
            layoutManager = manager
            itemAnimator = DefaultItemAnimator()
            adapter = this@CheckInFriendsPage.adapter
        }

        swipeRefreshLayout.run {
            // Pull-to-refresh is off, so the load listener below is the only path that fetches
            // data.
            isEnabled = false  // disable pull refresh component
            setOnLoadListener(object : AppSwipeRefreshLayout.OnLoadListener {
                override fun onLoad() {
                    queryMore()
                }
            })
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate.
        outState.putParcelable("place", Parcels.wrap(place))
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)

        toolbar.setTitle(R.string.your_friends_here)
    }

    /**
     * Only reacts to the viewer opened from this page; the viewer is found by its tag so it can be
     * closed.
     */
    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        if ("checkin_friends" == viewSource) {
            val feed = Parcels.unwrap<Post>(data.getParcelable("current_item"))

            val current = FragmentLookup.findByTag<PostListPage<*>>(activity, PostListPage.TAG)

            // Looks for the first row whose story user equals the post owner, so the close
            // animation can start from that thumbnail.
            for (index in 0 until adapter.itemCount) {
                if (adapter.getItem(index).user == feed.owner) {
                    val rect = Rect()
                    // This returns null when the row is not laid out, for example when it is
                    // scrolled off screen.
                    val v = recyclerView.findViewHolderForAdapterPosition(index)

                    if (v is FriendViewHolder) {
                        v.previewView.getGlobalVisibleRect(rect)
                        ViewAnimations.closeVideoPageFromRect(this, current!!, rect, null)
                    } else {
                        // Scrolls the row into view, then tries again after 100 ms, when the
                        // layout is expected to have bound it.
                        recyclerView.scrollToPosition(index)
                        postDelayed2({
                            val child = recyclerView.findViewHolderForAdapterPosition(index)
                            if (child is FriendViewHolder) {
                                child.previewView.getGlobalVisibleRect(rect)
                                ViewAnimations.closeVideoPageFromRect(this, current!!, rect, null)
                            } else {
                                // If the row is still not bound, the viewer closes toward the
                                // screen center.
                                ViewAnimations.closeVideoPageFromCenter(this, current!!, null)
                            }
                        }, 100L)
                    }

                    return
                }
            }
            // No row belongs to the post owner, so the viewer closes toward the center.
            ViewAnimations.closeVideoPageFromCenter(this, current!!, null)
        }
    }
}
