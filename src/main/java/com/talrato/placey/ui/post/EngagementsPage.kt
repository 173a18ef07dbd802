/*
 * Shows the users who liked a post and the users who reposted it, as two swipeable tabs, and loads
 * more of each list from the server on demand. launch sets the post, starting tab and optional
 * user on a new instance, and onFragmentCreated then builds the action bar, the tab strip and the
 * ViewPager. Both UserListView pages report back through userListListener, which routes load
 * requests to the like or repost query by page index. The likes list pages with a Pagination
 * object, while the reposts list pages with a token returned by the server. eventReceiver lives
 * from onCreate to onDestroy and keeps both lists in step with follow changes and blocks.
 */
package com.talrato.placey.ui.post

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.ui.post.view.UserListView
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.profile.view.ViewPagerTableLayout
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.formatThousands
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.LikeUsersApi
import com.talrato.sdk.api.RepostUsersApi
import org.parceler.Parcels

class EngagementsPage : LayerFragment(R.layout.engagements_page, false) {
    companion object {
        private val TAG = ViewsAndLikesPage::class.java.simpleName

        /**
         * Values are set straight on the new instance before it starts; post is lateinit, so it
         * must be set here before onFragmentCreated reads it.
         */
        fun launch(fragment: LayerFragment, post: Post, tabIndex: Int, selectedUser: User? = null) {
            val layer = EngagementsPage()
            layer.post = post
            layer.tabIndex = tabIndex
            layer.selectedUser = selectedUser
            fragment.startFragment(layer)
        }
    }

    private lateinit var post: Post
    private var tabIndex = 0 // 0: likes tab, 1: reposts tab
    /**
     * Filtered out of every repost page and added to the repost list on refresh instead.
     */
    private var selectedUser: User?= null

    private lateinit var viewPagerTableLayout: ViewPagerTableLayout
    /**
     * Cleared by a tab tap so that the page change it causes does not also log Engagement_TabMove;
     * onPageSelected sets it back to true.
     */
    private var trackPageChange = true

    /**
     * The adapter is looked up from the view on every call, so the cast only holds after
     * setupViewPager has run.
     */
    private fun getViewPagerAdapter() : EngagementsAdapter {
        val vpViews = requireView().findViewById<ViewPager>(R.id.viewpager)
        return vpViews.adapter as EngagementsAdapter
    }

    /**
     * Index 0 is the likes list and 1 the reposts list, in the order setupViewPager adds them.
     */
    private fun getUserListView(index: Int) : UserListView {
        return getViewPagerAdapter().views[index]
    }

    private fun setupActionBar() {
        val actionBar = requireView().findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.engagements)
        actionBar.setButtonClickListener(0, object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
    }

    private fun setupTabs() {
        viewPagerTableLayout = requireView().findViewById(R.id.tableLayout)
        viewPagerTableLayout.parentView = requireView().findViewById<LinearLayout>(R.id.constraintLayout)

        // A count only shows when it is positive: 12 favorites gives "Liked by (12)" style text, 0
        // gives the bare title. A null repost count counts as 0.
        val likesCount = if (post.count.favorites > 0) " ("+post.count.favorites+")" else ""
        val repostCount = if ((post.repost.count ?: 0) > 0) " ("+post.repost.count+")" else ""
        viewPagerTableLayout.setTitles(listOf(
            getString(R.string.liked_by)+likesCount,
            getString(R.string.reposted_by)+repostCount))

        viewPagerTableLayout.setTabClickListener(object : ViewPagerTableLayout.TabClickListener {
            override fun onTabClick(index: Int) {
                trackPageChange = false
                when (index) {
                    0 -> Analytics.logEvent("Engagement_Likedby_TabClick")
                    1 -> Analytics.logEvent("Engagement_Repostedby_TabClick")
                }
                // Moves the tab indicator at once, before the smooth scroll starts.
                viewPagerTableLayout.onPageScrolled(index, 0f)
                requireView().findViewById<ViewPager>(R.id.viewpager).setCurrentItem(index, true)
            }
        })
    }

    private fun setupViewPager() {
        val vpViews = requireView().findViewById<ViewPager>(R.id.viewpager)

        val lists = arrayListOf<UserListView>()
        // The third argument is the viewPosition that the list passes back to userListListener.
        lists.add(UserListView(this, arrayListOf(), 0).apply {
            listener = userListListener
            noResultImageResource = R.drawable.ic_pic_no_like_pic
            noResultTitle = getString(R.string.like_no_results)
        })
        lists.add(UserListView(this, arrayListOf(), 1).apply {
            listener = userListListener
            noResultImageResource = R.drawable.ic_pic_no_repost_pic
            noResultTitle = getString(R.string.repost_no_results)
        })

        vpViews.adapter = EngagementsAdapter(lists)
        // The start page is chosen before the page change listener is added, so that first
        // selection is not logged.
        vpViews.currentItem = tabIndex

        requireView().findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                if (trackPageChange) {
                    Analytics.logEvent("Engagement_TabMove")
                } else {
                    trackPageChange = true
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Forwards each scroll step so the tab indicator follows a swipe.
                viewPagerTableLayout.onPageScrolled(position, positionOffset)
            }

            override fun onPageScrollStateChanged(state: Int) {}

        })
    }

    /**
     * Its size() decides when a likes page counts as the last one.
     */
    private val likePagination = Pagination.create<String>(30)
    private var likePageToken = ""
    private var likeFirstQuery = true
    private var likeHasMore = true
    private fun queryLikeMoreUsers() {
        // Locks on the fragment so the end check and the request start happen together. The
        // callback runs later, outside the lock.
        synchronized(this) {
            Logger.debug(TAG, "queryLikeMoreUsers(), mPageToken $likePageToken mFirstQuery $likeFirstQuery")

            // An empty token after the first query means a short page was already received, or
            // nothing has been received yet.
            if (likePageToken.isEmpty() && !likeFirstQuery) {
                // no more user
                getUserListView(0).setLoading(false)
                return
            }

            // Cleared before the request, so a second call made while the first is pending finds
            // the end condition and returns.
            likeFirstQuery = false
            LikeUsersApi.queryLikeUsers(post.id, likePagination).then(object : ApiCallback<List<User>>() {
                override fun onCompleted(result: List<User>) {
                    runWhenAdded {
                        val users = result.toMutableList()

                        if (users.isNotEmpty()) {
                            // Only whether the token is empty matters in this file; its value is
                            // the first user's id.
                            likePageToken = users.first().id
                        }

                        // A short page is the last one. For example, with a page size of 30, 30
                        // users already shown, 12 more returned and 50 favorites, 30 + 12 < 50, so
                        // a user with id "-1" is appended.
                        if (users.size < likePagination.size()) {
                            likeHasMore = false
                            likePageToken = ""
                            if (getUserListView(0).realUserSize + users.size < post.count.favorites) {
                                users.add(User("-1", "", ""))
                            }
                        }

                        getUserListView(0).apply {
                            setLoadEnabled(likePagination.hasMore())
                            setLoading(false)
                            replaceUsers(users)
                        }

                        Analytics.logEvent("Like_list")
                    }
                }

                override fun onError(error: ResponseException) {
                    Logger.error(error)
                    // With no token yet, the first query flag is restored so the next load retries
                    // the first page instead of stopping.
                    if (likePageToken.isEmpty()) {
                        likeFirstQuery = true
                    }
                    runWhenAdded {
                        getUserListView(0).setLoading(false)
                    }
                    // check post not found
                    if (PostUtils.isPostNotFound(error)) {
                        // Tells other listeners, by post id, that the post no longer exists.
                        LocalBroadcast.send(context, Intent("ev.PostNotFound").putExtra("data", post.id))
                    }
                }
            })
        }
    }

    private val pageSize = 30
    private var repostPageToken = ""
    /**
     * Set to false once a page shorter than pageSize arrives, which stops any further repost
     * queries.
     */
    private var repostHasMore = true

    private fun queryRepostMoreUsers() {
        synchronized(this) {
            if (repostHasMore == false) {
                // no more user
                getUserListView(1).setLoading(false)
                return
            }

            RepostUsersApi.queryRepostUsers(post.id, repostPageToken, pageSize).then(object : ApiCallback<Pair<List<User>, String>>() {
                override fun onCompleted(pairResult: Pair<List<User>, String>) {
                    runWhenAdded {
                        // The selected user is dropped here because onRefresh adds that user
                        // separately.
                        val users = pairResult.first.filter { selectedUser?.id != it.id }.toMutableList()

                        // The server's token is sent with the next repost request.
                        repostPageToken = pairResult.second

                        if (users.size < pageSize) {
                            repostHasMore = false
                            // With a null repost count, no placeholder is added.
                            post.repost.count?.let {
                                if (getUserListView(1).realUserSize + users.size < it) {
                                    users.add(User("-1", "", ""))
                                }
                            }
                        }

                        getUserListView(1).apply {
                            // More loading stays enabled while a page still brings users.
                            setLoadEnabled(users.isNotEmpty())
                            setLoading(false)
                            replaceUsers(users)
                        }
                    }
                }
            })
        }
    }

    private val eventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.FollowStatusChanged" -> {
                    // The "data" extra holds a User wrapped with Parcels.
                    val targetUser: User = Parcels.unwrap(intent.getParcelableExtra<Parcelable>("data"))

                    // Copies the new follow status onto the matching row and redraws only the list
                    // that contains it.
                    getUserListView(0).items.find { it.id == targetUser.id }?.let {
                        it.followStatus = targetUser.followStatus
                        getUserListView(0).adapter.notifyDataSetChanged()
                    }

                    getUserListView(1).items.find { it.id == targetUser.id }?.let {
                        it.followStatus = targetUser.followStatus
                        getUserListView(1).adapter.notifyDataSetChanged()
                    }
                }
                "ev.UserBlock" -> {
                    val targetUser: User = Parcels.unwrap(intent.getParcelableExtra<Parcelable>("data"))

                    // remove from liked list
                    val likeTargetUser = getUserListView(0).items.find { it.id == targetUser.id }
                    likeTargetUser?.let {
                        getUserListView(0).adapter.apply {
                            removeItem(it)
                            // Once the likes list is fully loaded, a user with id "-1" is appended
                            // after the removal.
                            if (!likeHasMore) {
                                appendItem(User("-1", "", ""))
                            }
                        }
                    }

                    // remove from repost list
                    val repostTargetUser = getUserListView(1).items.find { it.id == targetUser.id }
                    repostTargetUser?.let {
                        getUserListView(1).adapter.apply {
                            removeItem(it)
                            if (!repostHasMore) {
                                appendItem(User("-1", "", ""))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by both lists; viewPosition 0 means likes and 1 means reposts.
     */
    private val userListListener = object : UserListView.Listener {
        override fun onLoadMore(viewPosition: Int) {
            loadMoreUsers(viewPosition)
        }

        override fun onRefresh(viewPosition: Int) {
            when (viewPosition) {
                // Refreshing the reposts list only adds the selected user back; refreshing likes
                // does nothing here.
                1 -> selectedUser?.let { getUserListView(1).addUser(it) }
            }
        }

        override fun onItemClick(viewPosition: Int, user: User) {
            when (viewPosition) {
                // Likes on a post whose campaign is active log an ad event instead of the
                // engagement one.
                0 -> Analytics.logEvent((if (post.cmpStatus == Campaign.STATUS_ACTIVE) "AdPost_ViewsLikes_UserClick" else "Engagement_Likedby_UserClick"))
                1 -> Analytics.logEvent("Engagement_Repostedby_UserClick")
            }

            ProfilePageNew.openUser(this@EngagementsPage, user)
        }

        override fun onItemLongClick(viewPosition: Int, user: User) {
            when (viewPosition) {
                // A follow event is logged only when the long-pressed user's isFollowing is true.
                0 -> if (user.isFollowing) {
                    Analytics.logEvent("Engagement_Likedby_UserFollow")
                }
                1 -> if (user.isFollowing) {
                    Analytics.logEvent("Engagement_Repostedby_UserFollow")
                }
            }
        }
    }

    /**
     * Positions other than 0 and 1 are ignored.
     */
    private fun loadMoreUsers(viewPosition: Int) {
        when (viewPosition) {
            0 -> queryLikeMoreUsers()
            1 -> queryRepostMoreUsers()
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        setupActionBar()
        // setupTabs must run before setupViewPager, because the pager's scroll listener uses the
        // lateinit viewPagerTableLayout.
        setupTabs()
        setupViewPager()

        requireView().findViewById<AppTextView>(R.id.viewsCountTextView).apply {
            // The view count shown is at least 1, so a post with 0 views shows 1.
            text = formatThousands(post.count.views.coerceAtLeast(1))
        }
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        Analytics.logEvent("Engagement_Main")
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        // The shared toolbar is reset and hidden because this page draws its own action bar.
        toolbar.reset()
        toolbar.clearActions()
        toolbar.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // register event
        registerAlwaysReceiver(eventReceiver, "ev.FollowStatusChanged", "ev.UserBlock")
    }

    override fun onDestroy() {
        super.onDestroy()

        // unregister event
        unregisterReceiver(eventReceiver)
    }
}
