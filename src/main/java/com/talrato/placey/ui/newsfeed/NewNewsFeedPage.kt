package com.talrato.placey.ui.newsfeed

import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import androidx.core.content.ContextCompat
import com.talrato.placey.base.tab.KeyboardLayerFragment
import com.talrato.placey.model.message.Conversation
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.service.core.AccountManager
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.newsfeed.adapter.NewFeedVideoAdapter
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter.ItemId
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.customPageIndicator.CustomPageIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.RecommendApi
import kotlinx.android.synthetic.main.news_feed_page.*

/**
 * The news feed tab (AppBottomNavigationView): the following feed with its suggestions, the DM strip
 * over it, the profile and message buttons. Rows, scrolling and DM animations live in the helper
 * classes of this package; this page holds their shared state.
 */
class NewNewsFeedPage : KeyboardLayerFragment(R.layout.news_feed_page) {

    companion object {
        val TAG: String = NewNewsFeedPage::class.java.simpleName

        /** Tag of the video cache entries started for the feed rows. */
        @JvmStatic
        fun cacheTag(): String = TAG

        /** Opens a row's posts in the post viewer, starting at [post]. */
        @JvmStatic
        fun openFeedDetail(page: NewNewsFeedPage, recyclerView: RecyclerView, adapter: NewFeedVideoAdapter, post: Post,
                           items: List<Post>, from: View?, dot: CustomPageIndicator, fromText: Boolean?,
                           autoPlay: Boolean, verticalPosition: Int) {
            Logger.debug(TAG, "openFeedDetail { post: ${post.id}, items: ${items.size}, row: $verticalPosition }")
            page.mCurrentPost = post
            FeedUtils.openPresenter(page, PostCubePresenters.openWithPostList(page, items, post, "Feed_Following"))
        }
    }

    val feedInfos: MutableList<FollowingFeedInfo> = ArrayList()
    lateinit var feedAdapter: NewNewsFeedAdapter
    lateinit var conversationAdapter: DmAdapter
    /** The feed rows of the last page received. */
    var cachedFeeds: List<FollowingFeedInfo> = emptyList()
    var pageToken = ""
    var hasFollowing = false
    var isLoadingMore = false
    var isRefreshing = false
    var isRefreshPending = false
    var isFeedScrolled = false
    val dmLock = Any()
    val defaultPostPosition = 1
    val dmListHeight: Int get() = resources.getDimensionPixelSize(R.dimen.news_feed_dm_height)
    val recyclerTopMargin: Int get() = resources.getDimensionPixelSize(R.dimen.spacing_2x)
    val spacing2x: Int get() = resources.getDimensionPixelSize(R.dimen.spacing_2x)
    val profileBarBottomY: Float get() = profileBar.y + profileBar.height

    private var resumeAction: (() -> Unit)? = null
    private lateinit var scrollBehavior: NewsFeedScrollBehavior
    private val receiver = NewsFeedBroadcastReceiver(this)

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        conversationAdapter = DmAdapter(this)
        recyclerViewDm.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerViewDm.adapter = conversationAdapter
        recyclerViewDm.itemAnimator = DmListItemAnimator(this)
        recyclerView.layoutManager = LinearLayoutManager(context)
        scrollBehavior = NewsFeedScrollBehavior(this, recyclerViewDm.layoutParams as CoordinatorLayout.LayoutParams)
        (recyclerView.layoutParams as CoordinatorLayout.LayoutParams).behavior = scrollBehavior
        (profileBar.layoutParams as CoordinatorLayout.LayoutParams).behavior =
            ProfileBarBehavior(this, profileBar.layoutParams as CoordinatorLayout.LayoutParams)
        initAdapter()  // the refresh layout wraps the list's adapter at its first measure, before any feed arrives
        swipeRefreshLayout.setTargetCandidate(recyclerView)
        swipeRefreshLayout.setOnRefreshListener(FeedRefreshListener(swipeRefreshLayout, this))
        swipeRefreshLayout.setOnLoadListener { requestFeedData(true, false) }
        directMessageBtn.setOnClickListener(MessageClickListener(this))
        userIconClickLayout.setOnClickListener(ProfileClickListener(this, OpenProfileAction(this)))
        registerReceiver(receiver, true, "ev.GeoinfoCollected", "ev.FeedUpdated", "ev.FollowStatusChanged",
            "ev.HashtagFollowStatusChanged", "ev.InvalidateProfileHeadshot", "ev.NewMessageReceived",
            "ev.ConversationUpdated", "ev.MessageRequestReceived", "ev.MessageRequestUpdated",
            "ev.ShowroomPostChanged", "ev.RefreshFollowing", "ev.ShowHomeBadge")
        updateUserIcon()
        reloadDmPage()
        if (AccountManager.feed != null) loadAccountFeed() else requestFeedData(false, true)
    }

    override fun getPickerTextColor(): Int = ContextCompat.getColor(requireContext(), R.color.label_l1)

    override fun onResume() {
        super.onResume()
        resumeAction?.let {
            resumeAction = null
            it()
        }
    }

    /** Runs once when the page is resumed next (after the page opened from here closes). */
    fun setResumeAction(action: () -> Unit) {
        resumeAction = action
    }

    fun getDmClickAction(): () -> Unit = { reloadDmPage() }

    fun initAdapter() {
        feedAdapter = NewNewsFeedAdapter(this, ArrayList())
        recyclerView.adapter = feedAdapter
    }

    /** Asks the backend for the first feed page, or the next one after [pageToken]. */
    fun requestFeedData(isLoadMore: Boolean, showError: Boolean) {
        RecommendApi.getNewsFeed(if (isLoadMore) pageToken else "")
            .then(FeedQueryCallback(this, isLoadMore, !::feedAdapter.isInitialized, showError))
    }

    fun refreshFeedFromPage(showError: Boolean) {
        pageToken = ""
        requestFeedData(false, showError)
    }

    /** The feed the account manager fetched at log-in, shown without asking again. */
    fun loadAccountFeed() {
        val feed = AccountManager.feed ?: return
        if (!::feedAdapter.isInitialized) initAdapter()
        pageToken = feed.pageToken
        handleFeedSource(feed.isSuggest, feed.feedInfo)
    }

    /** Shows a page of rows: a first page replaces the feed, a later one (while loading more) is appended. */
    fun handleFeedSource(isSuggest: Boolean, list: List<FollowingFeedInfo>) {
        cachedFeeds = list
        if (!swipeRefreshLayout.isLoading) feedInfos.clear()
        hasFollowing = !isSuggest
        feedInfos.addAll(list)
        feedAdapter.feedInfos = feedInfos
        feedAdapter.replaceItems(feedInfos.map { itemIdOf(it.type) }.toMutableList())
        isRefreshPending = false
        isRefreshing = false
        swipeRefreshLayout.setLoading(false)
        swipeRefreshLayout.setLoadEnabled(pageToken.isNotEmpty())
    }

    private fun itemIdOf(type: String): ItemId = when (type) {
        FollowingFeedInfo.TYPE_USER -> ItemId.FEED_USER
        FollowingFeedInfo.TYPE_REPOST -> ItemId.FEED_REPOST
        FollowingFeedInfo.TYPE_PLACE -> ItemId.FEED_PLACE
        FollowingFeedInfo.TYPE_SUGGEST_USER -> ItemId.FEED_SUGGEST
        FollowingFeedInfo.TYPE_ADS -> ItemId.FEED_ADS
        FollowingFeedInfo.TYPE_SUGGEST_ADS -> ItemId.FEED_ADS_SUGGEST
        FollowingFeedInfo.TYPE_HASHTAG, FollowingFeedInfo.TYPE_SUGGEST_HASHTAG -> ItemId.FEED_HASHTAG
        FollowingFeedInfo.TYPE_COMMENT -> ItemId.FEED_COMMENT
        FollowingFeedInfo.TYPE_SUGGESTED_USERS -> ItemId.FEED_SUGGESTED_USERS
        FollowingFeedInfo.TYPE_TITLE_LAST, FollowingFeedInfo.TYPE_TITLE_FOLLOWING,
        FollowingFeedInfo.TYPE_TITLE_SUGGEST -> ItemId.FEED_TITLE
        else -> ItemId.FEED_EMPTY
    }

    /** The adapter hands its rows back after changing one in place. */
    fun setFollowingFeeds(infos: List<FollowingFeedInfo>) {
        if (infos !== feedInfos) {
            feedInfos.clear()
            feedInfos.addAll(infos)
        }
    }

    /** Suggestions for the feed are asked again (a place was collected). */
    fun queryInstreamSuggest() {
        queryInstreamSuggest(false, 0)
    }

    /** Back to the top of the feed before it reloads. */
    fun hideRefreshContentStatic() {
        coordinatorLayout.scrollTo(0, 0)
        recyclerView.scrollToPosition(0)
    }

    /** The DM strip, from the conversations the message manager holds. */
    fun reloadDmPage() {
        val conversations = ServiceRegistry.getInstance(context).messageManager.listConversations()
        conversationAdapter.replaceItems(conversations.toMutableList())
        refreshDmDot()
    }

    fun refreshDmDot() {
        directMessageBtnDot.visibility = if (conversationAdapter.items.any { it.isNew }) View.VISIBLE else View.GONE
    }

    fun updateUserIcon() {
        UserUtils.loadHeadshot(requireContext(), UserConfig.getUser(), userIcon)
    }

    /** How far the DM strip has scrolled off, 0 (all shown) to 1 (gone). */
    fun computeDmProgress(): Float {
        val bottom = recyclerViewDm.bottom
        return if (bottom <= 0) 1f else (coordinatorLayout.scrollY.toFloat() / bottom).coerceIn(0f, 1f)
    }

    /** The sponsor panels of the rows on screen open. */
    fun showPreview() {
        scrollBehavior.checkSponsorInfoViews()
    }

    /** A row was swiped to another of its posts. */
    fun onFeedPageChanged() {
        showPreview()
    }

    fun notifyItemAction(position: Int, post: Post, count: Int) {
        Logger.debug(TAG, "notifyItemAction { position: $position, post: ${post.id}, count: $count }")
        mCurrentPost = post
    }

    fun openHashtag(tag: String) {
        HashtagPage.launch(this, tag, HashtagPage.Source.Feed, null)
    }

    fun openUserProfile(uid: String, post: Post) {
        ProfilePageNew.openByUid(this, uid, "NewsFeed", post.id, TAG)
    }

    fun openProfile(user: User, info: FollowingFeedInfo) {
        ProfilePageNew.openUser(this, user, "NewsFeed", isFeedFollow = info.isFollowing)
    }

    /** The DM strip: one avatar per conversation; a tap opens the conversations. */
    class DmAdapter(private val page: NewNewsFeedPage) :
        AppRecyclerView.ObjectListAdapter<Conversation, AppRecyclerView.ItemViewHolder>(page, ArrayList()) {

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder =
            AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.news_feed_dm_item))

        override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, pos: Int) {
            super.onBindViewHolder(holder, pos)
            val conversation = getItem(pos)
            UserUtils.loadHeadshot(page.requireContext(), conversation.user, holder.itemView.findViewById<CircleImageView>(R.id.dmUserIcon))
            holder.itemView.setOnClickListener(MessageClickListener(page))
        }
    }
}
