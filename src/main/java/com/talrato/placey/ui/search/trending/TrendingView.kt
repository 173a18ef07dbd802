/*
 * Shows a scrolling list of trending posts inside a container of a LayerFragment, with at most one
 * live view kept in the companion's `instance`. Trending items come either from the JSON cached in
 * AppConfig (refreshByCache) or from RecommendApi.getTrending (queryTrendingData). Both go through
 * showTrendingData and appendTrendingRows, which group them in threes into ExploreData rows for
 * TrendingAdapter. Scrolling calls showPreview, which picks one DiscoverViewHolder as
 * `playingHolder`; lifecycle and chat-layout callbacks pause and resume that shared holder. A
 * click maps the item to a flat index, opens the parent's post page over a Post list, and installs
 * loaders and page listeners that fetch more items and refresh post details.
 */
package com.talrato.placey.ui.search.trending

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.children
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talrato.app.function.Callback
import com.talrato.app.base.ClickLock
import com.talrato.app.log.Logger
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.ViewFragment
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.model.Trending
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.ui.home.explore.ExploreData
import com.talrato.placey.ui.home.explore.vh.DiscoverViewHolder
import com.talrato.placey.ui.home.explore.vh.DiscoverViewItem
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.ui.search.MapSearchPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.util.ViewAnimations
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.placey.widget.AppToast
import com.talrato.sdk.ApiError
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.RecommendApi
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.parceler.Parcels

/**
 * Implements the chat layout listener so that onDragStart and onInteractionEnd, registered in
 * onViewReady and removed in dispatchDestroy, can pause and resume the running preview.
 */
class TrendingView(fragment: LayerFragment) : ViewFragment(fragment.requireContext()), ChitChatLayoutManager.ChatLayoutListener {

    /**
     * Holds state shared by every TrendingView: the current instance and a preview flag that
     * refreshByCache reads and clears.
     */
    companion object {
        private val LOG_TAG = TrendingView::class.java.simpleName

        /**
         * A singleton instance of the view.
         */
        @JvmStatic
        var instance: TrendingView? = null

        /**
         * Starts true and is set false by the first refreshByCache call that runs with bResume
         * true. After that, a cached refresh that already has items queries with reload false.
         */
        private var previewEnabled = true

        /**
         * Returns true only when an instance exists and is shown; only then is the "_preview"
         * video caching cancelled. In both cases the view is detached from its parent and
         * `instance` is cleared, so the next show builds a new view.
         */
        fun dismiss(): Boolean {
            val view = instance
            if (view != null && view.isShown) {
                (view.parent as ViewGroup?)?.removeView(view)
                VideoCacheUtils.cancelCachePost(view.context, "_preview")
                TrendingView.instance = null
                return true
            }
            (view?.parent as ViewGroup?)?.removeView(view)
            TrendingView.instance = null
            return false
        }

        fun isPreviewEnabled() = previewEnabled
        fun setPreviewEnabled(previewEnabled: Boolean) {
            TrendingView.previewEnabled = previewEnabled
        }

        /**
         * The first call creates the view, gives it the trending_view id and the container, and
         * adds it as the container's last child. Later calls skip the addView and only make the
         * container visible again and update the debug label. The instance is stored only after
         * addViewToParent returns.
         */
        fun show(fragment: LayerFragment, containerId: Int) {
            Logger.debug(LOG_TAG, "TrendingView showSelf containerId: $containerId fragment: $fragment instance: $instance")

            if (instance == null) {
                val view = TrendingView(fragment)
                view.id = R.id.trending_view
                view.containerId = containerId

                view.addViewToParent(view, true)

                TrendingView.instance = view
            } else {
                instance?.addViewToParent(instance!!, false)
            }
        }
    }

    /**
     * Must be set before addViewToParent, which looks this id up on the parent fragment's root
     * view and asserts that the view exists.
     */
    private var containerId: Int = 0
    /**
     * Created in initViews, reached from onViewReady. Any method that touches the adapter before
     * then throws UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: TrendingAdapter
    /**
     * The holder whose preview showPreview last started. pausePreview, dispatchPause and
     * onDragStart call applyFocusedPosition(0) on it; dispatchResume and onInteractionEnd call
     * releaseFocusedItem.
     */
    private var playingHolder: DiscoverViewHolder? = null
    private var playingIndex = 0

    /**
     * Last scroll direction seen by scrollListener. It is true after a positive dy and flips only
     * when the sign of dy changes.
     */
    private var scrollUp: Boolean = false

    /**
     * Handed to TrendingAdapter by reference at creation.
     */
    private val trendingIds = mutableListOf<Int>()
    /**
     * Set back to true by every refresh and pushed into setLoadEnabled.
     */
    private var hasMore = true
    /**
     * The cached JSON that was last applied. refreshByCache does nothing while this is non-empty
     * and equal to the stored cache.
     */
    private var cachedTrendingJson = ""
    /**
     * Filled on click with the activity's suggested users, just before the activity's list is
     * emptied.
     */
    private var userPosts: List<UserPosts>? = null

    /**
     * cache of the views found by [findCachedView]
     */
    private var viewCache: HashMap<Int, View?>? = null

    init {
        // initViews asserts parentFragment non-null, so it is set here at construction.
        this.parentFragment = fragment
    }

    /**
     * Walks the list in blocks of six. Each full block gives a kind-2 row of the first three items
     * plus a second row of the next three. That second row is kind 3 when the rows built so far in
     * this call number a multiple of four, and kind 4 otherwise, so blocks alternate 3, 4, 3
     * starting fresh on each call. Example with 14 items: rows (0-2 kind 2), (3-5 kind 3), (6-8
     * kind 2), (9-11 kind 4), then (12, 13, null). Rows are appended, never replacing, so callers
     * clear the adapter first.
     */
    private fun appendTrendingRows(trendingList: List<Trending>) {
        Logger.debug(LOG_TAG, "addToTrendingDataList size:${trendingList.size}")
        // An empty list leaves the adapter untouched.
        if (trendingList.isEmpty()) return

        var remaining = trendingList.size
        val trendingRows = mutableListOf<ExploreData>()
        for (i in 0..trendingList.size - 1 step 6) {
            if (remaining >= 6) {
                if (trendingRows.size % 4 == 0) {
                    trendingRows.add(ExploreData(
                            2,
                            trendingList[i],
                            trendingList[i + 1],
                            trendingList[i + 2]))

                    trendingRows.add(ExploreData(
                            3,
                            trendingList[i + 3],
                            trendingList[i + 4],
                            trendingList[i + 5]))

                    Logger.debug(LOG_TAG, "addToTrendingDataList trendingList[i + 3]:${trendingList[i + 3]}")
                    // For a kind-3 row, the item at i+3 is queued for "_preview" caching, using
                    // `ads` for type-3 items and the user post otherwise. Nothing is cached when
                    // the view has no context.
                    context?.let { ctx ->
                        VideoCacheUtils.cachePost(ctx, trendingList[i + 3].run { if (type == 3) ads else userPost.post }, "_preview")
                    }
                } else {
                    trendingRows.add(ExploreData(
                            2,
                            trendingList[i],
                            trendingList[i + 1],
                            trendingList[i + 2]))

                    trendingRows.add(ExploreData(
                            4,
                            trendingList[i + 3],
                            trendingList[i + 4],
                            trendingList[i + 5]))

                    Logger.debug(LOG_TAG, "addToTrendingDataList trendingList[i + 5]:${trendingList[i + 5]}")
                    // For a kind-4 row, the item at i+5 is the one cached instead.
                    context?.let { ctx ->
                        VideoCacheUtils.cachePost(ctx, trendingList[i + 5].run { if (type == 3) ads else userPost.post }, "_preview")
                    }
                }

                remaining -= 6
            } else {
                // A block with fewer than six items left gives one kind-2 row, with null in each
                // slot past the end of the list.
                trendingRows.add(ExploreData(
                        2,
                        trendingList[i],
                        if (i + 1 < trendingList.size) trendingList[i + 1] else null,
                        if (i + 2 < trendingList.size) trendingList[i + 2] else null))

                remaining -= 3
            }
        }

        mAdapter.addRows(trendingRows)
    }

    /**
     * Converts a clicked item into a flat index by counting three slots per adapter row from
     * position 0. A row with no bound view holder, for example one scrolled off screen, adds 3 in
     * one step. Example: rows 0 and 1 unbound, click on the mid item of row 2 gives 3 + 3 + 1 = 7.
     * The result indexes both the adapter's Trending list and postList in onDiscoverItemClick.
     */
    private fun indexOfItem(viewItem: DiscoverViewItem): Int {
        val recyclerView = findCachedView(R.id.recyclerView) as AppRecyclerView

        var videoCount = 0
        val lastVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).itemCount
        if (lastVisibleItemPosition < 0) return -1
        var i = 0
        // Runs i from 0 up to and including itemCount. With no items, position 0 has no holder,
        // the loop ends, and -1 is returned.
        while (true) {
            val item = (findCachedView(R.id.recyclerView) as AppRecyclerView).findViewHolderForAdapterPosition(i) as DiscoverViewHolder?

            if (item != null) {
                if (item.leadItem == viewItem) return videoCount
                videoCount++
                if (item.midItem == viewItem) return videoCount
                videoCount++
                if (item.tailItem == viewItem) return videoCount
                videoCount++
            } else {
                videoCount += 3
            }
            if (i == lastVisibleItemPosition) break
            i++
        }

        return -1
    }

    /**
     * Treats the first child of the refresh layout that is not a RecyclerView as the loading
     * indicator. It is hidden at once here; showLoadingView restores it after a delay.
     */
    private fun hideLoadingView() {
        val refreshLayout = findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout
        // if it is the loading view, hide it
        for (child in refreshLayout.children) {
            if (child !is RecyclerView) {
                child.visibility = View.INVISIBLE
                child.alpha = 0f
                break
            }
        }
    }

    /**
     * Each click runs through ClickLock.tryLock with a 1000 ms value. It logs an ad, large-item or
     * normal-item analytics event, chosen by trending type 3 and then isLarge, before opening the
     * post page.
     */
    private fun initAdapterClicks() {
        Logger.debug(LOG_TAG, "initTrending")
        mAdapter.setOnItemClickListener(View.OnClickListener {
            ClickLock.tryLock(null, 1000L, Callback {
                val viewItem = (it as DiscoverViewItem)
                if (viewItem.trending.type == 3) {
                    Analytics.logEvent("TrendingAd_Click")
                } else if (viewItem.isLarge()) {
                    Analytics.logEvent("Trending_BigVideoClick")
                    Analytics.logEvent("Trending_AllVideosClick")
                } else {
                    Analytics.logEvent("Trending_VideoClick")
                    Analytics.logEvent("Trending_AllVideosClick")
                }
                onDiscoverItemClick(viewItem)
            })
        })
    }

    /**
     * Needs the inflated layout, so it runs from onViewReady. It builds the adapter, wires the
     * list and the refresh layout, then fills the list from the cache without a network query.
     */
    private fun initViews() {
        Logger.debug(LOG_TAG, "initView")
        mAdapter = TrendingAdapter(context, parentFragment!!, trendingIds).apply { setHasStableIds(true) }

        (findCachedView(R.id.recyclerView) as AppRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = object : DefaultItemAnimator() {
                override fun animateMove(holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
                    // A loading-wave row that would be moved is hidden and collapsed to zero size
                    // instead. Returning false tells DefaultItemAnimator that no move animation is
                    // pending for it.
                    if (holder is AppRecyclerView.LoadingWaveAdapter.WaveViewHolder) {
                        with(holder.itemView) {
                            visibility = View.GONE
                            layoutParams.width = 0
                            layoutParams.height = 0
                        }
                        return false
                    }
                    return super.animateMove(holder, fromX, fromY, toX, toY)
                }
            }
            isNestedScrollingEnabled = false
            adapter = mAdapter

            addOnScrollListener(scrollListener)
        }

        (findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout).apply {
            val refreshLayout = this
            hideLoadingView()
            // The spinner flag is cleared first because refreshTrending returns early while
            // isRefreshing is true. That method then sets the flag again itself.
            setOnRefreshListener {
                refreshLayout.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                hideLoadingView()
                refreshTrending()
            }

            // Paging is driven by the refresh layout's load callback; loadMore queries without
            // reload and appends.
            setOnLoadListener(object : AppSwipeRefreshLayout.OnLoadListener {
                override fun onLoad() {
                    this@TrendingView.loadMore()
                }
            })

            setVisibleThreadshold(3)
            setLoadEnabled(hasMore)
        }

        initAdapterClicks()
        // Passing false shows any cached items without starting a query.
        refreshByCache(false)
    }

    /**
     * The loading state set here is cleared in queryTrendingData's success callback, or after its
     * retry also fails.
     */
    private fun loadMore() {
        Logger.debug(LOG_TAG, "loadTrendingMore")
        val refreshLayout = findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout
        refreshLayout.setLoading(true)
        queryTrendingData(false)
    }

    /**
     * Opens the post page at the clicked item. In debug mode, the first click on a post only shows
     * its debug info; a second click on the same post opens it. Posts up to the clicked index get
     * placement "13". The item list is turned into Posts, details are fetched for the clicked
     * post, and the page is given a loader and selection handlers that keep fetching trending
     * items and details.
     */
    private fun onDiscoverItemClick(viewItem: DiscoverViewItem) {
        val trending = viewItem.trending ?: return
        Logger.debug(LOG_TAG, "onDiscoverItemClick trending: $trending")

        if (AppConfig.getInstance(context).isDebugInfoEnabled()) {
            val post: Post = if (trending.type == 3) trending.ads else trending.userPost.post
            val curPost = MainActivity.debugPost

            if (curPost != post) {
                // The debug label is the ad's geo name for type 3, the user uid for type 1, and
                // empty for any other type.
                val postName = when (trending.type) {
                    3 -> {
                        val ads = trending.ads
                        val campaign = ads.campaign
                        ads.geo.name
                    }
                    1 -> trending.userPost.user.uid
                    else -> ""
                }

                // with accepts a null receiver, so this block, and the return inside it, run even
                // when the debug views are null. The clicked post is then recorded as the debug
                // post and the page is not opened.
                with(MainActivity.debugInfoLayout?.apply { visibility = View.VISIBLE }) {
                    with(MainActivity.debugInfoText?.apply { text = "post:$postName\npool:${post.pool}\ninterest_scores:${post.interest_scores}"; visibility = View.VISIBLE }) {
                        MainActivity.debugPost = post
                        return
                    }
                }
            }
        }

        val trendings = (mAdapter.getItems() as MutableList<Trending>)

        val activity = activity
        if (activity is MainActivity) {
            // Keeps the activity's suggested users in userPosts, then empties the activity's list.
            userPosts = activity.suggestUsers
            activity.updateSuggestUsers(emptyList())
        }

        val currentItemIndex = indexOfItem(viewItem)
        if (currentItemIndex >= 0) {
            // Marks every item from index 0 through the clicked one, not only the clicked item.
            for (i in 0..currentItemIndex) {
                (if (trendings[i].type != 3) trendings[i].userPost.post else trendings[i].ads).apply {
                    placement = "13"
                }
            }
        }

        // Turns Trending items into Posts in list order. Type-3 items add their `ads` post as-is;
        // the others get the item's user as owner. A post with zero views is flagged invalid so
        // that getPostDetail later fetches it again. These are the same Post objects the Trending
        // items hold, so the changes show up in the adapter's data too.
        fun toPostList(trendingList: List<Trending>): ArrayList<Post> {
            val posts = arrayListOf<Post>()
            for (trending in trendingList) {
                if (trending.type != 3) {
                    trending.userPost.let {
                        val post = it.post
                        post.owner = it.user
                        post.count.run { if (views == 0) invalid = true }

                        posts.add(post)
                    }
                } else {
                    posts.add(trending.ads)
                }
            }
            return posts
        }

        val postList = toPostList(trendings)
        // Set to true when a page load returns no items. In that case the page's callback is not
        // invoked.
        var bNoMoreTrendingItem = false

        // Makes the post page page through trending. Each load broadcasts ev_SetPostLooping with
        // isLooping true, ignores the pagination, and requests non-reload trending data. A
        // non-empty result is passed to the page and also appended to this list, on the main
        // thread.
        fun setQueryStrategy() {
            parentFragment?.getPostPage()?.run {
                setFeedLoader(object : PostPage.PostsLoader<String> {
                    override fun loadPosts(pagination: Pagination<String>, callback: (List<Post>) -> Unit) {
                        val fragment: LayerFragment = this@run
                        LocalBroadcast.send(fragment.context, Intent("ev_SetPostLooping").putExtra("isLooping", true))
                        RecommendApi.getTrending(requireContext(), false).then(object : ResponseCallback<List<Trending>>() {
                            override fun onCompleted(source: List<Trending>) {
                                if (source.isEmpty()) {
                                    bNoMoreTrendingItem = true
                                } else {
                                    this@run.runOnMainThread {
                                        callback(toPostList(source))
                                        showTrendingData(source, false, false)
                                    }
                                }
                            }

                            override fun onError(e: ResponseException) {
                                super.onError(e)
                                e.printStackTrace()
                                Logger.debug(LOG_TAG, "queryTrendingData onError $e")
                            }
                        })
                    }
                })
            }
        }

        // Fetches a post only when its count was flagged invalid. The fetched copy takes the local
        // post's campaign, ad and pool fields plus placement "13". The local post takes the
        // fetched owner, duration, text, geo, counts and repost. ev.FeedUpdated with action
        // "refresh" then carries the wrapped copy.
        fun getPostDetail(post: Post) {
            if (post.count.invalid) {
                PostApi.getPost(post.id, post.cmpId).then(object : ResponseCallback<Post>() {
                    override fun onCompleted(result: Post?) {
                        if (result != null) {
                            result.cmpId = post.cmpId
                            result.adId = post.adId
                            result.placement = "13"
                            result.cmpStatus = post.cmpStatus
                            result.cmpOwner = post.cmpOwner
                            result.msg = post.msg
                            result.actionType = post.actionType
                            result.bizUrl = post.bizUrl
                            result.pool = post.pool

                            post.owner = result.owner
                            post.duration = result.duration
                            post.description = result.description
                            post.geo = result.geo
                            post.count = result.count
                            post.repost = result.repost

                            LocalBroadcast.send(parentFragment!!.context,
                                    Intent("ev.FeedUpdated")
                                            .putExtra("action", "refresh")
                                            .putExtra("data", Parcels.wrap(result)))
                        }
                    }

                    override fun onError(e: ResponseException) {
                        // Only ApiError codes 33 and 34 are acted on: each shows its own toast,
                        // and only while the parent page's user-visible hint is set. Other errors
                        // are dropped.
                        if (e.getEvent<Any?>() is ApiError) {
                            val error = e.getEvent<ApiError>()
                            val fragment = parentFragment as MapSearchPage
                            when (error.code) {
                                33 -> {
                                    if (fragment.userVisibleHint) {
                                        val builder = AppToast.make(fragment.requireContext(), R.string.no_videos_for_location)
                                        builder.show()
                                    }
                                }
                                34 -> {
                                    if (fragment.userVisibleHint) {
                                        val builder = AppToast.make(fragment.requireContext(), R.string.feed_not_found)
                                        builder.show()
                                    }
                                }
                            }
                        }
                    }

                })
            }
        }

        // Selection, scroll-back and page-end events all call getPostDetail for the page's post at
        // that position, so newly reached posts with zero views get refreshed.
        fun setPageSelectedCallback() {
            val post = postList[currentItemIndex]
            parentFragment?.getPostPage()?.run {
                val pageSelectedCallback = { position: Int ->
                    if (position >= 0 && position < posts.size) {
                        val post = posts[position]
                        Logger.debug(LOG_TAG, "test setPageSelectedCallback loadNextCallback $position ${(post.owner as User).id}")
                        getPostDetail(post)
                    }
                }
                // One handler serves selection, entry, load and refresh. Positions outside items
                // are ignored.
                // (PostPage's listeners: the page shown after a refresh or a move forward, the
                // page scrolled back to, and the next page.)
                setOnPageIndexListener(pageSelectedCallback)
                setOnPageScrollListener(pageSelectedCallback)
                setOnPageEndListener(pageSelectedCallback)
            }
        }

        // An index of -1 from indexOfItem, or one past postList, ends the click here with nothing
        // opened.
        if (currentItemIndex >= postList.size || currentItemIndex < 0) return
        val post = postList[currentItemIndex]
        getPostDetail(post)

        val activityOpts = Bundle()
        // The same empty Bundle goes to onPostClicked and later to startPostPage.
        parentFragment!!.onPostClicked(postList[currentItemIndex], postList, currentItemIndex, "newsfeed_trending", activityOpts, false, false, false)

        // Run after onPostClicked. Both helpers look up getPostPage and do nothing when it returns
        // null.
        setQueryStrategy()
        setPageSelectedCallback()

        // Fires the neighbor callbacks only when the neighbor exists. Example: index 0 fires just
        // the changed callback, with 1.
        if (currentItemIndex + 1 < postList.size) {
            parentFragment?.getPostPage()?.onPageChangedCallback()?.invoke(currentItemIndex + 1)
        }
        if (currentItemIndex - 1 >= 0) {
            parentFragment?.getPostPage()?.onPageReadyCallback()?.invoke(currentItemIndex - 1)
        }

        parentFragment!!.startPostPage(activityOpts)
        // Clearing the parent's user-visible hint also turns off the error toasts in
        // getPostDetail.
        parentFragment!!.setUserVisibleHint(false)
        Analytics.logEvent("Post_TrendingMain_PerTime")

        // Stops the "_preview" caching started in appendTrendingRows now that the full page is
        // open.
        VideoCacheUtils.cancelCachePost(context, "_preview")
    }

    fun pausePreview() {
        playingHolder?.applyFocusedPosition(0)
    }

    /**
     * The response is handled on this view's message queue. If the adapter still needs data,
     * another non-reload query is chained first. The loading footer is then stopped, and the
     * adapter is cleared when the map page's background layout is GONE. Rows are appended with
     * bResume false, so no preview starts automatically.
     */
    fun queryTrendingData(reload: Boolean, isRetry: Boolean = false) {
        Logger.debug(LOG_TAG, "queryTrendingData")
        RecommendApi.getTrending(context, reload).then(object : ResponseCallback<List<Trending>>() {
            override fun onCompleted(source: List<Trending>) {
                this@TrendingView.post {
                    if (mAdapter.needsMoreData()) {
                        queryTrendingData(false)
                    }

                    val swipeRefreshLayout = findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout?
                    swipeRefreshLayout?.setLoading(false)

                    val mapSearchPage = MapSearchPage.currentPage
                    if (mapSearchPage != null) {
                        val backgroundLayout = mapSearchPage.findViewCached(R.id.backgroundLayout) as RelativeLayout?
                        if (backgroundLayout != null && backgroundLayout.visibility == View.GONE) {
                            mAdapter.clear()
                        }
                    }
                    showTrendingData(source, reload, false)
                }
            }

            // A failed request is repeated once with the same reload flag. A second failure only
            // stops the spinner and loading footer and leaves the list as it was.
            override fun onError(e: ResponseException) {
                Logger.debug(LOG_TAG, "queryTrendingData onError $e")

                // try once more
                if (!isRetry) queryTrendingData(reload, true)
                else this@TrendingView.post {
                    val swipeRefreshLayout = findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout?
                    swipeRefreshLayout?.isRefreshing = false
                    swipeRefreshLayout?.setLoading(false)
                }
            }
        })
    }

    /**
     * Refresh Trending data
     *
     * @param bResume passed on as the reload flag of [queryTrendingData]
     */
    private fun refreshTrending(bResume: Boolean = true) {
        // Gets to the query only when no refresh is running. The spinner it starts is stopped by
        // showTrendingData, or by queryTrendingData's second failure.
        Logger.debug(LOG_TAG, "refreshTrending")
        // already refreshing...wait until it is finished
        val refreshLayout = findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout
        if (refreshLayout.isRefreshing) return

        (findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout).reset()
        (findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout).isRefreshing = true
        hasMore = true
        (findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout).setLoadEnabled(hasMore)

        // Deferred to the view's queue: the playing preview is stopped and its holder dropped
        // before the adapter is cleared and the query starts.
        post {
            if (playingHolder != null) {
                playingIndex = -1
                playingHolder!!.applyFocusedPosition(0)
                playingHolder = null
            }
            mAdapter.clear()

            queryTrendingData(bResume)
        }
    }

    /**
     * Show root view for Trending View
     *
     * @param view the view to add
     * @param bAddToParent whether the view has to be added to the container with
     * `ViewGroup.addView(View v)`.
     *
     */
    private fun addViewToParent(view: TrendingView, bAddToParent: Boolean) {
        // Making the container visible is also what re-shows an existing instance, since show
        // passes false for bAddToParent there.
        Logger.info(LOG_TAG, "TrendingView show view:$view bAddToParent:$bAddToParent")

        val contentView = parentFragment!!.findViewOnRoot<View>(containerId)!!
        val contentViewGroup = contentView as ViewGroup
        contentViewGroup.visibility = View.VISIBLE
        if (bAddToParent) contentViewGroup.addView(view) // always at last layer

        val config = AppConfig.getInstance(context)

        val debugLabel = MainActivity.debugLabel
        if (debugLabel != null) {
            // The debug label and both debug icons follow the debug-info setting each time the
            // view is shown.
            debugLabel.visibility = if (!config.isDebugInfoEnabled()) View.GONE else View.VISIBLE
            MainActivity.debugIconLeft?.visibility = debugLabel.visibility
            MainActivity.debugIconRight?.visibility = debugLabel.visibility
        }
    }

    /**
     * Restores the loading indicator after 350 ms, and only if it is still attached to a window by
     * then.
     */
    private fun showLoadingView() {
        val refreshLayout = findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout
        // if it is the loading view, show it
        for (child in refreshLayout.children) {
            if (child !is RecyclerView) {
                child.postDelayed({
                    if (child.isAttachedToWindow) {
                        child.visibility = View.VISIBLE
                        child.alpha = 1f
                    }
                }, 350L)
                break
            }
        }
    }

    /**
     * Does nothing while the stored cache equals the last applied non-empty JSON; no query runs in
     * that case either. Otherwise it parses the JSON (empty means no list) and clears the list on
     * the view's queue. It shows the cached items as a reload and, when bResume is set, queries
     * the server. Example: the first resume with cached items and preview enabled queries with
     * reload true, then turns preview off. A later changed cache with items queries with reload
     * false.
     */
    fun refreshByCache(bResume: Boolean) {
        val trendConfig = AppConfig.getInstance(context)
        Logger.debug(LOG_TAG, "refreshByCache cachedTrending:${trendConfig.getCachedTrending()}")
        val cachedTrending = trendConfig.getCachedTrending()
        if (cachedTrendingJson.isEmpty() || cachedTrendingJson != cachedTrending) {
            (findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout).isRefreshing = true
            (findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout).reset()
            hasMore = true
            (findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout).setLoadEnabled(hasMore)

            val trendList = if (cachedTrending.isEmpty()) null else Gson().fromJson<List<Trending>>(cachedTrending, object : TypeToken<List<Trending>>() {}.type)

            cachedTrendingJson = cachedTrending

            this@TrendingView.post {
                if (playingHolder != null) {
                    playingIndex = -1
                    playingHolder!!.applyFocusedPosition(0)
                    playingHolder = null
                }
                mAdapter.clear()

                if (trendList?.isNotEmpty() == true) {
                    (findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout?)?.setLoading(false)
                    showTrendingData(trendList, true, false)
                }

                if (bResume) {
                    queryTrendingData(!(trendList?.isNotEmpty() == true && !isPreviewEnabled()))
                    if (isPreviewEnabled()) setPreviewEnabled(false)
                }
            }
        }
        Logger.debug(LOG_TAG, "refreshByCache end")
    }

    /**
     *
     * @param offset added to the first visible position to pick the item to play
     */
    fun showPreview(offset: Int = 0) {
        Logger.debug(LOG_TAG, "showPreview offset: $offset")

        val recyclerView = findCachedView(R.id.recyclerView) as AppRecyclerView

        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val lastVisiblePosition = layoutManager.itemCount
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()

        // Uses itemCount, not the last visible position, as the upper bound. Example: an empty
        // list gives min(-1, -1) = -1, no holder is found, and the search stops.
        val playPosition = Math.min(firstVisiblePosition + offset, lastVisiblePosition - 1)

        val item = (findCachedView(R.id.recyclerView) as AppRecyclerView).findViewHolderForAdapterPosition(playPosition)

        // Nothing happens when the target is already the playing holder and that holder is
        // checked.
        if (playingHolder != item || !(playingHolder?.isItemChecked() ?: false)) {
            val onScreen : Boolean
            if (item is DiscoverViewHolder.LeadSelectHolder || item is DiscoverViewHolder.TrailingSelectHolder) {
                val rect = Rect()
                item!!.itemView.getLocalVisibleRect(rect)
                val threshold = item.itemView.height * 0.7f

                // Check item position and dimensions
                onScreen = !(rect.top != 0 && !(rect.height() >= threshold))
                Logger.debug(LOG_TAG, "showPreview rect top: ${rect.top} bottom: ${rect.bottom} height: ${rect.height()} threshold: $threshold")
                val isDiscoverViewHolder = item is DiscoverViewHolder
                val holder = item as DiscoverViewHolder
                Logger.debug(LOG_TAG, "showPreview isOnScreen: $onScreen isDiscoverViewHolder: $isDiscoverViewHolder isPlaying: ${holder.isItemChecked()}")

                // If not on screen, try the next one unless this is the last position.
                if (!onScreen) {
                    // Recursion moves one position down per call and ends at the last adapter
                    // position, so it is bounded by the item count.
                    if (playPosition != lastVisiblePosition - 1) {
                        showPreview(offset + 1)
                        return
                    }
                } else if (holder.isItemChecked()) {
                    Logger.debug(LOG_TAG, "video isPlaying")
                } else {
                    Logger.debug(LOG_TAG, "showPreview play index: $playPosition ${playingHolder?.isItemChecked()}")
                    // Stops the old preview before the new holder becomes playingHolder and gets
                    // releaseFocusedItem.
                    playingHolder?.applyFocusedPosition(0)
                    playingHolder = holder
                    holder.releaseFocusedItem()
                }
            } else if (playPosition != lastVisiblePosition - 1) {
                // Can't find valid ViewHolder. Find later ones.
                showPreview(offset + 1)
                return
            }
        }
    }


    /**
     * On Trending data came into App successfully
     *
     * @param trendingList Trending list from query
     * @param bReload Whether is reload (or load more) at the moment
     * @param bResume Whether the preview is started afterwards
     */
    fun showTrendingData(trendingList: List<Trending>, bReload: Boolean, bResume: Boolean = true) {
        Logger.debug(LOG_TAG, "showTrendingData isReload: $bReload")

        (findCachedView(R.id.swipeRefreshLayout) as TrendAppSwipeRefreshLayout?)?.isRefreshing = false
        showLoadingView()

        if (bReload) {
            (findCachedView(R.id.recyclerView) as AppRecyclerView?)?.scrollToPosition(0)
        }

        appendTrendingRows(trendingList.toMutableList())

        if (bResume) {
            post {
                showPreview()
            }
        }
    }

    override fun dispatchDestroy() {
        Logger.debug(LOG_TAG, "TrendingView onDestroy")
        // Removes the chat callback added in onViewReady and broadcasts ev.RefreshMap before the
        // base teardown.
        LocalBroadcast.send(context, Intent("ev.RefreshMap"))
        ChitChatLayoutManager.removeCallback(this)

        super.dispatchDestroy()
    }

    /**
     * Passes the action and post straight to the adapter.
     */
    fun updatePostAction(action: String, post: Post?) {
        mAdapter.updatePost(action, post)
    }

    override fun dispatchPause() {
        Logger.debug(LOG_TAG, "onPause")
        super.dispatchPause()
        playingHolder?.applyFocusedPosition(0)

        // In debug mode, clearing debugPost means the first click after a pause shows debug info
        // again instead of opening the post.
        if (AppConfig.getInstance(context).isDebugInfoEnabled()) {
            MainActivity.debugPost = null
            MainActivity.debugInfoText?.apply { text = ""; visibility = View.GONE }
            MainActivity.debugLabel?.visibility = View.GONE
            MainActivity.debugIconLeft?.visibility = View.GONE
            MainActivity.debugIconRight?.visibility = View.GONE

        }
    }

    override fun dispatchResume() {
        Logger.debug(LOG_TAG, "onResume")
        super.dispatchResume()

        // Resumes only the holder that was playing when paused; no new one is chosen here.
        playingHolder?.releaseFocusedItem()

        if (AppConfig.getInstance(context).isDebugInfoEnabled()) {
            MainActivity.debugInfoLayout?.visibility = View.VISIBLE
            MainActivity.debugInfoText?.visibility = View.VISIBLE
            MainActivity.debugLabel?.visibility = View.VISIBLE
            MainActivity.debugIconLeft?.visibility = View.VISIBLE
            MainActivity.debugIconRight?.visibility = View.VISIBLE
        }
    }

    override val layoutResource get() = R.layout.trending_view

    /**
     * The layout is ready here, so initViews can find its views. The chat callback added here is
     * removed in dispatchDestroy.
     */
    override fun onViewReady(view: View) {
        Logger.debug(LOG_TAG, "onViewCreated")
        super.onViewReady(view)
        initViews()

        ChitChatLayoutManager.addCallback(this)
    }

    fun onClosePresenter(presenter: PostCubePresenter<*, *>?, s: String?, data: Bundle) {
        // 0 lead, 1 mid, 2 tail
        fun getItemView(viewHolder: DiscoverViewHolder, i: Int): View? {
            return when (i) {
                0 -> viewHolder.leadItem
                1 -> viewHolder.midItem
                2 -> viewHolder.tailItem
                else -> null
            }
        }

        // The "position" extra is a flat slot index, as produced by indexOfItem: dividing by three
        // gives the row and the remainder gives the slot. Example: 7 gives row 2, mid slot. A
        // missing extra reads as 0.
        val pagePosition = data.getInt("position")
        val position = pagePosition / 3
        val childPosition = pagePosition % 3
        Logger.debug(LOG_TAG, "onClosePresenter pagePosition:$pagePosition position:$position")
        if (position >= 0) {
            val rect = Rect()
            (findCachedView(R.id.recyclerView) as AppRecyclerView?)?.scrollToPosition(position)
            // Waits 100 ms after the scroll so the row can be laid out and bound. The close
            // animation then starts from the slot's on-screen rectangle, or from the center when
            // no holder is found.
            postDelayed({
                val holder = (findCachedView(R.id.recyclerView) as AppRecyclerView?)?.findViewHolderForAdapterPosition(position) as? DiscoverViewHolder
                if (holder != null) {
                    val frame = getItemView(holder, childPosition)
                    frame?.getGlobalVisibleRect(rect)
                    parentFragment?.let {
                        if (it.getPostPage() != null) {
                            ViewAnimations.closeVideoPageFromRect(it, it.getPostPage()!!, rect, null)
                        }
                    }
                } else {
                    parentFragment?.let {
                        if (it.getPostPage() != null) {
                            ViewAnimations.closeVideoPageFromCenter(it, it.getPostPage()!!, null)
                        }
                    }
                    Logger.debug(LOG_TAG, "onClosePresenter: cannot find matched ViewHolder.")
                }
            }, 100L)
        } else {
            Logger.debug(LOG_TAG, "onClosePresenter: cannot find matched item.")
            // A negative row skips the scroll and closes from the center.
            parentFragment?.let {
                if (it.getPostPage() != null) {
                    ViewAnimations.closeVideoPageFromCenter(it, it.getPostPage()!!, null)
                }
            }
        }
    }

    /**
     * A wrapper of [View.findViewById]
     */
    fun findCachedView(i: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()

        var v = viewCache!![i]
        if (v == null) {
            v = findViewById(i)
            viewCache!![i] = v
        }
        return v
    }

    /**
     * Called while the chat layout is dragged; playingHolder keeps its value so onInteractionEnd
     * can resume it.
     */
    override fun onDragStart(view: View?) {
        playingHolder?.applyFocusedPosition(0)
    }

    override fun onInteractionEnd(view: View?) {
        playingHolder?.releaseFocusedItem()
    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // Each scroll re-runs showPreview. The bottom navigation background is animated only when
        // the scroll direction flips. Example: with scrollUp false, dy = 12 sets scrollUp to true
        // and calls animateBackground(false); a further dy = 5 does nothing.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            showPreview()

            if (scrollUp && dy < 0 || (!scrollUp && dy > 0)) {
                scrollUp = dy > 0
                val activity = activity
                if (activity is MainActivity) {
                    activity.bottomNavigationView?.animateBackground(!scrollUp)
                }
            }
        }

        // Only logs the idle and dragging states; no playback or paging depends on them.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> Logger.debug(LOG_TAG, "onScrollStateChanged SCROLL_STATE_IDLE")
                RecyclerView.SCROLL_STATE_DRAGGING -> Logger.debug(LOG_TAG, "onScrollStateChanged SCROLL_STATE_DRAGGING")
            }
        }
    }
}
