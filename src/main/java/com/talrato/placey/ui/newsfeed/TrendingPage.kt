/*
 * Shows a trending discover list in a recycler view, built from tags, places, user stories and
 * collections laid out in rows of three. Data comes either from the account manager's cached
 * discover response or from DiscoverApi.fetch. Both paths go through showData, which stores
 * pageToken and then has populateAdapter draw items off the lists recursively until every list is
 * empty. pageToken is shared state: empty means the next response is a fresh load, and non-empty
 * lets scrolling to the bottom fetch another page. Taps open a showroom map or a post cube
 * presenter, and onPostAction scrolls back to the tapped item when that presenter closes.
 */
package com.talrato.placey.ui.newsfeed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.TagPost
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.story.StreamlineUserStory
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.ui.home.explore.ExploreData
import com.talrato.placey.ui.home.discover.adapter.DiscoverAdapter
import com.talrato.placey.ui.home.explore.vh.DiscoverViewItem
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.profile.showroom.ShowroomMapPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AvatarLoader
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.haptic.BaseHapticPage
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.DiscoverApi
import com.google.common.collect.Multimap
import kotlinx.android.synthetic.main.trending_page.*
import org.parceler.Parcels

/**
 * Implements OnPostActionListener so that presenters opened from openDiscoverItem report their
 * close back through onPostAction.
 */
class TrendingPage: BaseHapticPage(R.layout.trending_page), PostCubePresenter.OnPostActionListener {
  /**
   * Set only through attachParent. Taps use it as the host for ShowroomMapPage and the presenters,
   * so it must be attached before any item is tapped, or the !! throws.
   */
  var parentPage: NewNewsFeedPage? = null
    private set

  var discoverAdapter: DiscoverAdapter? = null
    private set

  /**
   * The empty string marks a first page. showData reads it as a reload, and onReachBottom loads
   * nothing while it is empty. Each response replaces it with its first "pageToken" value.
   */
  var pageToken: String = ""
  fun attachParent(parent: NewNewsFeedPage): TrendingPage {
    parentPage = parent
    return this
  }

  /**
   * Casts parentFragment instead of using parentPage, so the enclosing fragment must be a
   * NewNewsFeedPage.
   */
  fun reloadParentFeed() {
    (parentFragment as NewNewsFeedPage).refreshFeedFromPage(true)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    screenName = "NewsFeedTrendingView"
    discoverAdapter = DiscoverAdapter(this, mutableListOf())
    recyclerView.run {
      layoutManager = LinearLayoutManager(context)
      itemAnimator = DefaultItemAnimator()
      addItemDecoration(AppRecyclerView.VerticalSpacingItemDecoration(DisplayUtils.dpToPx(1.5f), false, true))
      isNestedScrollingEnabled = false
      adapter = discoverAdapter
    }
    // Registered here and unregistered in onDestroy, not onDestroyView.
    registerAlwaysReceiver(broadcastReceiver, *arrayOf("ev.FeedUpdated"))
    setupRecyclerView()
    swipeRefreshLayout.setOnRefreshListener {
      refresh()
    }

    discoverAdapter!!.isLoading = true
    // A cached response is shown without a fetch. pageToken is still "" at this point, so showData
    // treats it as a reload, and later pages continue from the cached token.
    if (null != ServiceRegistry.getInstance(context).accountManager.cachedDiscover) {
      RecyclerViewKit.setLoading(recyclerView!!, true)
      showData(ServiceRegistry.getInstance(context).accountManager.cachedDiscover!!)
    }
    else {
      loadPage()
    }
  }

  override fun onFragmentInvisible() {
    super.onFragmentInvisible()
    swipeRefreshLayout.setOnLoadListener(null)
  }

  private fun setupRecyclerView() {
    val recyclerView = this.recyclerView!!
    val recyclerViewLoadListener = object : RecyclerViewKit.OnScrollToBottomListener  {
      override fun onReachBottom() {
        // Bottom-of-list loading stops whenever the last response carried an empty token.
        if (!TextUtils.isEmpty(pageToken)) {
            loadPage()
        }
      }
    }
    RecyclerViewKit.addScrollToBottomListener(recyclerView, recyclerViewLoadListener)

    // Rows whose item has a collection open the showroom map directly. All others go through
    // openDiscoverItem.
    discoverAdapter!!.setItemClickListener {
      val discoverViewItem = it as DiscoverViewItem
      val collection = discoverViewItem.collection
      if (collection != null) {
        Analytics.logEvent(event = "NewsFeedTrendingCollectionView")
        ShowroomMapPage.open(parentPage!!, collection.owner, collection)
      } else {
        Analytics.trackEvent("NewsFeed_Video_Trending")
        Analytics.logEvent(event = "NewsFeedTrendingVideoView")
        openDiscoverItem(discoverViewItem)
      }
    }
  }

  override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource:String, data: Bundle) {
    Logger.d(TAG, "onClosePresenter [$this] $viewSource")
    // Only presenters tagged "newsfeed_trending" by openDiscoverItem are handled here.
    when (viewSource) {
      "newsfeed_trending" -> {
        // scroll to the closed item and use its cell as the presenter's origin
        val current: Any? = Parcels.unwrap<Any>(data.getParcelable<Parcelable>("current_item"))
        val adapter = discoverAdapter!!
        val items = adapter.getFlattedItems(false)
        items.forEachIndexed { index, item ->
          if (current == item) {
            Logger.d(HomeMapPage.TAG, "POST_VIDEO_CLOSED>> specified item @ $index found.")
            val itemIndex = index
            // This equals index / 3 + 1. For example, index 4 gives (4 + 3) / 3 = 2.
            val rowNo = (index + 3) / 3
            recyclerView.scrollToPosition(rowNo)
            postDelayedAction({
              val location = Rect()
              (adapter.getViewAt(itemIndex - 2) ?: view)!!.getGlobalVisibleRect(location)
              presenter?.closeWithRect(this, location)
            }, 250L) // wait for the row scrolling
            return
          }
        }
        // If no item matched, the presenter closes onto the whole page view.
        presenter?.closeWithView(this, view)
      }
    }
  }

  private fun openDiscoverItem(item: DiscoverViewItem) {
    // When several fields are set, the first non-null one wins, in the order collection, user
    // story, tag post, geo info. A null target opens nothing.
    val target: Any? = when {
      item.collection != null -> item.collection
      item.userStory != null -> item.userStory
      item.tagPost != null -> item.tagPost
      item.geoInfo != null -> item.geoInfo
      else -> null
    }
    target?.run {
      val items = discoverAdapter!!.getFlattedItems(true)
      // One entry per non-null flattened item, index-aligned with recommendedItems; only TagPost
      // entries carry feeds.
      val feeds = mutableListOf<List<Post>>()
      items.filterNotNull().forEach {
        when (it) {
          is TagPost -> feeds.add(listOf(it.post))
          else -> feeds.add(mutableListOf())
        }
      }
      PostCubePresenters.openWithRecommendedDiscoverItems(this@TrendingPage, recommendedItems = items.filterNotNull(), curItem = this, adsList = emptyList(), outSuggestUsers = null).apply {
        // This tag routes the presenter's close back into onPostAction's "newsfeed_trending"
        // branch.
        this.arguments!!.putString("view_source", "newsfeed_trending")
        PostCubePresenters.open(parentPage!!, this, feeds, null)
      }
    }
  }

  private val broadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        "ev.FeedUpdated" -> {
          // The feed arrives parceled under the "data" extra. Only feeds whose owner has an avatar
          // reach the action switch.
          val feed = Parcels.unwrap<Feed>(intent.getParcelableExtra<Parcelable>("data"))
          if (feed != null && AvatarLoader.hasAvatar(feed.owner)) {
            when (intent.getStringExtra("action")) {
              "delete" -> {
              }
              "modify" -> {
              }
            }
          }
        }
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    unregisterReceiver(broadcastReceiver)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
  
  fun refresh() {
    // While a refresh is running, further calls are ignored, so the token is never reset twice.
    if (swipeRefreshLayout.isRefreshing) return

    swipeRefreshLayout.isRefreshing = true
    // Clears the rows and the token before loadPage. The response then arrives with an empty
    // token, which makes showData scroll to the top.
    postAction {
      RecyclerViewKit.resetLoadingState(recyclerView!!)
      discoverAdapter!!.run {
        clearItems()
        isLoading = true
      }
      pageToken = ""
      loadPage()
    }
  }

  private fun showData(response: Multimap<String, Any>) {
    // Read before pageToken is overwritten two lines below.
    val reload = pageToken.isEmpty()
    // Each cast needs the response to hold a List under these keys. The "pageToken" list needs at
    // least one element, or [0] throws.
    val tags = (response["tags"] as List<TagPost>).toMutableList()
    val places = (response["places"] as List<GeoInfo>).toMutableList()
    val users = (response["users"] as List<StreamlineUserStory>).toMutableList()
    val collections = (response["collections"] as List<ShowroomInfo>).toMutableList()
    pageToken = (response["pageToken"] as List<String>)[0]
    // The UI state changes run on the main thread because showData is called from the API
    // callback.
    runOnMainThread {
      discoverAdapter!!.isLoading = false
      swipeRefreshLayout.isRefreshing = false
      if (reload)
        recyclerView.scrollToPosition(0)

      populateAdapter(tags, places, users, collections)
      RecyclerViewKit.setLoading(recyclerView!!, false)
    }
  }

  /** Fills the adapter row by row; a collection goes into a mixed row while enough other items remain. **/
  private fun populateAdapter(tags: MutableList<TagPost>, places: MutableList<GeoInfo>, users: MutableList<StreamlineUserStory>, collections: MutableList<ShowroomInfo>) {
    // This empty check ends the recursion. Every pass with a non-empty list removes at least one
    // item.
    if (isAllEmpty(tags, places, users, collections)) return

    discoverAdapter!!.run {
      val rows = items
      // With no collections, or fewer than five other items, one row of three random picks is
      // added, and collections may appear in it. For example, 2 collections and 4 others go
      // through this branch. Otherwise two rows are added, and the second one holds a collection.
      if (collections.size < 1 || tags.size + places.size + users.size < 5) {
        addRow(ExploreData(1, takeNextItem(tags, places, users, collections), takeNextItem(tags, places, users, collections), takeNextItem(tags, places, users, collections)))
      } else if (rows.size % 4 == 0) {
        // The fresh empty list keeps collections out of the random picks, so here they are placed
        // only by takeCollection. At least five other items remain, so all five non-collection
        // slots get filled.
        addRow(ExploreData(1, takeNextItem(tags, places, users, mutableListOf()), takeNextItem(tags, places, users, mutableListOf()), takeNextItem(tags, places, users, mutableListOf())))
        addRow(ExploreData(2, takeCollection(collections), takeNextItem(tags, places, users, mutableListOf()), takeNextItem(tags, places, users, mutableListOf())))
      } else {
        addRow(ExploreData(1, takeNextItem(tags, places, users, mutableListOf()), takeNextItem(tags, places, users, mutableListOf()), takeNextItem(tags, places, users, mutableListOf())))
        addRow(ExploreData(3, takeNextItem(tags, places, users, mutableListOf()), takeNextItem(tags, places, users, mutableListOf()), takeCollection(collections)))
      }
    }

    // Recursion depth grows with the item count, since each pass consumes at most six items.
    populateAdapter(tags, places, users, collections)
  }

  private fun isAllEmpty(tags: MutableList<TagPost>, places: MutableList<GeoInfo>, users: MutableList<StreamlineUserStory>, collections: MutableList<ShowroomInfo>) = tags.isEmpty() && places.isEmpty() && users.isEmpty() && collections.isEmpty()

  private fun takeCollection(collections: MutableList<ShowroomInfo>): ShowroomInfo? {
    // Removes and returns the first collection. Returns null when the list is empty.
    val first = collections.firstOrNull()
    first?.run {
      collections.remove(first)
    }
    return first
  }

  private fun takeNextItem(tags: MutableList<TagPost>, places: MutableList<GeoInfo>, users: MutableList<StreamlineUserStory>, collections: MutableList<ShowroomInfo>): Any? {
    // Codes 1 to 4 stand for tags, places, users and collections. Only non-empty lists are
    // offered, so a pick always yields an item, and null comes back only when all four lists are
    // empty.
    val choices = mutableListOf<Int>()
    if (!tags.isEmpty()) {
      choices.add(1)
    }
    if (!places.isEmpty()) {
      choices.add(2)
    }
    if (!users.isEmpty()) {
      choices.add(3)
    }
    if (!collections.isEmpty()) {
      choices.add(4)
    }
    if (choices.isNotEmpty()) {
      // Each non-empty list has an equal chance, whatever its size. With 1 tag and 10 places, each
      // list has a 1/2 chance.
      val choice: Int = choices.random()

      when (choice) {
        1 -> {
          val take = tags.firstOrNull()?.also { tags.remove(it) }
          return take
        }
        2 -> {
          val take = places.firstOrNull()?.also { places.remove(it) }
          return take
        }
        3 -> {
          val take = users.firstOrNull()?.also { users.remove(it) }
          return take
        }
        4 -> {
          val take = collections.firstOrNull()?.also { collections.remove(it) }
          return take
        }
      }
    }
    return null
  }

  private fun loadPage(barrier: CompletionBarrier? = null) {
    // The loading flags are set before the request. showData or onError clears them again.
    discoverAdapter!!.isLoading = true
    RecyclerViewKit.setLoading(recyclerView!!, true)

    // An empty pageToken requests the first page. Otherwise the request continues from the last
    // response.
    DiscoverApi.fetch(
      nextToken = pageToken,
      fetchTags = true)
      .then(object : ApiCallback<Multimap<String, Any>>() {
        override fun onCompleted(source: Multimap<String, Any>) {
          showData(source)
        }

        // A failed load ends the refresh and loading states, so the list can be refreshed again.
        override fun onError(e: ResponseException) {
          runOnMainThread {
            discoverAdapter!!.isLoading = false
            swipeRefreshLayout.isRefreshing = false
            RecyclerViewKit.setLoading(recyclerView!!, false)
          }
        }
      })
  }

  companion object {
    private val TAG = TrendingPage::class.java.simpleName
  }

}
