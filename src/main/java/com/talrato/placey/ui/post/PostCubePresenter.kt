/*
 * Hosts a pager of post feed pages over one mixed swipe list that holds content items, at most one
 * pending suggested-users entry and sponsored AdsPost entries spliced in at their given positions.
 * Callers hand in items, ads and a query strategy through setQueryStrategy, optionally with
 * preloaded feeds and paginations per position, and may append more with addItems. loadUserPosts
 * fetches suggestions and their position and splices them in once both answers arrive. When the
 * view is created, the pager gets swipe callbacks, a page-change listener and, through a posted
 * task, a PageAdapter whose pages each call back into the query strategy with their own entry. The
 * page-change listener resolves titles and sends nearby entries to video caching, while the swipe
 * callbacks pause, resume and gate playback of the current page.
 */
package com.talrato.placey.ui.post

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.app.function.Callback
import com.talrato.app.base.EntranceLock
import com.talrato.app.base.DataCache
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.app.util.RequestCode
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.PlacePost
import com.talrato.placey.model.Trending
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.widget.PostViewPager
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.Dumps
import com.talrato.placey.util.UserUtils
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.util.ViewAnimations
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.ProfileApi
import com.google.common.collect.Lists
import org.parceler.Parcels
import kotlin.math.max
import kotlin.math.min

/**
 * Generic over the content item type and the pagination page type. The swipe list is typed Any?
 * because it mixes ItemType entries with inserted Trending, PlacePost, Post and AdsPost entries,
 * so readers such as getPost dispatch on the runtime type.
 */
open class PostCubePresenter<ItemType, PageType> : LayerFragment(R.layout.post_cube_page, false) {

    /**
     * REQUEST_CODE and preloadLimit are each computed once, when the companion is first
     * initialised, and are not read again from RequestCode or AppConfig afterwards.
     */
    companion object {
        val TAG: String = PostCubePresenter::class.java.simpleName
        @JvmField
        val REQUEST_CODE: Int = RequestCode.generate()
        @JvmField
        val preloadLimit = AppConfig.getPreloadLimit()
    }

    /**
     * Gates the neighbour caching in PageChangeListener; toggled through setPreloadEnabled and
     * read through isPreloadEnabled.
     */
    private var ready = true
    private var closeWhenDone = false
    /**
     * Once true, loadUserPosts no longer splices in suggestions when its two requests complete.
     */
    private var isFinished = false
    private var loadingMore = false
    /**
     * Content items only, in the order received; unlike swipeList it never holds the inserted
     * suggestion or ad entries, so positions in the two lists differ once anything has been
     * inserted.
     */
    internal val items = mutableListOf<ItemType>()
    /**
     * Every ad that has been spliced into swipeList; cleared when setQueryStrategy runs and
     * appended to by addItems.
     */
    private val adsPosts = mutableListOf<AdsPost>()
    /**
     * Called by each page's feed loader with the requesting page, that page's swipe-list entry,
     * the pagination to fetch and the callback that receives the posts.
     */
    private var queryStrategy: ((PostFeedPage<*>, Any?, Pagination<PageType>, (List<Post>) -> Unit) -> Unit)? = null
    private var titleProvider: ((Any?) -> String)? = null
    private var iconProvider: ((Any?) -> Int)? = null
    private var timestampProvider: ((Any?) -> Long)? = null
    private var pageSelectedListener: OnPostPageSelectedListener? = null
    /**
     * Lazily created map from view id to the looked-up view; see findViewCached.
     */
    private var viewCache: HashMap<Int, View?>? = null

    private var swipeEnabled = true

    /** Suggested users shown as one extra pager entry, inserted at suggestUsersIndex (0: none pending). */
    private var suggestUsers: MutableList<UserPosts> = mutableListOf()
    /**
     * Treated as a swipe-list position and compared with currentIndex, the pager's current item,
     * before any insertion.
     */
    private var suggestUsersIndex = 0

    override fun getSuggestUsers(): MutableList<UserPosts> = suggestUsers

    override fun setSuggestUsers(users: List<UserPosts>) {
        suggestUsers = users.toMutableList()
    }

    fun getSuggestUsersIndex(): Int = suggestUsersIndex

    fun setSuggestUsersIndex(index: Int) {
        suggestUsersIndex = index
    }

    /**
     * The list the adapter pages over. It is appended to and inserted into in place rather than
     * replaced; createAdapter hands this instance to the adapter, and addItems and loadUserPosts
     * call notifyDataSetChanged after changing it.
     */
    private var swipeList: MutableList<Any?> = mutableListOf()
    /**
     * Preloaded post lists and their paginations, indexed by the position createFragment receives;
     * setPreloadFeeds and setPreloadPaginations append, so repeated calls extend rather than
     * replace them.
     */
    private val preloadFeeds = Lists.newArrayList<List<Post>>()
    private val preloadPaginations = Lists.newArrayList<Pagination<PageType>>()

    /**
     * Taken in notifyNoMoreVideos after it forwards a back press.
     */
    private val backStack = EntranceLock()

    /**
     * Only logs the resolved title and icon; PageChangeListener calls it on each in-range page
     * selection.
     */
    private fun showDisplayTitle(title: String, icon: Int) {
        Logger.info(TAG, "displayTitle { title: $title, icon: $icon }")
    }

    fun getTitleProvider(): ((Any?) -> String)? {
        return titleProvider
    }

    interface OnPostActionListener {
        fun onPostAction(presenter: PostCubePresenter<*, *>, action: String, data: Bundle)
    }

    /**
     * Feed loader for the headless page built in queryFirstItem: it asks the query strategy for
     * the swipe-list entry at the fixed index it was built with.
     */
    class FirstItemCallback<PageType>(private val page: PostFeedPage<PageType>, private val presenter: PostCubePresenter<*, PageType>,
                                      private val index: Int) : PostPage.PostsLoader<PageType> {

        override fun loadPosts(pagination: Pagination<PageType>, callback: (List<Post>) -> Unit) {
            presenter.getQueryStrategy()?.invoke(page, presenter.getSwipeList()[index] as Any, pagination, callback)
        }
    }

    /**
     * Returns the preloaded feed for a position, or a new empty list when none was supplied for
     * it, which createFragment treats as nothing to preload.
     */
    fun getPageFeeds(index: Int): List<Post> {
        if (index < preloadFeeds.size) {
            return preloadFeeds[index]
        }
        return Lists.newArrayList()
    }

    /** Stamps the preloaded posts with the entry (where the cube was opened from) their pages report. */
    fun setEntryType(entry: Int) {
        // Changes the Post objects in place, so pages created later from these feeds see the new
        // entry; lists added by setPreloadFeeds after this call are not stamped.
        preloadFeeds.forEach { feed -> feed.forEach { it.entry = entry } }
    }

    fun getPageCount(): Int {
        return preloadFeeds.size
    }

    fun getPagination(index: Int): Pagination<PageType>? {
        return if (index < preloadPaginations.size) preloadPaginations[index] else null
    }

    fun getQueryStrategy(): ((PostFeedPage<*>, Any?, Pagination<PageType>, (List<Post>) -> Unit) -> Unit)? {
        return queryStrategy
    }

    fun getSwipeList(): MutableList<Any?> {
        return swipeList
    }

    fun isLoadingMore(): Boolean {
        return loadingMore
    }

    fun isFinished(): Boolean {
        return isFinished
    }

    /**
     * Called when the current page runs out of videos. Returns true when it schedules a move to
     * the next page and false when the end of the pager is reached.
     */
    fun notifyNoMoreVideos(): Boolean {
        if ((findViewCached(R.id.viewPager) as PostViewPager?) == null) return false

        val toPage = (findViewCached(R.id.viewPager) as PostViewPager).currentItem + 1
        val totalCount = (findViewCached(R.id.viewPager) as PostViewPager).adapter!!.count

        Logger.debug(TAG, "notifyNoMoreVideos:$toPage/$totalCount")
        // The next page is used only while it is before the adapter's last page. With currentItem
        // 3 and a count of 6, toPage is 4 and 4 < 5, so the pager moves; with currentItem 4,
        // toPage 5 is not below 5 and the closing branch runs.
        if (toPage < (totalCount - 1)) {
            Logger.debug(TAG, "  ... notifyNoMoreVideos: change to next page.")
            postDelayedAction({
                (findViewCached(R.id.viewPager) as PostViewPager).setCurrentItem(toPage, true)
            }, 100L)
            return true
        }

        // closeWhenDone only chooses between showing the loading indicator and pressing back; in
        // both cases the method returns false.
        if (closeWhenDone) {
            LoadingIndicator.show(context)
        } else {
            Logger.debug(TAG, "  ... notifyNoMoreVideos: closing ...")
            // The lock is taken only after an allowed back press; later end-of-feed signals then
            // do not press back again.
            if (!backStack.isLock()) {
                val topPage = getCurrentPage()
                topPage?.onBackPressed()
                backStack.tryLock()
            }
        }

        return false
    }

    /**
     * Moves one page back with animation; returns false without moving when the pager is already
     * at item 0.
     */
    fun notifySwitchToLastItem(): Boolean {
        val lastPage = (findViewCached(R.id.viewPager) as PostViewPager).currentItem - 1
        Logger.debug(TAG, "notifySwitchToLastItem:$lastPage")
        if (lastPage >= 0) {
            (findViewCached(R.id.viewPager) as PostViewPager).setCurrentItem(lastPage, true)
            return true
        }
        return false
    }

    /**
     * Loads the first feed of the default page without showing it: a headless PostFeedPage gets a
     * FirstItemCallback, and its result is handed to queryResult together with that page's
     * feedSource.
     */
    fun queryFirstItem(queryResult: PostPage.PostsCallback<PageType>) {
        // With no arguments the value is -1, so nothing is loaded; with arguments but no
        // default_page key it is 0.
        val defaultPage = arguments?.getInt("default_page", 0) ?: -1
        // defaultPage is used as a swipe-list index, so it must be below swipeList.size; the size
        // check here only excludes an empty list.
        if (swipeList.size > 0 && defaultPage >= 0) {
            Logger.debug(TAG, "queryFirstItem: $defaultPage > ${swipeList[defaultPage]}")

            val page = PostFeedPage<PageType>()
            page.setFeedLoader(FirstItemCallback(page, this, defaultPage))
            page.setHeadless(true)
            page.loadFeed { data -> queryResult.onPostsLoaded(page.feedSource, data) }
        }
    }

    /**
     * Fetches suggested users and the position to show them at, then splices one suggestion entry
     * into the swipe list once both requests have finished. pageIndex is added to the server's
     * position, and nothing is inserted if the presenter is finished by then.
     */
    fun loadUserPosts(pageIndex: Int) {
        // Sized for the two requests below; each onCompleted counts down once, and the completion
        // block is set before either request is started.
        val latch = CompletionBarrier(2)
        latch.setOnComplete {
            if (isFinished()) return@setOnComplete

            // Inserts only when there are suggestions, the index is set, lies inside the list and
            // is past the current pager item. With swipe size 20, current item 4 and index 7, the
            // entry goes to position 7; index 3 would be skipped and stay set for a later call.
            if (getSuggestUsers().isNotEmpty() && getSuggestUsersIndex() != 0 && getSuggestUsersIndex() < getSwipeList().size && getSuggestUsersIndex() > currentIndex) {
                // The wrapper type is chosen from the list's first entry; when that entry is
                // neither Trending nor PlacePost nothing is inserted here and the index is left
                // set.
                if (getSwipeList()[0] is Trending) {
                    val trending = Trending()
                    val post = Post()
                    post.isSuggestUserPost = true
                    post.suggestUsers = getSuggestUsers()
                    trending.userPost.post = post
                    trending.type = Trending.TYPE_INSTREAM_USER
                    getSwipeList().add(getSuggestUsersIndex(), trending)
                    // Resetting the index to 0 makes the guard fail on later calls, so the
                    // suggestion is inserted once per index received.
                    setSuggestUsersIndex(0)
                    (findViewCached(R.id.viewPager) as PostViewPager?)?.adapter?.notifyDataSetChanged()
                } else if (getSwipeList()[0] is PlacePost) {
                    val placePost = PlacePost()
                    val post = Post()
                    post.isSuggestUserPost = true
                    post.suggestUsers = getSuggestUsers()
                    // Copies the geo of the nearest PlacePost before the insertion point; if none
                    // is found the suggestion post keeps its default geo.
                    for (index in (getSuggestUsersIndex() - 1) downTo 0) {
                        if (getSwipeList()[index] is PlacePost) {
                            post.geo = (getSwipeList()[index] as PlacePost).posts[0].geo
                            break
                        }
                    }
                    placePost.posts.add(post)
                    getSwipeList().add(getSuggestUsersIndex(), placePost)
                    setSuggestUsersIndex(0)
                    (findViewCached(R.id.viewPager) as PostViewPager?)?.adapter?.notifyDataSetChanged()
                }

            }
        }
        ProfileApi.fetchSuggestUsers().then(object : ApiCallback<List<UserPosts>>() {
            override fun onCompleted(source: List<UserPosts>) {
                setSuggestUsers(source)
                latch.countDown()
            }
        })
        ProfileApi.fetchSuggestUsersIndex().then(object : ApiCallback<Int>() {
            override fun onCompleted(result: Int) {
                // The server index is shifted by pageIndex, so it refers to a position in the caller's
                // current list.
                setSuggestUsersIndex(result + pageIndex)
                latch.countDown()
            }
        })
    }

    protected fun getPageSelectedListener(): OnPostPageSelectedListener? {
        return pageSelectedListener
    }

    /**
     * Fades the pager as it is dragged by currentY pixels, from alpha 1 at 0 to 0.5 at a drag
     * equal to its height. With height 1000 and currentY 400: (600 / 1000) * 0.5 + 0.5 = 0.8. Zero
     * or negative drags restore full opacity.
     */
    fun applyDragAlpha(currentY: Int) {
        if (currentY > 0) {
            var alpha = ((findViewCached(R.id.viewPager) as PostViewPager).height - currentY).toFloat() / (findViewCached(R.id.viewPager) as PostViewPager).height * 0.5f + 0.5f
            (findViewCached(R.id.viewPager) as PostViewPager).alpha = alpha
        } else {
            (findViewCached(R.id.viewPager) as PostViewPager).alpha = 1f
        }
    }

    interface OnPostPageSelectedListener {
        fun onPostPageSelected(index: Int)
    }

    fun setPreloadEnabled(enabled: Boolean) {
        ready = enabled
    }

    fun setLoadingMore(value: Boolean) {
        loadingMore = value
    }

    fun setFinished(value: Boolean) {
        isFinished = value
    }

    fun setPageSelectedListener(pageSelectedListener: OnPostPageSelectedListener) {
        this.pageSelectedListener = pageSelectedListener
    }

    fun setIconProvider(iconProvider: ((Any?) -> Int)?) {
        this.iconProvider = iconProvider
    }

    fun setTitleProvider(titleProvider: ((Any?) -> String)?) {
        this.titleProvider = titleProvider
    }

    fun setPlacement(placement: Int) {
        Logger.debug(TAG, "setPlacement:$placement")
    }

    fun setPreloadFeeds(itemsByPage: List<List<Post>>) {
        Logger.debug(TAG, "setPreloadFeeds:${itemsByPage.size}")
        preloadFeeds.addAll(itemsByPage)
    }

    /**
     * The current page gets the back press first; the fragment's own handling runs only when there
     * is no current page.
     */
    override fun onBackPressed(): Boolean {
        Logger.debug(TAG, "onBackPressed: ${getCurrentPage()}")
        val page = getCurrentPage()
        return (page?.onBackPressed() ?: super.onBackPressed())
    }

    fun setPreloadPaginations(paginationByPage: List<Pagination<PageType>>) {
        Logger.debug(TAG, "setPreloadPaginations:${paginationByPage.size}")
        preloadPaginations.addAll(paginationByPage)
    }

    /**
     * Loads the initial content: items replaces the items list but is appended to swipeList, which
     * is not cleared here. A suggestion entry and the ads are then spliced in and the strategy is
     * stored; no notifyDataSetChanged is called.
     */
    open fun setQueryStrategy(items: List<ItemType>, adsList: List<AdsPost>, strategy: (PostFeedPage<*>, Any?, Pagination<PageType>, (List<Post>) -> Unit) -> Unit) {
        Logger.debug(TAG, "setQueryStrategy: ${items.size} ${adsList.size}")
        this.items.clear()
        this.items.addAll(items)

        adsPosts.clear()

        swipeList.addAll(items)
        // Counts the ads inserted so far, so each ad position is taken relative to the list
        // without earlier ads.
        var index = 0

        if (getSuggestUsers().isNotEmpty() && getSuggestUsersIndex() != 0 && getSuggestUsersIndex() < swipeList.size && getSuggestUsersIndex() > currentIndex) {
            // Unlike loadUserPosts, a first item that is neither Trending nor PlacePost still gets
            // a suggestion, as a bare Post.
            if (items[0] is Trending) {
                val trending = Trending()
                val post = Post()
                post.isSuggestUserPost = true
                post.suggestUsers = getSuggestUsers()
                trending.userPost.post = post
                trending.type = Trending.TYPE_INSTREAM_USER
                swipeList.add(getSuggestUsersIndex(), trending)
                setSuggestUsersIndex(0)
            } else if (items[0] is PlacePost) {
                val placePost = PlacePost()
                val post = Post()
                post.isSuggestUserPost = true
                post.suggestUsers = getSuggestUsers()
                for (index in (getSuggestUsersIndex() - 1) downTo 0) {
                    if (swipeList[index] is PlacePost) {
                        post.geo = (swipeList[index] as PlacePost).posts[0].geo
                        break
                    }
                }
                placePost.posts.add(post)
                swipeList.add(getSuggestUsersIndex(), placePost)
                setSuggestUsersIndex(0)
            } else {
                val post = Post()
                post.isSuggestUserPost = true
                post.suggestUsers = getSuggestUsers()
                swipeList.add(getSuggestUsersIndex(), post)
                setSuggestUsersIndex(0)
            }
        }


        // Each ad's position refers to the list before any ads were added. Ads at positions 3 and
        // 6 go to index 3 and then 6 + 1 = 7, just before the entry that was at 6. The first ad
        // whose position lies past the end stops the loop, so later ads in adsList are dropped
        // too.
        for (adsPost in adsList) {
            val insertAt = adsPost.position + index

            if (insertAt > swipeList.size) {
                break
            }

            // For text ads the neighbour just before the insertion point, or the one after it when
            // inserting at 0, lends its postId as the ad's thumbnail, but only when that neighbour
            // is a bare Post.
            if (adsPost.post.campaign.isTextAds()) {
                var adTestInsertAt = insertAt - 1
                if (adTestInsertAt < 0) {
                    adTestInsertAt = insertAt + 1
                }
                Logger.debug(TAG, "test ads ${swipeList.getOrNull(adTestInsertAt)}")
                if (adTestInsertAt < swipeList.size && swipeList[adTestInsertAt] is Post) {
                    adsPost.post.campaign.postThumbnailId = (swipeList[adTestInsertAt] as Post).postId
                }


            }

            adsPosts.add(adsPost)
            swipeList.add(insertAt, adsPost)
            index++
        }

        // Stored last, so a page that loads before this call finds no strategy and its loader does
        // nothing.
        queryStrategy = strategy
    }

    /**
     * Stored so onFragmentCreated can apply it to a pager created later; applied now as well when
     * the pager already exists.
     */
    fun setSwipeEnabled(enabled: Boolean) {
        Logger.debug(TAG, "setSwipeEnabled:$enabled")
        swipeEnabled = enabled
        (findViewCached(R.id.viewPager) as PostViewPager?)?.setSwipeEnabled(swipeEnabled)
    }

    /**
     * Forwards to closeAnimated with no completion callback.
     */
    override fun closeWithTarget(container: LayerFragment, steps: Int, duration: Int) {
        Logger.debug(TAG, "close { container: $container, callback: ${getRootFragment()}, target: ${steps}x$duration }")
        closeAnimated(container, steps, duration, null)
    }

    override fun closeWithAnimation(
        container: LayerFragment,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        callback: Callback?
    ) {
        Logger.debug(
            TAG,
            "close { container: $container, callback: ${getRootFragment()}, target: ${x}x$y:$width:$height }"
        )
        ViewAnimations.closeVideoPage(container, this, x, y, width, height, callback)
    }

    /**
     * Wires the pager in order: swipe state callbacks, the page-change listener, and an
     * AdapterSetupTask posted to the pager so the adapter and starting page are set later on the
     * UI thread.
     */
    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        val pager = findViewCached(R.id.viewPager) as PostViewPager
        pager.setSwipeEnabled(swipeEnabled)
        pager.setOnPageSwipeListener(object : PostViewPager.PageSwipeListener {
            // Runs when a swipe ends. Swiping is cleared first, even for a page that is no longer
            // added. State 0 resumes playback; any other state runs the view-count and login check
            // below, and state 1 also presses back on the page after 50 ms.
            override fun onSwipeSettled(state: Int) {
                val page = getCurrentPage() ?: return
                Logger.debug(
                    TAG,
                    "PostViewPager: onSwipeCancel { page: ${page.getTagName()}, state: $state }"
                )
                page.videoController.setSwiping(false)
                if (!page.isAdded) return

                if (state == 0) {
                    page.videoController.resume()
                } else {
                    if (page.currentPost != null) {
                        val post = page.currentPost!!
                        Logger.debug(
                            TAG,
                            "PostViewPager: onSwipeCancel { placement: ${post.placement} }"
                        )

                        page.startActivitySafely(
                            Intent("deactivate_go_global").putExtra(
                                "postId",
                                page.currentPost!!.id
                            )
                        )

                        // Counts as seen when the rounded-up playback second is at least 2, which
                        // holds for any position above 1000 ms: 1500 ms gives ceil(1.5) = 2, while
                        // exactly 1000 ms gives 1.
                        val seenVideoEnoughTime =
                            Math.ceil((TalratoPlayers.getInstance().getPlayer().currentPosition / 1000.0)).toInt() >= 2
                        if (seenVideoEnoughTime) {
                            val preferences = UserPrefs.getInstance(page.context!!)
                            Logger.debug(
                                TAG,
                                "viewVideoOver2SecCount " + preferences.viewVideoOver2SecCount
                            )

                            // The counter is kept in UserPrefs rather than on the page, so it
                            // accumulates across pages.
                            preferences.viewVideoOver2SecCount = preferences.viewVideoOver2SecCount + 1
                            // From the third such view, when sessionCount is at least 2, playback
                            // is blocked if the login and terms check fails; the lambda passed to
                            // the check sets it unblocked again.
                            if (preferences.viewVideoOver2SecCount >= 3 && preferences.sessionCount >= 2) {
                                val context = page.requireContext()
                                if (!UserUtils.checkLoginTermsOkWithAction(
                                        context,
                                        this@PostCubePresenter,
                                        {
                                            page.videoController.setBlocked(false)
                                        })) {
                                    Logger.debug(TAG, "checkLoginTerms false")
                                    page.videoController.setBlocked(true)
                                }
                            }
                        }
                    }
                    if (state == 1) {
                        page.postDelayedAction({ page.onBackPressed() }, 50L)
                    }
                }
            }

            // A locked controller only has its lock cleared, so that swipe neither marks swiping
            // nor pauses; otherwise swiping is set and playback paused while the page is still
            // added.
            override fun onSwipeStarted() {
                val page = getCurrentPage() ?: return
                Logger.debug(TAG, "PostViewPager: onSwipeStart { page: ${page.getTagName()} }")

                if (page.videoController.isLocked()) {
                    page.videoController.setLocked(false)
                } else {
                    page.videoController.setSwiping(true)
                    if (!page.isAdded) return
                    page.videoController.pause()
                }
            }
        })
        pager.addOnPageChangeListener(PageChangeListener(pager, this))
        pager.post(AdapterSetupTask(pager, this))
    }

    override fun closeAnimated(container: LayerFragment, steps: Int, duration: Int, callback: Callback?) {
        Logger.debug(TAG, "close { container: $container, callback: ${getRootFragment()}, target: ${steps}x$duration }")
        ViewAnimations.closeVideoPage(container, this, steps, duration, 0, 0, callback)
    }

    /**
     * Clears the current page's visibility hint and shuts down both video caching tags used by
     * this class.
     */
    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        getCurrentPage()?.userVisibleHint = false
        context?.let {
            VideoCacheUtils.shutdownCaching(it, "${TAG}stream")
            VideoCacheUtils.shutdownCaching(it, "${TAG}stack")
        }
    }

    override fun closeWithRect(container: LayerFragment, target: Rect) {
        Logger.debug(TAG, "close { container: $container, callback: ${getRootFragment()}, target: $target }")
        closeWithRectAnimated(container, target, null)
    }

    override fun closeWithRectAnimated(container: LayerFragment, target: Rect, callback: Callback?) {
        Logger.debug(TAG, "close { container: $container, callback: ${getRootFragment()}, target: $target }")
        ViewAnimations.closeVideoPageFromRect(container, this, target, callback)
    }

    override fun closeWithView(container: LayerFragment, view: View?) {
        Logger.debug(TAG, "close { container: $container, callback: ${getRootFragment()}, target: $view }")
        closeWithViewAnimated(container, view, null)
    }

    override fun closeWithViewAnimated(container: LayerFragment, view: View?, callback: Callback?) {
        Logger.debug(TAG, "close { container: $container, callback: ${getRootFragment()}, target: $view }")
        // The target rect is the view's on-screen visible area; the view must not be null here.
        ViewAnimations.closeVideoPageFromRect(container, this, Rect().also { view!!.getGlobalVisibleRect(it) }, callback)
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        getCurrentPage()?.userVisibleHint = true
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    /**
     * Appends a further batch of content, splices in a pending suggestion and the new ads, and
     * notifies the adapter. Ad positions here are counted from the start of the new batch, not
     * from the start of the list.
     */
    fun addItems(source: List<ItemType>, newAds: List<AdsPost>) {
        Logger.debug(TAG, "addItems: ${items.size} ${adsPosts.size}")
        // Size before appending, the swipe-list index where the new batch starts; raised by one
        // per inserted ad below.
        var normalItemCount = swipeList.size
        items.addAll(source)

        swipeList.addAll(source)

        // Same guard as setQueryStrategy, but the type check looks at items[0], the first content
        // item ever received, and the PlacePost case copies geo only from the entry right before
        // the insertion point, which exists because the index is above currentIndex and so at
        // least 1.
        if (getSuggestUsers().isNotEmpty() && getSuggestUsersIndex() != 0 && getSuggestUsersIndex() < swipeList.size && getSuggestUsersIndex() > currentIndex) {
            if (items[0] is Trending) {
                val trending = Trending()
                val post = Post()
                post.isSuggestUserPost = true
                post.suggestUsers = getSuggestUsers()
                trending.userPost.post = post
                trending.type = Trending.TYPE_INSTREAM_USER
                swipeList.add(getSuggestUsersIndex(), trending)
                setSuggestUsersIndex(0)
            } else if (items[0] is PlacePost) {
                val placePost = PlacePost()
                val post = Post()
                post.isSuggestUserPost = true
                post.suggestUsers = getSuggestUsers()
                if (swipeList[getSuggestUsersIndex() - 1] is PlacePost) {
                    post.geo = (swipeList[getSuggestUsersIndex() - 1] as PlacePost).posts[0].geo
                }
                placePost.posts.add(post)
                swipeList.add(getSuggestUsersIndex(), placePost)
                setSuggestUsersIndex(0)
            } else {
                val post = Post()
                post.isSuggestUserPost = true
                post.suggestUsers = getSuggestUsers()
                swipeList.add(getSuggestUsersIndex(), post)
                setSuggestUsersIndex(0)
            }
        }

        for (adsPost in newAds) {
            var insertAt = adsPost.position + normalItemCount

            // An ad that would land at or before the current pager item is moved just after it.
            // With position 2, a batch starting at 10 and current item 15, insertAt 12 becomes 16,
            // and normalItemCount becomes 14 so later ads keep their spacing from that point.
            if (insertAt <= currentIndex) {
                normalItemCount = currentIndex + 1 - adsPost.position
                insertAt = adsPost.position + normalItemCount
            }

            val totalCount = swipeList.size

            // An out-of-range position stops the loop, dropping this ad and every later one in
            // newAds.
            if (insertAt < 0 || totalCount < insertAt) {
                break
            }

            // Same thumbnail rule as setQueryStrategy, except that a PlacePost neighbour also
            // qualifies, lending the postId of its first post.
            if (adsPost.post.campaign.isTextAds()) {
                var adTestInsertAt = insertAt - 1
                if (adTestInsertAt < 0) {
                    adTestInsertAt = insertAt + 1
                }
                val testCount = swipeList.size
                if (adTestInsertAt >= 0 && testCount > adTestInsertAt) {
                    if (swipeList[adTestInsertAt] is Post) {
                        adsPost.post.campaign.postThumbnailId = (swipeList[adTestInsertAt] as Post).postId
                    }

                    if (swipeList[adTestInsertAt] is PlacePost) {
                        adsPost.post.campaign.postThumbnailId = (swipeList[adTestInsertAt] as PlacePost).posts[0].postId
                    }
                }
            }

            adsPosts.add(adsPost)
            swipeList.add(insertAt, adsPost)
            normalItemCount++
        }

        (findViewCached(R.id.viewPager) as PostViewPager?)?.adapter?.notifyDataSetChanged()
    }

    fun closeWithBounds(container: LayerFragment, x: Int, y: Int, width: Int, height: Int) {
        Logger.debug(TAG, "close { container: $container, callback: ${getRootFragment()}, target: ${x}x$y:$width:$height }")
        ViewAnimations.closeVideoPage(container, this, x, y, width, height, null)
    }

    /**
     * Closes toward the on-screen rect of the tapped list item, or toward the host's own view when
     * there is no holder.
     */
    open fun closeFromRecycler(host: LayerFragment, viewHolder: RecyclerView.ViewHolder?, listView: RecyclerView) {
        if (viewHolder != null) {
            val targetRect = Rect()
            viewHolder.itemView.getGlobalVisibleRect(targetRect)
            val adapter = listView.adapter
            // Only a list of exactly one item is narrowed to the profile post width.
            if (adapter != null && adapter.itemCount == 1) {
                val itemWidth = DisplayUtils.getDimensionPixelSize(R.dimen.profile_post_width)

                // Centres a single item on the rect's width. With left 0, width 1080 and itemWidth
                // 360 the rect becomes 360..720.
                targetRect.left += (targetRect.width() - itemWidth) / 2
                targetRect.right = targetRect.left + itemWidth
            }
            closeWithRect(host, targetRect)
        } else {
            closeWithView(host, host.view)
        }
    }

    /**
     * Removes the cached geoinfo entry and destroys the image loader; the shared player is
     * released only when the root fragment is not a PostPage. System.gc is requested last.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.debug(TAG, "onDestroy:: parent: $parentFragment , callback: ${getRootFragment()}")
        DataCache.getInstance().remove<Any>("geoinfo")
        ImageLoader.destroy()
        if (getRootFragment() !is PostPage<*>) {
            TalratoPlayers.getInstance().release()
        }

        System.gc()
    }

    /**
     * Detaches what this class attached to the pager, stops both caching tags and empties the view
     * cache, so lookups after a new view is created do not return views from the destroyed one.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        (findViewCached(R.id.viewPager) as PostViewPager?)?.let {
            if (it.adapter is PageAdapter<*, *>) {
                (it.adapter as PageAdapter<*, *>).release()
            }
            it.clearOnPageChangeListeners()
            it.setOnPageSwipeListener(null)
            it.setOnGestureListener(null)
        }
        context?.let {
            VideoCacheUtils.shutdownCaching(it, "${TAG}stream")
            VideoCacheUtils.shutdownCaching(it, "${TAG}stack")
        }

        clearViewCache()
    }

    /**
     * Open so subclasses can supply their own adapter; the default one pages over swipeList.
     */
    open fun createAdapter(): PageAdapter<ItemType, PageType> {
        return PageAdapter<ItemType, PageType>(this, swipeList)
    }

    fun isPreloadEnabled(): Boolean {
        return ready
    }

    // PageAdapter only has the generic type of parent at compile time, which means generic type
    // cannot be used for cast operation.
    fun getCurrentPage(): PostPage<PageType>? {
        return ((findViewCached(R.id.viewPager) as PostViewPager?)?.adapter as PageAdapter<*, *>?)?.getPrimaryItem() as PostPage<PageType>?
    }

    /**
     * The pager's current item, or 0 before the pager exists; this pager position is what
     * suggestion indexes and ad positions are compared against.
     */
    val currentIndex: Int
        get() = (findViewCached(R.id.viewPager) as PostViewPager?)?.currentItem ?: 0

    /**
     * Throws for an index outside swipeList; unlike getPost it has no range check.
     */
    fun getItem(index: Int): Any? {
        return swipeList[index]
    }

    fun getItems(): MutableList<ItemType> {
        return items
    }

    /**
     * Resolves the post behind a swipe entry: a Trending gives its user post, a PlacePost its
     * first post or null when empty, a Post itself and an AdsPost its wrapped post. Out-of-range
     * indexes and other entry types give null.
     */
    fun getPost(index: Int): Post? {
        var post: Post? = null
        Logger.debug(TAG)
        if (index >= 0 && index < swipeList.size) {
            if (swipeList[index] is Trending) {
                return (swipeList[index] as Trending).userPost.post
            } else if (swipeList[index] is PlacePost) {
                val placePost: PlacePost = swipeList[index] as PlacePost

                return if (placePost.posts.isNotEmpty())
                    placePost.posts[0]
                else null
            } else if (swipeList[index] is Post) {
                return swipeList[index] as Post
            } else if (swipeList[index] is AdsPost) {
                return (swipeList[index] as AdsPost).post
            }
        }
        return post
    }

    fun getTimestampProvider(): ((Any?) -> Long)? {
        return timestampProvider
    }

    fun getIconProvider(): ((Any?) -> Int)? {
        return iconProvider
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Looks each id up on the root view once and serves later calls from the map. A miss is stored
     * as null and looked up again on the next call, and null is returned without caching while
     * there is no view.
     */
    override fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    /**
     * Builds one PostFeedPage per swipe entry. Each page gets a copy of the presenter's arguments
     * plus its own entry and position, any preloaded feed and pagination for that position, and a
     * feed loader routed to the presenter's query strategy.
     */
    open class PageAdapter<ItemType, PageType>(@JvmField val presenter: PostCubePresenter<ItemType, PageType>, items: List<Any?>)
        : PostViewPager.PostPagerAdapter<Fragment, ItemType>(presenter.childFragmentManager, items as List<Any>) {

        init {
            Logger.debug(TAG, "- set ${items.size} items")
        }

        /**
         * Routes the pager's gestures to the new primary page's gesture helper; other fragment
         * types leave the listener as it was.
         */
        override fun onPrimaryFragmentChanged(item: Fragment) {
            ((item as? PostPage<*>))?.let {
                (presenter.findViewCached(R.id.viewPager) as PostViewPager).setOnGestureListener(it.getGestureHelper())
            }
        }

        override fun createFragment(position: Int): PostPage<*> {
            val item = presenter.getItem(position)
            Logger.debug(TAG, "createPage #${position}:${item}")
            val page = PostFeedPage<PageType>()
            // Cloned so the per-page keys below do not end up in the presenter's own arguments.
            val bundle = (presenter.arguments?.clone() as Bundle?) ?: Bundle()
            Logger.debug(TAG, "createPage #${position}:${Dumps.dump(bundle)}")
            bundle.putParcelable("page_item", Parcels.wrap(item))
            bundle.putInt("page_position", position)

            // A non-empty preloaded feed is placed on the page before it loads, with
            // feeds_provided set in its arguments and the matching pagination as its feedSource.
            val feeds = presenter.getPageFeeds(position)
            Logger.debug(TAG, "createPage #${position}: preload=${feeds.size} > ${feeds.map { post -> post.id }}")
            if (feeds.isNotEmpty()) {
                page.posts.addAll(feeds)
                bundle.putBoolean("feeds_provided", true)

                presenter.getPagination(position)?.let {
                    page.feedSource = it
                }
                // The event is logged at most once per presenter: the flag is written into the
                // presenter's arguments, which later pages copy, and checked in the page's copy.
                // It is logged only when the first preloaded post is in a campaign, and without
                // presenter arguments the flag cannot be stored.
                val eventId = "329"
                if (!bundle.getBoolean(eventId, false)) {
                    if (feeds[0].campaign.inCampaign()) {

                        val userId = feeds[0].geo.biz.id
                        EventApi2.logEvent(
                            userId, eventId, feeds[0].id,
                            feeds[0].geo.place.id, feeds[0].cmpId,
                            if (feeds[0].geo.biz.isFollowing) 1 else 0,
                            feeds[0].adId, feeds[0].placement, null, 0f,
                            (feeds[0].duration / 1000).toFloat(),
                            feeds[0].campaign.assetSource.toString()
                        )
                        presenter.arguments?.putBoolean(eventId, true)
                    }
                }
            }

            // last_read is set only for a positive timestamp, so a missing provider or a result of
            // 0 leaves the key absent.
            val lastRead = presenter.getTimestampProvider()?.invoke(item)
            if (lastRead != null && lastRead > 0L) {
                bundle.putLong("last_read", lastRead)
            }

            page.arguments = bundle
            // The loader captures this page's entry, so each page queries with the item it was
            // created for.
            page.setFeedLoader(object : PostPage.PostsLoader<PageType> {
                override fun loadPosts(pagination: Pagination<PageType>, callback: (List<Post>) -> Unit) {
                    presenter.getQueryStrategy()?.invoke(page, item, pagination, callback)
                }
            })
            return page
        }
    }

    /**
     * Shows the title on page selection and sends swipe entries around the selected one to video
     * caching. minCached and maxCached bound one contiguous range treated as already cached; it
     * starts empty, as MAX_VALUE to -1.
     */
    class PageChangeListener(private val pager: PostViewPager, private val presenter: PostCubePresenter<*, *>) : ViewPager.OnPageChangeListener {

        var minCached = Integer.MAX_VALUE
        var maxCached = -1
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            val currentPage = presenter.getCurrentPage()
            currentPage?.videoController?.setSwiping(false)
            presenter.getPageSelectedListener()?.onPostPageSelected(position)
            // Pager position p maps to swipe entry p - 1, so position 3 maps to entry 2; position
            // 0 and positions past swipeList.size only notify the listener.
            val out_of_bound = position <= 0 || position > presenter.getSwipeList().size

            val realPosition = position - 1
            Logger.debug(TAG, "onPageSelected: $position:${if (out_of_bound) "OUT_OF_BOUNDS" else presenter.getSwipeList()[realPosition]}")
            if (!out_of_bound) {
                val item: Any? = presenter.getItem(realPosition)

                val title = presenter.getTitleProvider()?.invoke(item) ?: ""
                val icon = presenter.getIconProvider()?.let { it(item) } ?: 0
                presenter.showDisplayTitle(title, icon)

                if (presenter.isPreloadEnabled()) {
                    // The selected entry is cached at once when outside the range; its neighbours
                    // are handled in a task posted to the pager.
                    if (realPosition < minCached || realPosition > maxCached) {
                        pager.context?.let {
                            presenter.getSwipeList()[realPosition]?.let { item -> VideoCacheUtils.cachePost(it, item, "${TAG}stream") }
                            if (minCached > realPosition) minCached = realPosition

                            if (maxCached < realPosition) maxCached = realPosition
                        }
                    }

                    pager.post {
                        Logger.debug("onPageSelected context:" + pager.context)
                        pager.context?.let {
                            Logger.debug("onPageSelected realPosition:" + realPosition + " cachedIndexStart:" + minCached + " cachedIndexEnd:" + maxCached + " swipeList.size:" + presenter.getSwipeList().size)
                            // Walks up to five entries on each side, clamped to the list. From an
                            // empty range at entry 7, entry 7 is cached, then 2 to 12, giving
                            // 2..12; selecting entry 10 later caches only 13 to 15. Null entries
                            // still widen the range, and anything between the bounds counts as
                            // cached.
                            var i = max(realPosition - 5, 0)
                            val end = min(realPosition + 5, presenter.getSwipeList().size - 1)
                            while (i <= end) {
                                if (i != realPosition && (i < minCached || i > maxCached)) {
                                    Logger.debug("onPageSelected i:" + i)

                                    presenter.getSwipeList()[i]?.let { item -> VideoCacheUtils.cachePost(it, item, "${TAG}stream") }
                                    if (minCached > i) minCached = i

                                    if (maxCached < i) maxCached = i
                                }
                                if (i == end) {
                                    break
                                }
                                i++
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Sets the adapter and then the starting page; any exception is printed and not rethrown.
     */
    class AdapterSetupTask(private val pager: PostViewPager, private val presenter: PostCubePresenter<*, *>) : Runnable {

        override fun run() {
            try {
                // With default_page 2 the pager starts at item 3, which onPageSelected maps back
                // to swipe entry 2.
                val defaultPage = presenter.arguments?.getInt("default_page", 0) ?: 0
                pager.setAdapter(presenter.createAdapter())
                pager.setCurrentItem(defaultPage + 1) // default page isn't the zero-th item.
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
