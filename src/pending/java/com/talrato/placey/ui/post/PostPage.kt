package com.talrato.placey.ui.post

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.talrato.app.util.AppLogger
import com.talrato.app.util.HandlerUtils
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.post.utils.GestureHelper
import com.talrato.placey.ui.post.view.commentview.NewCommentView
import com.talrato.placey.ui.post.widget.MyFrameLayout
import com.talrato.placey.ui.post.widget.PostViewPager
import com.talrato.placey.util.AdsActionLauncher
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DensityUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.widget.RichTextView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.styled.NotificationBoard
import com.talrato.placey.widget.styled.SmallTipsButton
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A feed page that plays posts, turns swipes and taps into paging, pausing, comments or ad
 * actions, and pulls more posts from feedLoader.
 */
public open class PostPage<PageType> : LayerFragment(0, false), PostCubePresenter.CubeItem, ChitChatLayoutManager.Callback {

  public interface PostsLoader<PageType> {
    /**
     * The callback may hand back posts that are already loaded; queryMore drops them before
     * appending.
     */
    fun loadPosts(pagination: Pagination<PageType>, callback: (List<Post>) -> Unit)
  }

  public interface PostsListener<PageType> {
    fun onPostsLoaded(pagination: Pagination<PageType>, posts: List<Post>)
  }

  public interface Callback {
    public fun run()
  }

  private var pageSelectedListener: ((Int) -> Unit)? = null
  private var positionListener: ((Int) -> Unit)? = null
  private var scrollListener: ((Int) -> Unit)? = null
  private var visibilityListener: ((Int) -> Unit)? = null

  private var contentView: View? = null
  private var overlayView: View? = null
  private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

  var position: Int = 0

  var pageIndex: Int = 0

  private var feedCount = 0

  private var currentPost: Post? = null

  private var isViewCreated = false
  private var noMoreItems = false
  private var isPaused = false

  private var postId: String? = null

  private var isStarted = false
  private var isPageSelected = false
  private var isMuted = false

  private var feedLoader: PostsLoader<PageType>? = null

  lateinit var videoProgressObserver: VideoProgressObserver

  private var callback: Callback? = null

  private var hasShownTips = false

  private var showroomInfo: ShowroomInfo? = null

  private var cubeFaceCurrent = 0

  private var isLoading = false
  private var source: String? = null

  /**
   * Volatile, so a write on one thread is seen by reads on other threads.
   */
  @Volatile
  private var isReleased = false

  private var commentView: NewCommentView? = null
  private var loadingView: View? = null
  private var screenHeight = 0

  @Volatile
  private var pendingPosition: Int? = null

  private var isFirstLoad = false

  private var dialog: ConfirmDialog? = null

  var pageLimit = 20

  private var feedKey = ""

  @JvmField
  var posts = ArrayList<Post>()

  @JvmField
  var feedSource: Pagination<PageType> = Pagination.create(30)

  private val isQuerying = AtomicBoolean()

  private val hideLoadingRunnable = Runnable { showLoadingView() }

  @JvmField
  val videoController = PostVideoController<PageType>()

  // The parent presenter, or this page itself when it isn't hosted by one.
  private val parentLayer: LayerFragment = if (parentFragment is PostCubePresenter<*, *>) parentFragment as LayerFragment else this

  private val cubeFacePrev = 1
  private val cubeFaceNext = 2

  /**
   * Faces are 0 for current, 1 for previous and 2 for next; a page starts on the current face.
   */
  private var cubeFace = cubeFaceCurrent

  private var lastPosition = -1
  private var lastPageIndex = -1

  private val broadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
  }

  private val gestureHandler = object : GestureHelper.GestureListener {
    override fun onSwipe(startY: Int, endY: Int, direction: Int): Boolean {
      AppLogger.debug(TAG, "PostGestureHandler", "onSwipe:$direction")
      if (direction == 3) {
        // A long enough swipe down closes the page, a short one snaps it back.
        if (endY - startY > DensityUtils.dpToPx(64)) {
          (parentFragment as? PostCubePresenter<*, *>)?.setSwipeEnabled(false)
          return onBackPressed()
        }
        updatePagePosition(0, 300L)
      } else if (direction == 1) {
        HandlerUtils.post {
          // On a campaign post by someone other than the current user, a swipe up launches the ad
          // action instead of opening comments.
          if (currentPost!!.campaign.inCampaign() && currentPost!!.owner != UserConfig.getUser()) {
            currentPost?.let { post ->
              EventApi2.logEvent((post.geo.biz as User).id, "325", post.id, post.geo.place.id, post.cmpId, if (post.geo.biz.isFollowing) 1 else 0, post.adId, post.placement)

              Analytics.track("AdPost_CTASwipeUp")
              Analytics.track("AdPost_CTA")
              AdsActionLauncher.launch(requireContext(), this@PostPage, post)
              // Asset sources 3 and 4 are tracked as photo and text leads; any other value counts
              // as video.
              when (post.campaign.assetSource) {
                3 -> Analytics.track("AdPost_PhotoSponsored_Lead")
                4 -> Analytics.track("AdPost_TextSponsored_Lead")
                else -> Analytics.track("AdPost_VideoSponsored_Lead")
              }

              val page = this@PostPage
              if (page is PostListPage<*>)
                when (page.category) {
                  "poi" -> {
                    val from = page.arguments?.getInt("default_page", -1) ?: -1
                    // Tracked only once the user has paged away from the page the list opened on.
                    if (pageIndex != from) Analytics.track("HomeMap_AdISTR_CTA")
                  }
                  "profile_all_videos" -> {
                    val from = page.arguments?.getInt("position", -1) ?: -1
                    // Tracked only once the user has scrolled away from the position the list
                    // opened at.
                    if (position != from) Analytics.track("OthersProfile_AdISTR_CTA")
                  }
                  else -> {
                  }
                }
            }
            return@post
          }

          // Suggested-user posts have no comments page.
          if (currentPost!!.isSuggestUserPost) return@post

          Analytics.track("Post_CommentSwipeUp")
          openCommentsPageSimple(currentPost!!, false)
        }
      }
      // Every swipe ends here, including short swipes down and other directions, so a held pause
      // never outlasts a swipe.
      videoController.pauseRequested = false
      videoController.resumeVideo()
      return false
    }

    override fun onTapUp(vertical: Boolean): Boolean {
      AppLogger.debug(TAG, "PostGestureHandler", "onTapUp")
      videoController.pauseRequested = false
      videoController.resumeVideo()
      Analytics.track("Post_PauseEnd")
      return true
    }

    override fun onTapDown(vertical: Boolean): Boolean {
      AppLogger.debug(TAG, "PostGestureHandler", "onTapDown")
      // The video stays paused while the finger is down; onTapUp resumes it.
      videoController.pauseRequested = true
      videoController.pauseVideo(true)
      Analytics.track("Post_Pause")
      return true
    }

    override fun onDrag(startY: Int, endY: Int, state: Int): Boolean {
      if (state == 3) {
        ((parentFragment as? PostCubePresenter<*, *>)?.findViewCached(R.id.viewPager) as PostViewPager?)?.gestureHandlingEnabled = false

        val offsetY = endY - startY

        ((findViewCached(R.id.viewPost) as MyFrameLayout?)?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
          (findViewCached(R.id.viewPost) as MyFrameLayout?)?.layoutParams = it
          // Shifts the post down by the drag distance and keeps its height: a 120px drag gives top
          // 120 and bottom -120. Upward drags clamp to 0.
          it.topMargin = if (offsetY > 0) offsetY else 0
          it.bottomMargin = if (offsetY > 0) -offsetY else 0
        }
      } else if (state != 0 && state != 2) {
        ((parentFragment as? PostCubePresenter<*, *>)?.findViewCached(R.id.viewPager) as PostViewPager?)?.gestureHandlingEnabled = true
      } else {
        ((parentFragment as? PostCubePresenter<*, *>)?.findViewCached(R.id.viewPager) as PostViewPager?)?.gestureHandlingEnabled = true
        (parentFragment as? PostCubePresenter<*, *>)?.applyDragAlpha(0)
        // Without a presenter this page reports its own visibility: state 0 means shown, state 2
        // hidden.
        if (parentFragment !is PostCubePresenter<*, *>)
          if (state == 0)
            onPageShown()
          else
            onPageHidden()
      }
      return false
    }

    override fun onSingleTap(isTopHalf: Boolean): Boolean {
      AppLogger.debug(TAG, "PostGestureHandler", "onSingleTap")
      videoController.pauseRequested = false
      videoController.resumed = true
      if (parentFragment is PostCubePresenter<*, *>) {
        val vp = (parentFragment as PostCubePresenter<*, *>).findViewCached(R.id.viewPager) as PostViewPager?
        vp?.let { pager ->
          AppLogger.debug(TAG, "PostGestureHandler", "onSingleTap currentItem:${pager.currentItem}")
          // Tapping moves the pager only if the target isn't the first or last item. With 10
          // items, a bottom tap moves from items up to 7. Otherwise the tap pages the feed
          // instead.
          if ((isTopHalf && pager.currentItem > 1) || (!isTopHalf && pager.currentItem < pager.count - 2)) {
            pager.currentItem = pager.currentItem + if (isTopHalf) -1 else +1
            return true
          }
        }
      }
      return if (isTopHalf) loadPreviousFeed() else loadNextFeed()
    }
  }

  private fun findRepostTipBoard(): NotificationBoard? {
    // The first call inflates the stub; later calls find the inflated board by its id.
    return rootView.findViewById<NotificationBoard>(R.id.repostTipLayout) ?: view!!.findViewById<ViewStub>(R.id.repostTipLayoutStub).inflate() as? NotificationBoard
  }

  private fun queryMore() {
    if (noMoreItems) return
    if (!NetworkUtils.isConnected(context)) return
    AppLogger.info(TAG, "loadNextFeed0 [queryMore] { page: $pageIndex, position: $position, items: ${posts.size}, querying: ${isQuerying.get()} }")
    // Only one load may be in flight. A second call returns while the flag is set, and the network
    // and end-of-feed checks above return before the flag is taken.
    if (!isQuerying.compareAndSet(false, true)) return

    feedLoader?.loadPosts(feedSource) { result ->
      AppLogger.info(TAG, "loadNextFeed1 [queryMore] { page: $pageIndex, position: $position, items: ${posts.size}, result: ${result.size} }\nitems: ${posts.map { it.id }}\nresult: ${result.map { it.id }}")
      LoadingIndicator.dismiss()
      // Keep only the posts that aren't shown yet.
      val list = result.toMutableList()
      // Drops results equal to posts already held, so a batch of only repeats counts as the end of
      // the feed.
      list.removeAll(posts)
      if (list.isEmpty()) {
        setQueryComplete()
      } else {
        context?.let {
          // Precaches at most six new posts: 4 new posts gives 4, 10 new posts gives 6.
          VideoCacheUtils.precache(it, list, TAG + "stack", 0, list.size.coerceAtMost(6))
        }
        posts.addAll(list)
        onItemsLoaded(posts)
        // Unless pageLimit is Int.MAX_VALUE, one non-empty batch also ends querying.
        if (pageLimit != Int.MAX_VALUE) setQueryComplete()
      }
      AppLogger.info(TAG, "loadNextFeed2 [queryMore] { page: $pageIndex, position: $position, items: ${posts.size}, result: ${list.size}, no_more_items: $noMoreItems }")
      // Runs for empty batches too, so listeners hear about the end of the feed.
      notifyItemsChanged(posts)
    }
  }

  private fun findViewInsightsButton(): SmallTipsButton? {
    // The first call inflates the stub; later calls find the inflated button by its id.
    return rootView.findViewById<SmallTipsButton>(R.id.viewInsights) ?: view!!.findViewById<ViewStub>(R.id.viewInsightsStub).inflate() as? SmallTipsButton
  }

  private fun isPublishFailed(post: Post): Boolean {
    // A post with no publish task counts as not failed.
    return Publisher.getInstance(requireContext()).getTask(post.id)?.isFailed ?: false
  }

  private fun showTextAds(post: Post, isShow: Boolean) {
    // Text ads show the message in place of the video surface; the two views are always toggled in
    // opposite states.
    if (isShow) {
      (findViewCached(R.id.textAdsView) as FrameLayout).visibility = View.VISIBLE
      (findViewCached(R.id.textAds) as RichTextView).setRichText(post.msg)
      (findViewCached(R.id.textAds) as RichTextView).setOnTextClickListener { _, type, text ->
        this@PostPage.handleRichContentClick(text, type)
      }
      (findViewCached(R.id.textureView) as TextureView).visibility = View.GONE
    } else {
      (findViewCached(R.id.textureView) as TextureView).visibility = View.VISIBLE
      (findViewCached(R.id.textAdsView) as FrameLayout).visibility = View.GONE
    }
  }

  companion object {
    var sEnabled: Boolean = false

    @JvmField
    var staticIndex: Int = 0

    val TAG: String = PostPage::class.java.simpleName

    private val DEFAULT_LIMIT: Int = hashCode()
  }

}
