/*
 * Hosts the map search screen: a trending view that is shown first, and a four-tab search pager
 * that slides in over it when the search field gains focus. A single live instance is kept in the
 * companion; createInstance builds and adds it, open re-shows it, starts a new round of suggestion
 * and recommended-user requests and re-arms the two-slot barrier, and dismiss removes it. The
 * barrier lets onSearchFieldClick wait, behind a loading indicator, until both requests have
 * counted down before the tabs animate in. While the tabs or the background layout animate, their
 * view tag holds "animating", and onBackButtonClick ignores input until it is cleared. The last
 * selected tab index is kept in DataCache so a later openLastTab can reopen on it.
 */
package com.talrato.placey.ui.search

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.base.DataCache
import com.talrato.app.log.Logger
import com.talrato.app.core.store.ResultTracker
import com.talrato.app.function.Callback
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FragmentLookup
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.model.search.RecommendUserPost
import com.talrato.placey.ui.common.search.BaseSearchPage
import com.talrato.placey.ui.common.search.SearchPage
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.search.trending.TrendingView
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.AppFragmentPagerAdapter
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.searchbar.SearchBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.RecommendApi
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.common.collect.ListMultimap
import org.parceler.Parcels

/**
 * Forwards post actions either to the trending view or to the current search tab, depending on
 * which one is on screen.
 */
class MapSearchPage : BaseSearchPage(), PostCubePresenter.OnPostActionListener {

    /**
     * Callback contract for outside observers; both onFragmentVisible and onFragmentInvisible pass
     * it the current isVisible value.
     */
    interface VisibilityListener {

        fun onVisibilityChanged(isVisible: Boolean)
    }

    /**
     * Set through setVisibilityListener; null means visibility changes are not reported to anyone.
     */
    private var visibilityListener: VisibilityListener? = null

    /**
     * Each child page starts with this page's isBottomNavigationShown value. showBottomBar keeps all four
     * in step afterwards.
     */
    private val allPage = SearchAllPage().apply { isBottomNavigationShown = this@MapSearchPage.isBottomNavigationShown }
    private val placesPage = SearchPlacesPage().apply { isBottomNavigationShown = this@MapSearchPage.isBottomNavigationShown }
    private val framyersPage = SearchFramyersPage().apply { isBottomNavigationShown = this@MapSearchPage.isBottomNavigationShown }
    private val tagsPage = SearchPlaceTagsPage().apply { isBottomNavigationShown = this@MapSearchPage.isBottomNavigationShown }

    /**
     * The two countDown calls in loadSuggestions match this count of 2; open resets it before each
     * new round of requests.
     */
    private val callback = CompletionBarrier(2) // suggestions and suggested users

    /**
     * Registered in onFragmentCreated for three actions, and only two of them are handled here.
     */
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Writes the new camera into this fragment's arguments under the same keys
            // createInstance uses, so later reads of the arguments see the latest camera.
            if ("ev.ChangeMapCamera" == action) {
                arguments?.let {
                    it.putParcelable("position", intent.getParcelableExtra("position"))
                    // A missing zoom extra falls back to 14.5.
                    it.putFloat("zoom", intent.getFloatExtra("zoom", 14.5f))
                    it.putParcelable("bounds", intent.getParcelableExtra("bounds"))
                }
            } else if ("ev.FeedUpdated" == action) {
                val data = Parcels.unwrap<Post>(intent.getParcelableExtra("data"))
                // The intent must carry an "action" string extra: the !! below throws on null
                // before the trending view is reached.
                val act = intent.getStringExtra("action")
                TrendingView.instance?.updatePostAction(act!!, data)
            }
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        val openFrom = arguments?.getInt("open_from", 0)
        // With four tabs, a limit of 3 keeps every other page alive; from tab 0, tabs 1 to 3 all
        // fall within the limit.
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
        registerAlwaysReceiver(eventReceiver, "ev.ChangeMapCamera", "ev.RefreshTrending", "ev.FeedUpdated")

        TrendingView.show(this, R.id.trendingViewContainer)

        // Both overlays start hidden: open makes backgroundLayout visible, and showSearchTabPage
        // makes searchTabLayout visible.
        requireView().findViewById<View>(R.id.searchTabLayout).visibility = View.GONE
        requireView().findViewById<View>(R.id.backgroundLayout).visibility = View.GONE
        setupSearchBar()
    }

    /**
     * When trending is on screen, the bottom bar comes back, the user posts and unread count are
     * fetched again, and the trending view closes the presenter. Otherwise the action goes to
     * whichever pager child is current, but only if that child also implements the listener.
     */
    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        if (TrendingView.instance?.isShown == true) {
            showBottomBar(true)

            loadUserPosts()
            TrendingView.instance?.onClosePresenter(presenter, viewSource, data)
        } else {
            val adapter = view?.findViewById<ViewPager>(R.id.viewPager)?.adapter as? AppFragmentPagerAdapter
            if (adapter != null) {
                val currItem = requireView().findViewById<ViewPager>(R.id.viewPager).currentItem
                val fragment = adapter.getItem(currItem)
                if (fragment is PostCubePresenter.OnPostActionListener) {
                    fragment.onPostAction(presenter, viewSource, data)
                }
            }
        }
        // A null view also takes this branch, because null is never equal to VISIBLE.
        if (view?.findViewById<View>(R.id.searchTabLayout)?.visibility != View.VISIBLE) {
            Analytics.trackScreen(activity, "Trending_View")
        }
    }

    /**
     * Results of this page are tracked under the "discover_search" name.
     */
    override fun createPreferences(): ResultTracker = ResultTracker.create(requireContext(), "discover_search")

    /**
     * The order of these items fixes the tab positions that onTabSelected and deliverResult switch
     * on: 0 all, 1 locations, 2 users, 3 hashtags.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createPagerItems(): Array<AppFragmentPagerAdapter.Item> = arrayOf(
        AppFragmentPagerAdapter.createItem(allPage, getString(R.string.all)),
        AppFragmentPagerAdapter.createItem(placesPage, getString(R.string.locations)),
        AppFragmentPagerAdapter.createItem(framyersPage, getString(R.string.users)),
        AppFragmentPagerAdapter.createItem(tagsPage, getString(R.string.hashtags))
    )

    private fun setupSearchBar() {
        requireView().findViewById<SearchBar>(R.id.searchBar).apply {
            // The bar's button acts as back without returning home. Gaining focus opens the tabs,
            // and a switch to mode 1 closes them.
            buttonClickListener = (object : SearchBar.ButtonClickListener {
                override fun onButtonClick() {
                    onBackButtonClick(false)
                }
            })
            searchFocusChangeListener = (object : SearchBar.SearchFocusChangeListener {
                override fun onFocusChange2(view: View, hasFocus: Boolean) {
                    if (hasFocus) onSearchFieldClick()
                }
            })
            modeChangeListener = (object : SearchBar.ModeChangeListener {
                override fun onModeChanged(mode: Int) {
                    Logger.log(logTag, "onModeChange: $mode")
                    if (mode == 1) {
                        hideSearchTabPage(false)
                    }
                }
            })
        }
    }

    /**
     * Runs two requests, and each one counts the barrier down exactly once. The home page is
     * looked up first through the bottom navigation and then through the parent fragment.
     */
    private fun loadSuggestions() {
        // suggestions
        (bottomNavigationView?.getHomePage() ?: parentFragment as? HomeMapPage)?.apply {
            // A map that is not ready still counts down, so the barrier is not left waiting on a
            // request that was never sent.
            if (!isMapReady()) {
                callback.countDown()
                return@apply
            }
            // apply returns its receiver even after return@apply, so the elvis countDown after
            // this block runs only when no home page was found. That keeps the count at one per
            // branch.
            RecommendApi.fetchSuggestions(getVisibleBounds(), "", "", emptyList()).then(object : ApiCallback<ListMultimap<String, Any>>() {
                override fun onCompleted(source: ListMultimap<String, Any>) {
                    for (key in source.keySet()) {
                        // "users" is skipped because the second request owns
                        // search:suggested:users. A response with keys such as places, tags and
                        // users therefore caches only the first two.
                        if (key != "users") {
                            // Each key is removed and then put again, so only the latest response
                            // stays under it.
                            DataCache.getInstance().remove<Any>("search:suggested:$key")
                            DataCache.getInstance().put("search:suggested:$key", source.get(key))
                        }
                    }
                    callback.countDown()
                }
            })
        } ?: callback.countDown()

        // suggest users
        RecommendApi.fetchRecommendUsers().then(object : ApiCallback<List<RecommendUserPost>>() {
            // Splits the response by dataType. Type 1 entries supply user posts, type 2 entries
            // are kept whole with their position, and any other type is dropped.
            override fun onCompleted(recommendUsersListPost: List<RecommendUserPost>) {
                Logger.log(logTag, "querySuggestUsers: " + recommendUsersListPost.size)
                val suggestUsers = mutableListOf<Any?>()
                val suggestUserAd = mutableListOf<RecommendUserPost>()
                for (recommendUserPost in recommendUsersListPost) {
                    if (recommendUserPost.dataType == 1) {
                        suggestUsers.add(recommendUserPost.userPost)
                    } else if (recommendUserPost.dataType == 2) {
                        // The position is the entry's index in the full response, not in the ad
                        // list. For user, user, ad the ad gets 2. indexOf returns the first equal
                        // element, so equal entries share one index.
                        recommendUserPost.position = recommendUsersListPost.indexOf(recommendUserPost)
                        suggestUserAd.add(recommendUserPost)
                    }
                }
                DataCache.getInstance().remove<Any>("search:suggested:users")
                DataCache.getInstance().put("search:suggested:users", suggestUsers)
                DataCache.getInstance().remove<Any>("search:suggested:TAG_SUGGEST_USER_AD")
                DataCache.getInstance().put("search:suggested:TAG_SUGGEST_USER_AD", suggestUserAd)
                // Counted down only after both cache keys are written, so waiters always find both
                // lists in place.
                callback.countDown()
            }
        })
    }

    /**
     * Both callbacks cast the activity to MainActivity, so the page must still sit in a
     * MainActivity when each response comes back.
     */
    private fun loadUserPosts() {
        ProfileApi.fetchUserPosts().then(object : ApiCallback<List<UserPosts>>() {
            override fun onCompleted(source: List<UserPosts>) {
                (activity as MainActivity).showUserPosts(source)
            }
        })
        ProfileApi.fetchUnreadCount().then(object : ApiCallback<Int>() {
            override fun onCompleted(integer: Int) {
                (activity as MainActivity).showUnreadCount(integer)
            }
        })
    }

    /**
     * Keeps this page and its four child pages agreeing on one bottom-navigation flag before the
     * bar itself is shown or hidden.
     */
    private fun showBottomBar(isShow: Boolean) {
        Logger.log(LOG_TAG, "showBottomBar isShow=$isShow")
        isBottomNavigationShown = isShow
        allPage.isBottomNavigationShown = isShow
        placesPage.isBottomNavigationShown = isShow
        framyersPage.isBottomNavigationShown = isShow
        tagsPage.isBottomNavigationShown = isShow
        if (isShow) {
            showBottomNavigationView()
        } else {
            hideBottomNavigationView()
        }
    }

    /**
     * Each child starts its suggestion query before the slide-in, so results can already be
     * loading during the animation.
     */
    private fun showSearchTabPage() {
        Logger.log(LOG_TAG, "showSearchTabPage")
        allPage.querySuggestions()
        placesPage.querySuggestions()
        framyersPage.querySuggestions()
        tagsPage.querySuggestions()
        postAction {
            // The start callback marks the layout "animating" so back presses are ignored, pauses
            // trending and hides the bottom bar. The end callback clears the mark, sets the tab
            // state and reports the current child as shown, then logs its screen.
            AnimationUtils2.animateIn(requireView().findViewById<View>(R.id.searchTabLayout), { animation ->
                TrendingView.instance?.dispatchPause()
                requireView().findViewById<View>(R.id.searchTabLayout).tag = "animating"
                requireView().findViewById<View>(R.id.searchTabLayout).visibility = View.VISIBLE
                showBottomBar(false)
            }, { animation ->
                requireView().findViewById<View>(R.id.searchTabLayout).tag = null
                setSearchTabState(true)
                val fragment: Fragment? = currentChild
                if (fragment is SearchPage<*>) {
                    val searchPage = fragment
                    onPageShown(searchPage)
                    if (fragment is SearchAllPage) {
                        Analytics.trackScreen(searchPage.activity, "Search_AllView")
                    } else if (fragment is SearchPlacesPage) {
                        Analytics.trackScreen(searchPage.activity, "Search_PlacesView")
                    } else if (fragment is SearchFramyersPage) {
                        Analytics.trackScreen(searchPage.activity, "Search_UsersView")
                    } else if (fragment is SearchPlaceTagsPage) {
                        Analytics.trackScreen(searchPage.activity, "Search_HashtagsView")
                    }
                }
            })
        }
    }

    /**
     * The screen is logged only if the layout was not already GONE, which avoids a duplicate
     * Trending_View hit.
     */
    private fun hideSearchTabPage(backToHome: Boolean) {
        Logger.log(LOG_TAG, "hideSearchTabPage backToHome:$backToHome")
        if (requireView().findViewById<View>(R.id.searchTabLayout).visibility != View.GONE) {
            Analytics.trackScreen(activity, "Trending_View")
        }
        // The "animating" tag blocks onBackButtonClick until the end callback clears it.
        AnimationUtils2.animateOut(requireView().findViewById<View>(R.id.searchTabLayout), { animation -> requireView().findViewById<View>(R.id.searchTabLayout).tag = "animating" }, { animation ->
            requireView().findViewById<View>(R.id.searchTabLayout).tag = null
            requireView().findViewById<View>(R.id.searchTabLayout).clearAnimation()
            requireView().findViewById<View>(R.id.searchTabLayout).visibility = View.GONE
            showBottomBar(true)
            TrendingView.instance?.dispatchResume()
            Logger.log(logTag, "hideSearchTabPage animEnd backToHome:$backToHome")
            // By now the layout is GONE, so the re-entered onBackButtonClick takes its else branch
            // and animates the background out. A back-to-home request therefore closes both
            // layers, one after the other.
            if (backToHome) {
                onBackButtonClick(false)
            }
        })
    }

    fun onBackButtonClick(backToHome: Boolean) {
        // A non-null tag on either layout means an animation is running. The click is dropped
        // rather than queued.
        if (requireView().findViewById<View>(R.id.searchTabLayout).tag != null || requireView().findViewById<View>(R.id.backgroundLayout).tag != null) {
            Logger.log(LOG_TAG, "onBackButtonClick animating " + requireView().findViewById<View>(R.id.searchTabLayout).tag + " " + requireView().findViewById<View>(R.id.backgroundLayout).tag)
            return
        }
        // With the tabs open, back closes only the tab layer: it turns the tab state off, clears
        // focus, returns the bar to mode 1, then slides the tabs out.
        if (requireView().findViewById<View>(R.id.searchTabLayout).visibility == View.VISIBLE) {
            val searchBar = requireView().findViewById<SearchBar>(R.id.searchBar)
            val mode = searchBar.getMode()
            Logger.log(LOG_TAG, "onBackButtonClick searchTabLayout.visibility == View.VISIBLE $mode backToHome:$backToHome")
            setSearchTabState(false)
            searchBar.clearFocus()
            requireView().findViewById<SearchBar>(R.id.searchBar).setMode(1)
            hideSearchTabPage(backToHome)
        } else {
            Logger.log(LOG_TAG, "onBackButtonClick else")
            // With the tabs already closed, back slides out the whole page background. The end
            // callback uses view? because the view may be gone by the time the animation ends.
            AnimationUtils2.animateOut(requireView().findViewById<View>(R.id.backgroundLayout), { animation ->
                view?.findViewById<View>(R.id.backgroundLayout)?.let {
                    it.tag = "animating"
                }
            }, { animation ->
                view?.findViewById<View>(R.id.backgroundLayout)?.let {
                    it.tag = null
                    it.clearAnimation()
                    it.visibility = View.GONE
                    // Pushing the page through FragmentLookup and marking the parent as changed
                    // only happens while the page is still added. The cast requires the parent to
                    // be a LayerFragment.
                    if (currentPage!!.isAdded) {
                        FragmentLookup.push(parentFragmentManager, currentPage!!)
                        TrendingView.instance?.refreshByCache(false)
                        (parentFragment as LayerFragment).performStateChanged(true)
                    }
                }
                System.gc()
            })
            context?.let {
                // For a logged-in user the shared toolbar is cleared and hidden as soon as the
                // animation starts, not when it ends.
                if (AppConfig.getInstance(it).isLoggedIn) {
                    MainActivity.setBottomNavListener(null)
                    MainActivity.titleView()?.let {
                        it.text = ""
                        it.visibility = View.GONE
                    }
                    MainActivity.subtitleView()?.let {
                        it.visibility = View.GONE
                    }
                    MainActivity.leftIcon()?.let {
                        it.visibility = View.GONE
                    }
                    MainActivity.rightIcon()?.let {
                        it.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * The click event is tracked every time, even when the tabs are already up and nothing else
     * happens.
     */
    fun onSearchFieldClick() {
        Analytics.trackEvent("Trending_SearchClick")
        if (requireView().findViewById<View>(R.id.searchTabLayout).isShown) {
            return
        }
        // When the barrier is not done yet, a loading indicator is shown. The listener defers
        // through runWhenAdded, so the tabs open only on an added fragment.
        if (callback.isDone) {
            showSearchTabPage()
        } else {
            LoadingIndicator.show(context)
            callback.addListener(object : Callback {
                override fun call() {
                    runWhenAdded {
                        LoadingIndicator.hide()
                        showSearchTabPage()
                    }
                }
            })
        }
    }

    fun setVisibilityListener(listener: VisibilityListener?) {
        visibilityListener = listener
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.clearMenu()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved for this page.
    }

    /**
     * The listener is told first. Then, for a logged-in user with trending on screen, the shared
     * toolbar is emptied and hidden, and the trending preview is paused in every case.
     */
    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        visibilityListener?.onVisibilityChanged(isVisible)
        context?.let {
            if (AppConfig.getInstance(it).isLoggedIn) {
                val trendingView = TrendingView.instance
                if (trendingView?.isShown == true) {
                    MainActivity.titleView()?.let {
                        it.text = ""
                        it.visibility = View.GONE
                    }
                    MainActivity.subtitleView()?.let {
                        it.visibility = View.GONE
                    }
                    MainActivity.leftIcon()?.let {
                        it.visibility = View.GONE
                    }
                    MainActivity.rightIcon()?.let {
                        it.visibility = View.GONE
                    }
                }
            }
        }

        TrendingView.instance?.pausePreview()
    }

    /**
     * Passes the visible event on to the current child. It then logs exactly one screen: the
     * child's tab while the tabs are shown, otherwise Trending_View. currentPage must be set, or
     * the !! throws.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()
        visibilityListener?.onVisibilityChanged(isVisible)

        val fragment = currentChild
        if (fragment != null && fragment.isAdded) {
            fragment.onFragmentVisible()
            if (currentPage!!.isVisible && currentPage!!.view?.findViewById<View>(R.id.searchTabLayout)?.isShown == true) {
                if (fragment is SearchAllPage) {
                    Analytics.trackScreen(fragment.activity, "Search_AllView")
                } else if (fragment is SearchPlacesPage) {
                    Analytics.trackScreen(fragment.activity, "Search_PlacesView")
                } else if (fragment is SearchFramyersPage) {
                    Analytics.trackScreen(fragment.activity, "Search_UsersView")
                } else if (fragment is SearchPlaceTagsPage) {
                    Analytics.trackScreen(fragment.activity, "Search_HashtagsView")
                }
            }
        }

        if (currentPage!!.isVisible) {
            val searchTabLayout = view?.findViewById<View>(R.id.searchTabLayout)
            if (searchTabLayout == null || !searchTabLayout.isShown) {
                Analytics.trackScreen(activity, "Trending_View")
            }
        }

        // This mirrors onFragmentInvisible, but also shows the container. It does not restore the
        // title text that was cleared there.
        context?.let {
            if (AppConfig.getInstance(it).isLoggedIn) {
                val trendingView = TrendingView.instance
                if (trendingView?.isShown == true) {
                    MainActivity.container()?.let {
                        it.visibility = View.VISIBLE
                    }
                    MainActivity.titleView()?.let {
                        it.visibility = View.VISIBLE
                    }
                    MainActivity.subtitleView()?.let {
                        it.visibility = View.VISIBLE
                    }
                    MainActivity.leftIcon()?.let {
                        it.visibility = View.VISIBLE
                    }
                    MainActivity.rightIcon()?.let {
                        it.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * The analytics run only when trending exists, this page is visible and the tabs are shown.
     * The position is stored every time.
     */
    override fun onTabSelected(position: Int) {
        super.onTabSelected(position)
        if (TrendingView.instance != null) {
            if (currentPage!!.isVisible) {
                val searchLayout = view?.findViewById<View>(R.id.searchTabLayout)
                if (searchLayout != null && searchLayout.isShown) {
                    when (position) {
                        0 -> {
                            Analytics.trackEvent("Search_Tab_All")
                            Analytics.trackScreen(activity, "Search_AllView")
                        }
                        1 -> {
                            Analytics.trackEvent("Search_Tab_Location")
                            Analytics.trackScreen(activity, "Search_PlacesView")
                        }
                        2 -> {
                            Analytics.trackEvent("Search_Tab_Profile")
                            Analytics.trackScreen(activity, "Search_UsersView")
                        }
                        3 -> {
                            Analytics.trackEvent("Search_Tab_Hashtag")
                            Analytics.trackScreen(activity, "Search_HashtagsView")
                        }
                    }
                }
            }
        }
        // Read back by createInstance and openLastTab. Selecting hashtags stores 3, so the next
        // openLastTab passes 3 as the default id.
        DataCache.getInstance().put("last_search_tab", position)
    }

    /**
     * Runs before super so that requireView still returns the pager.
     */
    override fun onDestroyFragment(view: View) {
        // clear cache data
        if (activity is MainActivity) {
            (activity as MainActivity).bottomNavigationView?.animateBackground(true)
        }
        showBottomNavigationView()
        val adapter = requireView().findViewById<ViewPager>(R.id.viewPager).adapter
        val appAdapter = adapter as? AppFragmentPagerAdapter
        if (appAdapter != null) {
            var index = 0
            val n = appAdapter.count
            while (index < n) {
                // Each page's cache entry is keyed by its simple class name, for example
                // SearchAllPage.
                DataCache.getInstance().remove<Any>(appAdapter.getItem(index)!!.javaClass.simpleName)
                index++
            }
        }
        // The prefix also covers last_search_tab, so once the page is destroyed the next open
        // falls back to tab 0.
        DataCache.getInstance().removeWithPrefix("last_search")

        super.onDestroyFragment(view)
    }

    /**
     * The result goes to the current tab if that tab is a LayerFragment. The tab's screen is then
     * logged again while the tabs are visible.
     */
    override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.deliverResult(requestCode, resultCode, data)
        view?.findViewById<ViewPager>(R.id.viewPager)?.let {
            val index = it.currentItem
            val adapter = it.adapter as? AppFragmentPagerAdapter
            (adapter?.getItem(index) as? LayerFragment)?.deliverResult(requestCode, resultCode, data)
            if (requireView().findViewById<View>(R.id.searchTabLayout).visibility == View.VISIBLE) {
                when (index) {
                    0 -> {
                        Analytics.trackEvent("Search_Tab_All")
                        Analytics.trackScreen(activity, "Search_AllView")
                    }
                    1 -> {
                        Analytics.trackEvent("Search_Tab_Location")
                        Analytics.trackScreen(activity, "Search_PlacesView")
                    }
                    2 -> {
                        Analytics.trackEvent("Search_Tab_Profile")
                        Analytics.trackScreen(activity, "Search_UsersView")
                    }
                    3 -> {
                        Analytics.trackEvent("Search_Tab_Hashtag")
                        Analytics.trackScreen(activity, "Search_HashtagsView")
                    }
                }
            }
        }
    }

    /**
     * When the page exists but is hidden, back goes to the parent LayerFragment, or returns false
     * if there is none. Otherwise this page handles back and always consumes it.
     */
    override fun onBackPressed(): Boolean {
        Logger.log(LOG_TAG, "onBackPressed [$this]")
        if (currentPage != null && !currentPage!!.isVisible) {
            return (parentFragment as? LayerFragment)?.onBackPressed() ?: false
        }
        onBackButtonClick(false)
        return true
    }

    companion object {
        private val LOG_TAG = MapSearchPage::class.java.simpleName

        val logTag: String
            get() = LOG_TAG

        /**
         * The single page shared by createInstance, open and dismiss; it holds null between
         * dismiss and the next createInstance.
         */
        private var instance: MapSearchPage? = null

        val currentPage: MapSearchPage?
            get() = instance

        fun setInstance(page: MapSearchPage?) {
            instance = page
        }

        /**
         * Does nothing while an instance already exists. The instance is stored before the add, so
         * the currentPage!! calls below cannot be null. With show false the page is added but not
         * pushed.
         */
        fun createInstance(host: LayerFragment, position: LatLng, zoom: Float, bounds: LatLngBounds, openFrom: Int = 0, show: Boolean = true) {
            if (currentPage == null) {

                Logger.log(logTag, "createInstance start")
                // An absent key gives 0, the all tab.
                val lastTabId = (DataCache.getInstance().get("last_search_tab", 0) as Number).toInt()

                val fragment = MapSearchPage().apply {
                    arguments = bundleOf(
                        "default_id" to lastTabId,
                        "position" to position,
                        "zoom" to zoom,
                        "bounds" to bounds,
                        "open_from" to openFrom
                    )
                }
                setInstance(fragment)

                val config = FragmentLookup.Config(false, true, false, false)
                FragmentLookup.add(host.hostFragmentManager, R.id.search_page_container, currentPage!!, config)
                if (show) {
                    FragmentLookup.push(host.hostFragmentManager, currentPage!!)
                }

                Logger.log(logTag, "createInstance end")
            }
        }

        /**
         * Clears the stored instance in both cases. It returns true only if there was one, and
         * removes the page from its manager only if it was added.
         */
        fun dismiss(): Boolean {
            if (currentPage != null) {
                if (currentPage!!.isAdded) {
                    TrendingView.dismiss()
                    FragmentLookup.remove(currentPage!!.hostFragmentManager, currentPage!!, true)
                }
                setInstance(null)
                return true
            } else {
                setInstance(null)
                return false
            }
        }


        /**
         * Does nothing without a network connection or without an instance; this method never
         * creates the first instance itself.
         */
        fun open(host: LayerFragment, defaultId: Int, position: LatLng, zoom: Float, bounds: LatLngBounds, openFrom: Int) {
            if (NetworkUtils.isConnected(host.context)) {
                val page = currentPage
                Logger.log(logTag, "MapSearchPage open instance:$page")
                if (page != null) {
                    Logger.log(logTag, "MapSearchPage open isAdded:" + page.isAdded)

                    host.findViewOnRoot<View>(R.id.search_page_container)?.bringToFront()

                    if (page.isAdded) {
                        // A page added under another host is dropped and rebuilt, without being
                        // pushed, under this host. Open then runs again on the next post, against
                        // the new instance.
                        if (page.parentFragment != host) {
                            dismiss() // clean instance
                            createInstance(host, position, zoom, bounds, openFrom, false) // create new instance
                            host.postAction {
                                open(host, defaultId, position, zoom, bounds, openFrom) // retry open
                            }
                            return
                        }
                        host.performStateChanged(false)
                        FragmentLookup.show(host.hostFragmentManager, page)
                        val view = page.requireView().findViewById<RelativeLayout>(R.id.backgroundLayout)
                        view.visibility = View.VISIBLE
                    } else {
                        host.performStateChanged(false)
                        val config = FragmentLookup.Config(false, true, true, false)
                        // The add is deferred, so it checks again that the page is still not added
                        // before adding it.
                        host.postAction {
                            // The page may have been added before this runs.
                            if (!currentPage!!.isAdded) {
                                FragmentLookup.add(host.hostFragmentManager, R.id.search_page_container, currentPage!!, config)
                            }
                        }
                    }

                    TrendingView.instance?.queryTrendingData(false)

                    DataCache.getInstance().removeWithPrefix("SearchAllPage:suggestion:")

                    // The reset must come before loadSuggestions, so this round's two countdowns
                    // are the ones that complete the barrier.
                    page.callback.reset()
                    page.loadSuggestions()

                    Analytics.trackScreen(host.activity, "Trending_View")

                    page.showBottomBar(true)
                }
            }
        }

        /**
         * Reopens on the last stored tab, or on tab 0 when none is stored.
         */
        fun openLastTab(host: LayerFragment, position: LatLng, zoom: Float, bounds: LatLngBounds, openFrom: Int) {
            val lastTabId = (DataCache.getInstance().get("last_search_tab", 0) as Number).toInt()
            open(host, lastTabId, position, zoom, bounds, openFrom)
        }
    }
}
