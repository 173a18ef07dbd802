/*
 * Shows the "following" news feed as a paged list of feed sections, and shows suggested sections
 * when the user follows nothing or the followed pages run out. Data comes in through requestFeed,
 * which calls the discover API with the device time zone and the current pageToken. handleSource
 * then adds the returned sections on the UI thread, records date-change flags and stores the next
 * token. refresh clears the adapter, the flags and the token before the first request, and
 * reaching the list bottom asks for the next page. Only one video plays at a time, driven by
 * scroll position and lifecycle, and a broadcast receiver patches sections when feeds, follow
 * status or collected locations change.
 */
package com.talrato.placey.ui.newsfeed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.FragmentLookup
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.User
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.model.newsfeed.FeedSection
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.service.core.AccountManager
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.newsfeed.adapter.FeedVideoAdapter
import com.talrato.placey.ui.newsfeed.adapter.FollowingFeedAdapter
import com.talrato.placey.ui.newsfeed.holder.FollowingFeedHolder
import com.talrato.placey.ui.newsfeed.holder.GroupFeedHolder
import com.talrato.placey.ui.newsfeed.holder.SuggestInfoHolder
import com.talrato.placey.ui.newsfeed.holder.SuggestedFeedHolder
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostListPage
import com.talrato.placey.ui.profile.ProfilePage
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.ShareDialogUtils
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.util.ViewAnimations
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.customPageIndicator.CustomPageIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.Pagination
import com.talrato.placey.model.post.Post
import com.talrato.sdk.api.DiscoverApi
import com.google.common.collect.ListMultimap
import com.google.common.collect.Multimap
import kotlinx.android.synthetic.main.following_page.*
import org.parceler.Parcels
import java.util.ArrayList
import java.util.TimeZone
import kotlin.math.min

class FollowingPage : LayerFragment(R.layout.following_page), PostCubePresenter.OnPostActionListener {

    /**
     * Gate for bottom-of-list paging. refresh sets it back to true; it turns false once the token
     * is empty, so at most one suggestion request follows the last followed page.
     */
    private var canLoadMore = true
    /**
     * Host page used to open posts, profiles, share dialogs and maps; playVideo opens nothing
     * while it is null.
     */
    private var parentPage: NewNewsFeedPage? = null
    /**
     * The one video holder currently playing. playVideoOnScroll stops it before switching, pause
     * and invisibility stop it, and resume and visibility restart it.
     */
    private var videoHolder: FeedVideoAdapter.FeedVideoViewHolder? = null

    /**
     * Captured by playVideo so onPostAction can move this horizontal list and its indicator to the
     * item the user ended on in the post list.
     */
    private var videoRecyclerView: RecyclerView? = null
    private var videoIndicator: CustomPageIndicator? = null
    private var videoAdapter: FeedVideoAdapter? = null
    private var videoFeeds: List<Feed>? = null
    /**
     * Index of the opened feed within videoFeeds, used as the starting point for the scroll
     * difference in onPostAction.
     */
    private var videoPosition = 0

    private var feedAdapter: FollowingFeedAdapter? = null
    /**
     * Mirrors the adapter's items after each handleSource; the broadcast receiver searches it for
     * section and feed indexes.
     */
    private var feedInfos: List<FeedSection>? = null
    /**
     * Date of the latest section that started a new day in markDateChanges; reset to today by
     * refresh and before guest data is shown.
     */
    private lateinit var currentDate: String
    /**
     * One flag per followed section passed through markDateChanges, true where that section's
     * first feed starts a new date; suggestion headers add no flag.
     */
    private var dateChanges: ArrayList<Boolean> = arrayListOf()
    /**
     * True until the first batch is shown; while true, handleSource hides and freezes the list
     * until the new items have been laid out.
     */
    private var freezeLayout = true
    /**
     * Server paging cursor. The empty string asks for the first page, and an empty token in a
     * response means no more pages of that kind.
     */
    private var pageToken = ""
    /**
     * Whether the profile counts show at least one followed user or location; it decides between
     * followed and suggested requests.
     */
    private var hasFollowing = false

    init {
        TimeZone.getDefault()
    }

    /**
     * Accessors let outside code read or replace the paging state; the setters change only the
     * fields and never touch the adapter.
     */
    fun getFeedInfos() = feedInfos

    fun getHasFollowing() = hasFollowing

    fun getFeedAdapter() = feedAdapter

    fun getPageToken() = pageToken

    fun getDateChanges() = dateChanges

    fun setHasFollowing(value: Boolean) {
        hasFollowing = value
    }

    fun setPageToken(pageToken: String) {
        this.pageToken = pageToken
    }

    fun setFeedInfos(feedInfos: List<FeedSection>?) {
        this.feedInfos = feedInfos
    }

    fun setDateChanges(dateChanges: ArrayList<Boolean>) {
        this.dateChanges = dateChanges
    }

    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        // The holder is kept, so onFragmentVisible can restart the same video.
        videoHolder?.stopVideo()
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        // Layout stays frozen for 500 ms after the page becomes visible, then the video resumes.
        recyclerView!!.isLayoutFrozen = true
        postDelayedAction({
            recyclerView!!.isLayoutFrozen = false
        }, 500)
        videoHolder?.startVideo()
    }

    /**
     * Returns this fragment so the call can be chained after construction.
     */
    fun setParentPage(parent: NewNewsFeedPage) = apply {
        this.parentPage = parent
    }

    override fun onFragmentShown() {
        (parentFragment as? NewNewsFeedPage)?.apply {
            onFragmentShown()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setScreenName("NewsFeedFollowingView")
        Analytics.logScreen("Feed_Following")

        feedAdapter = FollowingFeedAdapter(this, arrayListOf())
        feedAdapter?.setHasStableIds(true)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null
            addItemDecoration(AppRecyclerView.VerticalSpacingItemDecoration(DisplayUtils.dpToPx(1.5f), false, true))
            isNestedScrollingEnabled = false
            adapter = feedAdapter
        }
        // Registered here and removed in onDestroy; the receiver reads feedInfos, which is set by
        // the time any section has been shown.
        registerReceiver(broadcastReceiver, false, "ev.FeedUpdated", "ev.FollowStatusChanged", "ev.GeoinfoCollected")
        setupListeners()

        swipeRefreshLayout.setOnRefreshListener {
            refresh()
        }

        // With guest data present, the first page is shown without a request. isSuggest is the
        // inverse of hasFollowing, so a user who follows nobody gets the suggestion header.
        if (AccountManager.guestInfo != null) {
            hasFollowing = UserConfig.getUserProfile().count.followingCount > 0 || UserConfig.getUserProfile().count.followingLocationCount > 0
            currentDate = TimeFormatter.today()
            handleSource(!hasFollowing, AccountManager.guestInfo!!)
        } else {
            refresh()
        }
    }

    override fun onDestroyFragment(view: View) {
        super.onDestroyFragment(view)
        // Clears the load listener so the refresh layout holds no callback after the view is gone.
        swipeRefreshLayout.setOnLoadListener(null)
    }

    // Plays the video of the first visible item once its top 300dp are on screen, otherwise tries the next item
    fun playVideoOnScroll(p: Int = 0) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val itemCount = layoutManager.itemCount
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        // Clamped to the last item. For example, firstPosition 4, p 1 and itemCount 5 give cp 4,
        // not 5.
        val cp = min(firstPosition + p, itemCount - 1)

        val holder = recyclerView.findViewHolderForAdapterPosition(cp)
        var videoView: FeedVideoAdapter.FeedVideoViewHolder? = null

        // For sections holding a nested horizontal list, the candidate is that list's first
        // visible item, if it is a video holder. A SuggestInfoHolder header has none, so the group
        // section right after it is used instead.
        when (holder) {
            is SuggestedFeedHolder -> {
                val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.recyclerView)
                val firstSubItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                videoView = holder.itemView.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(firstSubItem) as? FeedVideoAdapter.FeedVideoViewHolder
            }
            is FollowingFeedHolder -> {
                val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.recyclerView)
                val firstSubItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                videoView = holder.itemView.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(firstSubItem) as? FeedVideoAdapter.FeedVideoViewHolder
            }
            is GroupFeedHolder -> {
                val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.recyclerView)
                val firstSubItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                videoView = holder.itemView.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(firstSubItem) as? FeedVideoAdapter.FeedVideoViewHolder
            }
            is SuggestInfoHolder -> {
                val nextHolder = recyclerView.findViewHolderForAdapterPosition(cp + 1)
                if (nextHolder is GroupFeedHolder) {
                    val recyclerView = nextHolder.itemView.findViewById<RecyclerView>(R.id.recyclerView)
                    val firstSubItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    videoView = nextHolder.itemView.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(firstSubItem) as? FeedVideoAdapter.FeedVideoViewHolder
                }
            }
        }

        if (videoView != null) {
            val rect = Rect()
            videoView.itemView.getGlobalVisibleRect(rect)
            val videoHeight = DisplayUtils.dpToPx(300)
            // Plays only when the top is on screen and at least 300dp below it is visible. At
            // density 3 that is 900px, so a rect with top 100 needs bottom 1000 or more.
            if (rect.top >= 0 && rect.top + videoHeight <= rect.bottom) {
                // The same holder keeps playing without being restarted.
                if (videoView != videoHolder) {
                    videoHolder?.stopVideo()
                    videoHolder = videoView
                    videoHolder?.startVideo()
                }
            } else if (p == 0) {
                playVideoOnScroll(p + 1)
            }
        }
    }

    fun refresh() {
        // Returns while a refresh is showing, so repeated pulls never start a second first-page
        // request.
        if (swipeRefreshLayout.isRefreshing)
            return
        freezeLayout = true
        canLoadMore = true
        currentDate = TimeFormatter.today()
        swipeRefreshLayout.isRefreshing = true
        swipeRefreshLayout.setLoadEnabled(true)
        TimeZone.getDefault()
        // The clearing and the request run in a posted action; the spinner and load state above
        // are set at once.
        postDelayedAction({
            RecyclerViewKit.resetLoadingState(recyclerView!!)
            feedAdapter?.clear()
            dateChanges = arrayListOf()
            feedInfos = arrayListOf()
            pageToken = ""
            // Counts are read at run time, so a change made just before refresh, such as the
            // GeoinfoCollected adjustment, is seen here.
            if (UserConfig.getUserProfile().count.followingCount > 0 || UserConfig.getUserProfile().count.followingLocationCount > 0) {
                hasFollowing = true
                requestFeed(false)
            } else {
                hasFollowing = false
                requestFeed(true)
            }
        }, 0)
    }

    private fun handleSource(isSuggest: Boolean, data: Multimap<String, Any>) {
        // data must hold at least one "pageToken" value and a "feedInfo" list, because both are
        // cast and read without checks.
        pageToken = (data["pageToken"] as List<String>)[0]
        val feedInfoList = (data["feedInfo"] as List<FeedSection>).toMutableList()
        // All adapter and view changes run through runOnUiThread; nothing happens while the
        // fragment has no activity.
        activity?.runOnUiThread {
            if (freezeLayout) {
                recyclerView!!.isLayoutFrozen = true
                recyclerView!!.visibility = View.INVISIBLE
            }
            swipeRefreshLayout.isRefreshing = false
            if (hasFollowing) {
                // A following user who reaches suggestions gets a header with -1 before them, and
                // paging stops.
                if (isSuggest) {
                    feedAdapter?.add(FeedSection("suggestInfo", -1))
                    swipeRefreshLayout.setLoadEnabled(false)
                } else {
                    // An empty followed page switches to one suggestion request and keeps the
                    // spinner showing, returning before the adapter or feedInfos change.
                    if (feedInfoList.isEmpty()) {
                        swipeRefreshLayout.isRefreshing = true
                        requestFeed(true)
                        return@runOnUiThread
                    } else markDateChanges(feedInfoList)
                }
                feedAdapter?.addAll(feedInfoList)
            } else {
                // Users who follow nothing always get a header with 0 and no paging; any returned
                // sections follow the header.
                if (!hasFollowing && feedInfoList.isEmpty()) {
                    feedAdapter?.add(FeedSection("suggestInfo", 0))
                    swipeRefreshLayout.setLoadEnabled(false)
                } else {
                    feedAdapter?.add(FeedSection("suggestInfo", 0))
                    feedAdapter?.addAll(feedInfoList)
                    swipeRefreshLayout.setLoadEnabled(false)
                }
            }
            feedInfos = feedAdapter?.allItems()
            RecyclerViewKit.setLoading(recyclerView!!, false)
            // Only for the first batch: after 500 ms the list is unfrozen, pushed to its very top,
            // and shown again.
            if (freezeLayout) {
                postDelayedAction({
                    recyclerView!!.isLayoutFrozen = false
                    recyclerView.scrollToPosition(0)
                    recyclerView.scrollBy(0, -DisplayUtils.getScreenHeight() * 100)
                    recyclerView!!.visibility = View.VISIBLE
                }, 500)
            }
            freezeLayout = false
            // After each batch, the video check runs once the new items are in place.
            postDelayedAction({
                playVideoOnScroll()
            }, 0)
        }
    }

    /**
     * Reads feeds[0] of each section, so every section needs at least one feed. Example: with
     * currentDate today, a section from today adds false, one from the previous day adds true and
     * moves currentDate to that day, and a further one from that same day adds false.
     */
    private fun markDateChanges(feedInfo: List<FeedSection>) {
        feedInfo.forEach {
            if (TimeFormatter.formatDate(it.feeds[0].createdAt) == TimeFormatter.today()) {
                dateChanges.add(false)
            } else if (TimeFormatter.formatDate(it.feeds[0].createdAt) != currentDate) {
                dateChanges.add(true)
                currentDate = TimeFormatter.formatDate(it.feeds[0].createdAt)
            } else {
                dateChanges.add(false)
            }
        }
    }

    /**
     * Shows the loading row, then passes the same isSuggest on to handleSource, which keeps
     * followed and suggested responses apart.
     */
    private fun requestFeed(isSuggest: Boolean) {
        val timeZone = TimeZone.getDefault()
        RecyclerViewKit.setLoading(recyclerView!!, true)
        DiscoverApi.getFeed(isSuggest, timeZone.id, pageToken).then(object : ApiCallback<ListMultimap<String, Any>>() {
            override fun onCompleted(source: ListMultimap<String, Any>) {
                handleSource(isSuggest, source)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onViewCreated.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onPause() {
        super.onPause()
        videoHolder?.stopVideo()
    }

    override fun onResume() {
        super.onResume()
        videoHolder?.startVideo()
    }

    private fun setupListeners() {
        recyclerView!!.apply {
            // A non-empty token loads the next followed page. An empty token with following loads
            // suggestions once and stops paging; otherwise paging just stops.
            RecyclerViewKit.addScrollToBottomListener(this, object : RecyclerViewKit.OnScrollToBottomListener {
                override fun onReachBottom() {
                    Logger.log("[onBottomTouch] pageToken -> $pageToken")
                    if (!canLoadMore)
                        return
                    swipeRefreshLayout.isLoading = true
                    if (!TextUtils.isEmpty(pageToken)) {
                        requestFeed(false)
                    } else if (TextUtils.isEmpty(pageToken) && hasFollowing) {
                        requestFeed(true)
                        canLoadMore = false
                    } else {
                        canLoadMore = false
                    }
                }
            })
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Videos are chosen only once scrolling settles, not on every frame.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE)
                        return
                    playVideoOnScroll()
                }
            })
        }
    }

    /**
     * Records the list state for onPostAction, then opens a post list of all feeds, starting at
     * this feed's index; indexOf gives -1 when feed is not in feeds.
     */
    fun playVideo(targetRecyclerView: RecyclerView, adapter: FeedVideoAdapter, feed: Feed, feeds: List<Feed>, showComment: Boolean? = false, dot: CustomPageIndicator) {
        Analytics.logEvent("NewsFeed_Video_Following")
        Analytics.trackScreen("NewsFeedFollowingVideoView")

        videoRecyclerView = targetRecyclerView
        videoIndicator = dot
        videoAdapter = adapter
        videoFeeds = feeds
        videoPosition = feeds.indexOf(feed)

        val target = feeds.indexOf(feed)
        val args = Bundle()
        args.putInt("position", target)
        // The flag is only put when true, so a missing key means no comment panel.
        if (showComment != null && showComment)
            args.putBoolean("show_comment", showComment)
        val post = PostListPage<String>().apply {
            viewSource = "newsfeed_following"
            feedSource = Pagination.create(feeds.size)
            this.posts = ArrayList(feeds.map { it.toPost() })
        }
        parentPage?.startFragmentForResult(post, PostListPage.REQUEST_CODE, args)
    }

    fun openProfile(user: User) {
        Analytics.logEvent("NewsFeed_Profile_Following")
        // Opens the profile through the host page, using the user's uid.
        ProfilePageNew.openByUid(parentPage as LayerFragment, user.uid, "NewsFeed", null, null)
    }

    fun shareFeed(feed: Feed) {
        Analytics.logEvent("NewsFeed_Share_Following")
        // The share dialog is hosted by the parent page and shares the feed converted to a post.
        ShareDialogUtils.showShareDialog(parentPage as LayerFragment, ShareDialogUtils.ShareContent2(requireContext(), "post", feed.toPost()), ShareDialogUtils.ShareFrom.FROM_FEED, null, null) { }
    }

    fun openMapPageFeed(geo: GeoInfo) {
        // The map view opens only from the connection-check callback, with the parent page as its
        // host.
        NetworkUtils.checkConnection(context) { GeoinfoView.showInFragment(parentPage, geo, null, false, true, null) }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.FeedUpdated" -> {
                    // The data extra may hold either a Feed or a Post; a Post is converted through
                    // FeedSection.toFeed before ids are compared.
                    val feed = Parcels.unwrap<Any>(intent.getParcelableExtra("data")).let { it as? Feed ?: FeedSection.toFeed(it as Post) }
                    val action = intent.getStringExtra("action")
                    val notify = intent.getBooleanExtra("needNotify", true)
                    // Every matching feed in every section is updated, using its feed index and
                    // section index; notify defaults to true when the extra is missing.
                    feedInfos!!.forEach { index ->
                        index.feeds.forEach {
                            if (it.id == feed.id) {
                                feedAdapter!!.updateFeed(action, feed, index.feeds.indexOf(it), feedInfos!!.indexOf(index), notify)
                            }
                        }
                    }
                    // The video choice is checked again after 500 ms, once updated items have been
                    // laid out.
                    postDelayedAction({
                        playVideoOnScroll()
                    }, 500)
                }
                "ev.FollowStatusChanged" -> {
                    val follower = Parcels.unwrap<User>(intent.getParcelableExtra("data"))
                    feedInfos!!.forEach {
                        // Sections are matched by comparing the owner of their first feed with the
                        // received user, skipping suggestion headers. Every feed in a match takes
                        // the new follow status before the section is redrawn.
                        if (it.type != "suggestInfo" && it.feeds[0].owner == follower) {
                            it.feeds.forEach { feed ->
                                feed.owner.followStatus = follower.followStatus
                            }
                            feedAdapter?.update(it)
                        }
                    }
                    postDelayedAction({
                        playVideoOnScroll()
                    }, 500)
                }
                "ev.GeoinfoCollected" -> {
                    val status = intent.getBooleanExtra("result", false)
                    // The location count changes locally by one before refresh, so refresh picks
                    // followed or suggested feeds by the new count.
                    UserConfig.getUserProfile().count.followingLocationCount += if (status) 1 else -1
                    refresh()
                }
            }
        }
    }

    /**
     * Handles the return from the post list opened by playVideo and syncs the horizontal video
     * list to the item the user last saw.
     */
    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        val item = Parcels.unwrap<Any>(data.getParcelable("current_item"))
        Logger.debug(ProfilePage.TAG, "onClosePresenter [${this}] $viewSource: $item")
        when (viewSource) {
            "newsfeed_following" -> {
                val globalPosition = videoFeeds!!.indexOf(item as Feed)
                // Each video page is taken as one screen wide. Opening at index 2 and closing at 5
                // gives diff 3, so the list scrolls three screen widths right and the indicator
                // moves to 5.
                val diff = globalPosition - videoPosition
                videoRecyclerView!!.scrollBy(diff * DisplayUtils.getScreenWidth(), 0)
                videoIndicator!!.setPosition(globalPosition)
                // After 500 ms, the closing animation runs from the bounds of the holder showing
                // the item. When no holder is bound for it, the whole fragment view is used.
                postDelayedAction({
                    val rect = Rect()
                    val target = if (videoAdapter!!.findHolderByItem(item) != null) videoAdapter!!.findHolderByItem(item)!!.itemView else view
                    if (target != null) {
                        target.getGlobalVisibleRect(rect)
                        val post = FragmentLookup.findByTag<PostListPage<*>>(getRootFragment(), PostListPage.TAG)
                        post?.let { ViewAnimations.closeVideoPageFromRect(this, it, rect, null) }
                    }
                }, 500)
            }
        }
    }

    companion object
}
