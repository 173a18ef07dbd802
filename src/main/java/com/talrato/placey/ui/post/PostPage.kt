/*
 * Shows a vertical stack of posts full screen, one at a time, each with its video or cover image,
 * header, description, counts and action footer, and moves through the stack on taps and swipes.
 * Posts live in the posts list, and position points at the one on screen. A PostsLoader fills the
 * list through queryMore. loadNextFeed2 and loadPreviousFeed move position and call loadFeed,
 * which starts playback, loads the cover, binds views through invalidateFeedContent and arms the
 * progress listener that runs the two- and ten-second view tasks. Inside a PostCubePresenter,
 * several gestures and end-of-list cases go to that parent instead. onCreate must run first, since
 * it reads the arguments and creates progressObserver, which loadFeed uses unchecked; onResume
 * then calls loadPosts and reloads the current post, while broadcasts, menu choices and activity
 * results update the held Post objects and redraw the views.
 */
package com.talrato.placey.ui.post

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.support.rastermill.FrameSequenceImageView
import android.text.Html
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.transition.TransitionManager
import androidx.transition.ChangeBounds
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.snackbar.Snackbar
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.app.base.DataCache
import com.talrato.app.base.ClickLock
import com.talrato.app.util.ViewResizer
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.isHashTag
import com.talrato.placey.model.isUserTag
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.PostMin
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.biz.InsightWebActivity
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.home.explore.ExploreBaseView
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.utils.GestureHelper
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.ui.post.view.PostInfoView
import com.talrato.placey.ui.post.view.commentview.NewCommentView
import com.talrato.placey.map.widget.major.MyFrameLayout
import com.talrato.placey.ui.post.widget.PostViewPager
import com.talrato.placey.ui.post.widget.VideoProgressIndicator
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.profile.showroom.ShowroomPage
import com.talrato.placey.util.AdsActionLauncher
import com.talrato.placey.util.Analytics
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.util.UserUtils
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.AppToast
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.DotPrefixTextView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.ProgressWheel
import com.talrato.placey.widget.RichTextView
import com.talrato.placey.widget.UserIconView
import com.talrato.placey.widget.color.BizColorIcon
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.gradient.GradientView
import com.talrato.placey.widget.styled.Button
import com.talrato.placey.widget.styled.NewLikeButton
import com.talrato.placey.widget.styled.NotificationBoard
import com.talrato.placey.widget.styled.SmallTipsButton
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ApiErrorReporter
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.TranslationApi
import com.talrato.sdk.api.ShowroomApi
import java.io.File
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.android.synthetic.main.post_page.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.parceler.Parcels

/**
 * Generic over PageType, the page-key type of the Pagination that feedSource hands to the
 * PostsLoader. It answers PostCubePresenter's post actions through onPostAction. It is added to
 * ChitChatLayoutManager's callbacks in onFragmentCreated and removed again in onDestroyView, so
 * chat callbacks reach it only while its view exists. Being open, it lets subclasses override
 * onClosePage, onItemsLoaded, onPageEnter, onPageExit and setMaxLineWithSeeMore.
 */
open class PostPage<PageType> : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {

  /**
   * Source of posts for this page. Only queryMore and loadFeed(callback) call it, both passing
   * feedSource; the callback gets the next batch, which queryMore filters against posts before
   * appending. setFeedLoader installs it and onDetach drops it, after which both callers do
   * nothing.
   */
  public interface PostsLoader<PageType> {
    fun loadPosts(pagination: Pagination<PageType>, callback: (List<Post>) -> Unit)
  }

    interface PostsCallback<PageType> {

        fun onPostsLoaded(pagination: Pagination<PageType>, posts: List<Post>)
    }

  /**
   * Run through feedRemovedListener, set with setPageListener: onItemsLoaded runs it after a batch
   * is appended, and onFeedRemoved runs it after the current post is taken out of posts. Wherever
   * the shown code needs the imported function Callback instead, it spells out that type's full
   * package name.
   */
  public interface Callback {
    public fun run()
  }

    interface ActionCallback {
        fun run()
    }

    interface OnActionListener {
        fun onAction()
    }

  private var pageSelectedListener: ((Int) -> Unit)? = null
    private var positionListener: ((Int) -> Unit)? = null
  private var scrollListener: ((Int) -> Unit)? = null
  private var visibilityListener: ((Int) -> Unit)? = null
    internal var contentView: View? = null
    private var overlayView: View? = null
  private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
  /**
   * Index into posts of the post on screen. onCreate takes it from the 'position' argument and,
   * after a restore, from 'item_position'; loadNextFeed2, loadPreviousFeed and onFeedRemoved move
   * it. Every load goes through getPostAt(position), so it must lie in [feedCount, posts.size) for
   * a post to show.
   */
  var position: Int = 0
  /**
   * Index of this page among its siblings, read from 'page_position'. It is compared with the
   * 'default_page' argument to defer loads of neighbouring pages and to skip some ad analytics on
   * the page first opened, and it is passed to the video controller and the player singleton.
   */
  var pageIndex: Int = 0
    /**
     * Lowest position this page may show, set by setFeedPosition. getPostAt returns null below it
     * and loadPreviousFeed never moves position under it, handing the step to the parent cube
     * instead when one exists. Example: with feedCount 2, positions 0 and 1 show nothing.
     */
    private var feedCount: Int = 0
    /**
     * The post whose views are bound. loadFeed replaces it only when the loaded post differs, and
     * many paths read it with !!, so gestures, tracking and menu actions throw if they run before
     * the first load.
     */
    var currentPost: Post? = null
  private var isViewCreated = false
  private var noMoreItems = false
  private var isPaused = false
  private var postId: String? = null
  private var isStarted = false
  private var isPageSelected = false
  private var isMuted = false
    private var feedLoader: PostsLoader<PageType>? = null
  /**
   * Created in onCreate with this page. onPause and resetPlayback check that it is initialised,
   * but loadFeed, addViewPostInsight, logViewVideo and onStop use it directly, so they rely on
   * onCreate having run.
   */
  lateinit var progressObserver: VideoProgressObserver
  private var callback: Callback? = null
  private var hasShownTips = false
    internal var showroomInfo: ShowroomInfo? = null
  /**
   * With cubeFacePrev and cubeFaceNext these values are the states of currentPageIndex for the
   * description translation: 0 shows the original and allows a request, 1 marks a request in
   * flight, and 2 means a translation or its error text is held and the link toggles between it
   * and the original.
   */
  private var cubeFaceCurrent = 0
  private var isLoading = false
  private var source: String? = null
  @Volatile
  private var isReleased = false
    private var commentView: NewCommentView? = null
  private var loadingView: View? = null
  private var screenHeight = 0
  /**
   * Checked by onQueryMore after a query finishes: when it holds a value the page advances with
   * loadNextFeed2 instead of loading the post at position.
   */
  @Volatile
  private var pendingPosition: Int? = null
  private var isFirstLoad = false
  /**
   * Cap on how far the page may go: loadNextFeed2 stops at min(posts.size, pageLimit) - 1. The
   * 'max_videos' argument or setPageSize overrides it. Any value other than Int.MAX_VALUE also
   * makes queryMore mark the query complete after its first non-empty batch. Example: limit 20
   * with 30 posts loaded makes 19 the last reachable position.
   */
  var pageLimit = 20
    /**
     * Screen name saved from Analytics.currentScreen when the page becomes invisible, and logged
     * again as the screen when it becomes visible after that.
     */
    var feedKey: String = ""
  /**
   * Posts in display order for this page. queryMore appends to it, onFeedRemoved and onFeedUpdated
   * change it, onSaveInstanceState writes it as 'items' and onCreate restores it; openPost fills
   * it before the page starts.
   */
  @JvmField
  var posts = ArrayList<Post>()
  /**
   * The same Pagination object is passed to every PostsLoader.loadPosts call.
   */
  @JvmField
  var feedSource: Pagination<PageType> = Pagination.create(30)
    /**
     * Guards queryMore so only one loader request is open: compareAndSet claims it and onQueryMore
     * releases it once the batch is handled. If the loader never calls back, the flag stays set
     * and every later queryMore returns early.
     */
    private val isQuerying = AtomicBoolean(false)
  /**
   * Runs showLoadingView2. hideLoadingView removes this runnable from the queue, so a queued run
   * cannot show the loading view again after it was hidden.
   */
  val hideLoadingRunnable = Runnable { showLoadingView2() }
  /**
   * Playback control for this page. onCreate binds it with pageIndex, onFragmentCreated makes it
   * the texture view's surface listener, and onDetach releases it. isPauseRequested is set by
   * press-and-hold and cleared by taps, swipes and resetPlayback.
   */
  @JvmField
  val videoController = PostVideoController<PageType>()
    /**
     * The layer that closes when this page closes: the PostCubePresenter parent when there is one,
     * else this page. Set in onCreate, so onClosePage and onPostAction must not run before that.
     */
    private lateinit var parentLayer: LayerFragment
  private val cubeFacePrev = 1
    internal val cubeFaceNext = 2
  private var cubeFace = cubeFaceCurrent
  private var lastPosition = -1
  private var lastPageIndex = -1
    /**
     * Registered in onFragmentCreated for the actions listed there. An intent whose component
     * short class name is '.SignInActivity' first purges the feed cache; every intent is then
     * handled by a new PostPageBroadcastReceiver built for this page.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.log(TAG, "PostPage.onReceive: component: ${intent.component}, extra: ${intent.extras?.keySet()}")
            if (intent.component?.shortClassName.equals(".SignInActivity")) {
                FeedUtils.purgeCache(context)
            }
            PostPageBroadcastReceiver(this@PostPage).onReceive(context, intent)
        }
    }
  /**
   * Gesture callbacks for the post area and the suggestion cards. Swipes close the page or open
   * the ad action or comments, press-and-hold pauses, drags slide the post down, and single taps
   * step through posts by screen half.
   */
  private val gestureHandler = object : GestureHelper.GestureListener {
    override fun onSwipe(startY: Int, endY: Int, direction: Int): Boolean {
      Logger.debug(TAG, "PostGestureHandler", "onSwipe:$direction")
      // Direction 3 is the downward swipe handled below; direction 1, which the analytics name a
      // swipe up, launches the ad action for another user's campaign post or opens comments. Any
      // other direction only resumes playback.
      if (direction == 3) {
        // A long enough swipe down closes the page, a short one snaps it back.
        if (endY - startY > DisplayUtils.dpToPx(64)) {
          (parentFragment as? PostCubePresenter<*, *>)?.setSwipeEnabled(false)
          return onBackPressed()
        }
        // A short downward swipe animates the post back from the offset onDrag gave it to a top
        // margin of 0 over 300 ms.
        animateTopMargin(0, 300L)
      } else if (direction == 1) {
        // The body runs through ClickLock.tryLock; return@tryLock leaves only that body, so the
        // pause-flag reset and resume after it still run.
        ClickLock.tryLock {
          // currentPost!! throws when no post is bound. A campaign post owned by someone else
          // takes the ad path; other posts fall through to the comment path.
          if (currentPost!!.campaign.inCampaign() && currentPost!!.owner != UserConfig.getUser()) {
            // Logs an event coded '325' with the post's business, place, campaign and ad ids, a 1
            // or 0 follow flag and the placement, then logs the CTA analytics and starts the ad
            // action through AdsActionLauncher.
            currentPost?.let { post ->
              EventApi2.logEvent(post.geo.biz.id, "325", post.id, post.geo.place.id, post.cmpId, if (post.geo.biz.isFollowing) 1 else 0, post.adId, post.placement)

              Analytics.logEvent("AdPost_CTASwipeUp")
              Analytics.logEvent("AdPost_CTA")
              AdsActionLauncher.launch(requireContext(), this@PostPage, post)
              when (post.campaign.assetSource) {
                Campaign.ASSET_SOURCE_PIC_ADS -> Analytics.logEvent("AdPost_PhotoSponsored_Lead")
                Campaign.ASSET_SOURCE_TEXT_ADS -> Analytics.logEvent("AdPost_TextSponsored_Lead")
                else -> Analytics.logEvent("AdPost_VideoSponsored_Lead")
              }

              val page = this@PostPage
              // Extra CTA events only for a PostListPage: a 'poi' source logs when pageIndex
              // differs from the 'default_page' argument, a 'profile_all_videos' source when
              // position differs from the 'position' argument. A missing argument gives -1, which
              // never equals a valid index, so the event then always logs.
              if (page is PostListPage<*>)
                when (page.viewSource) {
                  "poi" -> {
                    val from = page.arguments?.getInt("default_page", -1) ?: -1
                    if (pageIndex != from) Analytics.logEvent("HomeMap_AdISTR_CTA")
                  }
                  "profile_all_videos" -> {
                    val from = page.arguments?.getInt("position", -1) ?: -1
                    if (position != from) Analytics.logEvent("OthersProfile_AdISTR_CTA")
                  }
                  else -> {
                  }
                }
            }
            return@tryLock
          }

          // Suggested-user posts take no comment swipe.
          if (currentPost!!.isSuggestUserPost) return@tryLock

          Analytics.logEvent("Post_CommentSwipeUp")
          openCommentsPageSimple(currentPost!!, false)
        }
      }
      // Every swipe that did not close the page ends here, clearing a held pause and resuming;
      // returning false leaves the event unconsumed.
      videoController.isPauseRequested = false
      videoController.resumeVideo()
      return false
    }

    // Press-and-hold: onTapDown pauses and sets isPauseRequested, onTapUp clears it and resumes,
    // each logging its own analytics event. Both consume the event by returning true.
    override fun onTapUp(vertical: Boolean): Boolean {
      Logger.debug(TAG, "PostGestureHandler", "onTapUp")
      videoController.isPauseRequested = false
      videoController.resumeVideo()
      Analytics.logEvent("Post_PauseEnd")
      return true
    }

    override fun onTapDown(vertical: Boolean): Boolean {
      Logger.debug(TAG, "PostGestureHandler", "onTapDown")
      videoController.isPauseRequested = true
      videoController.pauseVideo(true)
      Analytics.logEvent("Post_Pause")
      return true
    }

    // State 3 is the live drag: it stops the parent pager taking gestures and shifts the post down
    // by the drag distance. States 0 and 2 end the drag, re-enable the pager and reset its drag
    // alpha; without a cube parent they also call onPageEnter for 0 or onPageExit for 2. Other
    // states only re-enable the pager.
    override fun onDrag(startY: Int, endY: Int, state: Int): Boolean {
      if (state == 3) {
        ((parentFragment as? PostCubePresenter<*, *>)?.findViewCached(R.id.viewPager) as PostViewPager?)?.gestureHandlingEnabled = false

        // The top margin follows the downward distance and the bottom margin its negative, so the
        // view moves without changing height; an upward drag leaves both at 0. Example: startY 400
        // and endY 520 give margins 120 and -120.
        val offsetY = endY - startY

        ((findViewCached(R.id.viewPost) as MyFrameLayout?)?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
          (findViewCached(R.id.viewPost) as MyFrameLayout?)?.layoutParams = it
          it.topMargin = if (offsetY > 0) offsetY else 0
          it.bottomMargin = if (offsetY > 0) -offsetY else 0
        }
      } else if (state != 0 && state != 2) {
        ((parentFragment as? PostCubePresenter<*, *>)?.findViewCached(R.id.viewPager) as PostViewPager?)?.gestureHandlingEnabled = true
      } else {
        ((parentFragment as? PostCubePresenter<*, *>)?.findViewCached(R.id.viewPager) as PostViewPager?)?.gestureHandlingEnabled = true
        (parentFragment as? PostCubePresenter<*, *>)?.applyDragAlpha(0)
        if (parentFragment !is PostCubePresenter<*, *>)
          if (state == 0)
            onPageEnter()
          else
            onPageExit()
      }
      return false
    }

    // Top-half taps go back, bottom-half taps go forward. In a cube the outer pager moves first
    // while it is away from its edges: back while currentItem > 1, forward while currentItem <
    // count - 2. Example: with 10 pages a bottom tap pages the pager from any item up to 7; at
    // item 8 it falls through to loadNextFeed2.
    override fun onSingleTap(isTopHalf: Boolean): Boolean {
      Logger.debug(TAG, "PostGestureHandler", "onSingleTap")
      videoController.isPauseRequested = false
      // Marks the controller resumed and drops any held pause before the tap is handled.
      videoController.isResumed = true
      if (parentFragment is PostCubePresenter<*, *>) {
        val vp = (parentFragment as PostCubePresenter<*, *>).findViewCached(R.id.viewPager) as PostViewPager?
        vp?.let { pager ->
          Logger.debug(TAG, "PostGestureHandler", "onSingleTap currentItem:${pager.currentItem}")
          if ((isTopHalf && pager.currentItem > 1) || (!isTopHalf && pager.currentItem < (pager.adapter?.count ?: 0) - 2)) {
            pager.currentItem = pager.currentItem + if (isTopHalf) -1 else +1
            return true
          }
        }
      }
      return if (isTopHalf) loadPreviousFeed() else loadNextFeed2()
    }
  }
    /**
     * Set through setOnPageDoneListener. loadPreviousFeed calls it with the index before the new
     * position, showUploadFailed hands it to the player's presenter as onPageChange, and
     * getCommentsPageCallback returns it.
     */
    var pageChangeListener: ((Int) -> Unit)? = null
    private var descriptionLayoutListener: OnGlobalLayoutListener? = null
    private var isPageActive: Boolean = false
    internal var adsContainer: View? = null
    private var contextMenuUsed: Boolean = false
    /**
     * Set true only by setQueryComplete. loadNextFeed2 and onResume read it as the sign that no
     * further query will add posts, so reaching the end closes the page or moves to the next cube
     * page instead of waiting.
     */
    var isVisibleToUser: Boolean = false
    private var hasStarted: Boolean = false
    /**
     * True while the description shows descriptionOverride instead of the post's own text.
     * updateTextView sets it, the translation toggle flips it, and invalidateFeedContent resets it
     * for each newly bound non-suggestion post.
     */
    @Volatile
    internal var feedLoading = false
    private var demoMode = false
    private var baseTopMargin: Int = 0
    internal var hasFocus: Boolean = false
    /**
     * Text shown in place of the description while feedLoading is true: the translation or the
     * error message. updateDescription reads it with !!, so feedLoading must not be true while it
     * is null.
     */
    internal var descriptionOverride: String? = null
    /**
     * Translation state, one of cubeFaceCurrent, cubeFacePrev or cubeFaceNext.
     * toggleDescriptionTranslation advances it, updateTextView sets the held state and
     * showTextureView2 puts it back to initialPage.
     */
    internal var currentPageIndex: Int = 0
    private var fromJourney: Boolean = false
    /**
     * loadFeed preloads and cancels video caches against this list, indexing it with position,
     * while navigation and getPostAt use posts.
     */
    @JvmField var items = ArrayList<Post>()
    private var currentPage = 0
    private var currentPosition = 0
    private var initialized = false
    /**
     * Set by setOnPageScrollListener and called by loadPreviousFeed with the requested index, even
     * when that index was clamped to feedCount.
     */
    private var onPageScrollListener : ((position: Int) -> Unit)? = null
    /**
     * Set by setOnPageEndListener. queryMore calls it with the new list size after each batch;
     * loadNextFeed2 calls it with position + 1 when that index is still within reach.
     */
    private var onPageChangedCallback : ((position: Int) -> Unit)? = null
    private var popinHint: String? = null
    private var isCommentOpen: Boolean = false
    private var feedRemovedListener : Callback? = null
    /**
     * Position at which loadNextFeed2 asks the ProfilePageNew callback fragment for in-stream
     * items; set by setPendingIndex and cleared after one request.
     */
    @Volatile private var lastAdPositionForProfile : Int? = null
    /**
     * Set by setOnPageIndexListener and called by loadNextFeed2 with each new position;
     * onPageReadyCallback returns it.
     */
    private var onNextPosition : ((position: Int) -> Unit)? = null
    private var loadingDialog: ConfirmDialog? = null
    private var hasHint: Boolean = false
    private var pagePosition: Int = 0
    /**
     * Holds 0 unless assigned, the same value as cubeFaceCurrent; showTextureView2 copies it into
     * currentPageIndex.
     */
    private var initialPage : Int = 0
    private var onPositionChangedListener: ((Int) -> Unit)? = null
    private var pageView: View? = null
    private var isPagePending: Boolean = false
    /**
     * Post at position, or null when position is outside [feedCount, posts.size).
     */
    val currentItem: Post?
        get() = getPostAt(position)
    /**
     * The same listener object as gestureHandler, returned by getGestureHelper.
     */
    private val gestureHelper: GestureHelper.GestureListener = gestureHandler

  /**
   * Finds the repost tip board, inflating its stub on first use. Later calls find the board by id,
   * which needs the inflated layout to carry the repostTipLayout id; view!! throws when the page
   * has no view.
   */
  private fun findRepostTipBoard(): NotificationBoard? {
    return rootView.findViewById<NotificationBoard>(R.id.repostTipLayout) ?: view!!.findViewById<ViewStub>(R.id.repostTipLayoutStub).inflate() as? NotificationBoard
  }

  /**
   * Fetches the next batch through the loader and appends what is new. It returns early with
   * noMoreItems set, without a network connection, or while another request is open. Each handled
   * batch ends in onQueryMore, which releases isQuerying and decides on the main thread what to
   * load next.
   */
  private fun queryMore() {
    if (noMoreItems) return
    if (!NetworkUtils.isConnected(context)) return
    Logger.info(TAG, "loadNextFeed0 [queryMore] { page: $pageIndex, position: $position, items: ${posts.size}, querying: ${isQuerying.get()} }")
    if (!isQuerying.compareAndSet(false, true)) return

    feedLoader?.loadPosts(feedSource) { result ->
      Logger.info(TAG, "loadNextFeed1 [queryMore] { page: $pageIndex, position: $position, items: ${posts.size}, result: ${result.size} }\nitems: ${posts.map { it.id }}\nresult: ${result.map { it.id }}")
      // Dismisses the shared loading indicator, which loadNextFeed2 shows while it waits at the
      // end of the list.
      LoadingIndicator.dismiss()
      // Keep only the posts that aren't shown yet.
      val list = result.toMutableList()
      // removeAll compares with Post equality, so posts already held are dropped. Example: a
      // result [A, B, C] against posts [X, B] leaves [A, C].
      list.removeAll(posts)
      // A batch with nothing new marks the query complete, so reaching the end later closes the
      // page or switches cube pages instead of waiting.
      if (list.isEmpty()) {
        setQueryComplete()
      } else {
        context?.let {
          // Starts caching videos for the batch over the range 0 to at most 6, under the same TAG
          // + 'stack' key that loadFeed uses and onClosePage shuts down. Example: 10 new posts
          // pass the range 0 to 6.
          VideoCacheUtils.cachePostsInRange(it, list, TAG + "stack", 0, list.size.coerceAtMost(6))
        }
        posts.addAll(list)
        onItemsLoaded(posts)
        // Even after a non-empty batch, any finite pageLimit marks the query complete; only
        // Int.MAX_VALUE keeps later queries open.
        if (pageLimit != Int.MAX_VALUE) setQueryComplete()
      }
      Logger.info(TAG, "loadNextFeed2 [queryMore] { page: $pageIndex, position: $position, items: ${posts.size}, result: ${list.size}, no_more_items: $noMoreItems }")
      // The size callback fires for empty batches too; onQueryMore then receives only the new
      // posts.
      onPageChangedCallback?.invoke(posts.size)
      onQueryMore(list)
    }
  }

  /**
   * Same stub pattern as findRepostTipBoard, for the insights button; view!! throws without a
   * view.
   */
  private fun findViewInsightsButton(): SmallTipsButton? {
    return rootView.findViewById<SmallTipsButton>(R.id.viewInsights) ?: view!!.findViewById<ViewStub>(R.id.viewInsightsStub).inflate() as? SmallTipsButton
  }

  /**
   * False when the publisher holds no task for the post.
   */
  private fun isPublishFailed(post: Post): Boolean {
    return Publisher.getInstance(requireContext()).getTask(post.id)?.isFailed ?: false
  }

  /**
   * isShow defaults to whether the campaign uses a text asset. When shown, the message text
   * replaces the video texture and its rich-text clicks go to handleRichContentClick; otherwise
   * the texture shows and the text view hides. The cached views are cast without null checks, so
   * they must exist.
   */
  private fun showTextAds(post: Post, isShow: Boolean = post.campaign.isAdsTextAsset()) {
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

    /**
     * Collapses the expanded description, the reverse of expandDescription. Mask, mask click
     * target and translation link hide, the geoinfo container fades back in, and the footer
     * returns either in uploading form, while the uploading view shows, or with the action bar and
     * counts. The collapse to two lines starts after 10 ms and the see-more text is rebuilt after
     * 300 ms.
     */
    private fun showContent() {
        val fadeInAnimation = AlphaAnimation(0f, 1f)
        fadeInAnimation.duration = 200
        fadeInAnimation.interpolator = LinearInterpolator()

        val fadeOutAnimation = AlphaAnimation(1f, 0f)
        fadeOutAnimation.duration = 200
        fadeOutAnimation.interpolator = LinearInterpolator()

        requireView().findViewById<View>(R.id.maskView).visibility = View.GONE
        requireView().findViewById<View>(R.id.maskClickView).visibility = View.GONE
        requireView().findViewById<View>(R.id.seeDescriptionTranslationTextView).visibility = View.GONE

        requireView().findViewById<VideoProgressIndicator>(R.id.progressIndicator).setDrawMask(false)

        requireView().findViewById<View>(R.id.geoinfo_view_container).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.maskView).startAnimation(fadeOutAnimation)
        requireView().findViewById<View>(R.id.seeDescriptionTranslationTextView).startAnimation(fadeOutAnimation)
        requireView().findViewById<View>(R.id.geoinfo_view_container).startAnimation(fadeInAnimation)

        // Campaign posts by other users show the CTA instead of the action bar, so the bar is not
        // brought back for them.
        val showSponsorOrPromoter = currentPost?.campaign?.inCampaign() == true && currentPost?.owner != UserConfig.getUser()

        val showUploading = contentView?.visibility == View.VISIBLE

        // contentView is the inflated uploading view; while it is visible the post is still
        // publishing.
        if (showUploading) {
            showUploadingState()
            requireView().findViewById<View>(R.id.uploadingLayout).startAnimation(fadeInAnimation)
            requireView().findViewById<View>(R.id.functionsLayout).clearAnimation()

        } else {
            requireView().findViewById<View>(R.id.uploadingLayout).clearAnimation()

            if (!showSponsorOrPromoter) {
                requireView().findViewById<View>(R.id.functionsLayout).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.functionsLayout).startAnimation(fadeInAnimation)
            }

            // Recounts first, so only the counts that invalidateCounts leaves visible are faded
            // in.
            invalidateCounts()
            if (requireView().findViewById<AppTextView>(R.id.viewsCountTextView).visibility == View.VISIBLE) {
                requireView().findViewById<View>(R.id.viewsCountTextView).startAnimation(fadeInAnimation)
            }
            if (requireView().findViewById<DotPrefixTextView>(R.id.likesCountTextView).visibility == View.VISIBLE) {
                requireView().findViewById<View>(R.id.likesCountTextView).startAnimation(fadeInAnimation)
            }
            if (requireView().findViewById<DotPrefixTextView>(R.id.repostsCountTextView).visibility == View.VISIBLE) {
                requireView().findViewById<View>(R.id.repostsCountTextView).startAnimation(fadeInAnimation)
            }
        }

        // The bounds change animates the bottom panel while the description shrinks to two lines;
        // it is posted, so it runs after the visibility changes above.
        val transitionSet = ChangeBounds()
        transitionSet.setInterpolator(AccelerateDecelerateInterpolator())
        transitionSet.setDuration(200)
        postDelayedAction({
            TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.postBottomView), transitionSet)
            requireView().findViewById<RichTextView>(R.id.descriptionTextView).maxLines = 2
        }, 10)

        // After the 200 ms animations, rebuilds the description in its two-line see-more form.
        postDelayedAction({
            updateDescription(false)
        }, 300)
    }

    /**
     * Does nothing until a post is bound.
     */
    private fun setupGeoinfo() {
        setupGeoinfo(currentPost ?: return)
    }

    /**
     * Footer for a post that is neither failed nor uploading: recounts, hides the uploading strip,
     * then shows the CTA for another user's campaign post or the action bar otherwise. In the CTA
     * case the bar goes INVISIBLE rather than GONE, so it keeps its space.
     */
    private fun updateActionLayouts() {
        invalidateCounts()

        requireView().findViewById<FrameLayout>(R.id.uploadingLayout).visibility = View.GONE

        val showSponsorOrPromoter = currentPost?.campaign?.inCampaign() == true && currentPost?.owner != UserConfig.getUser()
        if (showSponsorOrPromoter) {
            requireView().findViewById<FrameLayout>(R.id.functionsLayout).visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ctaLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(R.id.functionsLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ctaLayout).visibility = View.GONE
        }
    }

    /**
     * Adds the status-bar height less hHeader to the header's top margin, and the same amount to
     * the suggestion overlay's, only while the header margin is below that amount, so repeated
     * calls add it once. Example: status bar 72 and hHeader 24 give 48; a margin of 0 becomes 48,
     * and a second call sees 48 and changes nothing.
     */
    private fun setHeaderPadding(hHeader: Int) {
        val statusBarHeight = DisplayUtils.getStatusBarHeight() - hHeader
        Logger.debug(TAG, "setHeaderPadding statusBarHeight:$statusBarHeight")
        val headerLayoutParams = requireView().findViewById<View>(R.id.headerView).layoutParams as ViewGroup.MarginLayoutParams
        if (headerLayoutParams.topMargin < statusBarHeight) {
            headerLayoutParams.topMargin = headerLayoutParams.topMargin + statusBarHeight
            requireView().findViewById<View>(R.id.headerView).layoutParams = headerLayoutParams

            val overlayLayoutParams = overlayView?.layoutParams as? ViewGroup.MarginLayoutParams
            if (overlayLayoutParams != null) {
                overlayLayoutParams.topMargin += statusBarHeight
                overlayView!!.layoutParams = overlayLayoutParams
            }
        }
    }

    // 設定初始開啟的 page
    private fun setInitialPosition(pos: Int) {
        Logger.debug(TAG, "- set initial position: $pos")
        position = pos
    }

    /**
     * Shows the failed-upload view, inflating its stub into adsContainer on first use. A tap on
     * the view goes to PublishClickListener; its left area and its more button open the context
     * menu.
     */
    private fun showUploadFailed(post: Post) {
        if (adsContainer == null) {
            adsContainer = view!!.findViewById<ViewStub>(R.id.postUploadFailedViewStub).inflate()
        }

        adsContainer?.apply {
            visibility = View.VISIBLE
            setOnClickListener(PublishClickListener(this, this@PostPage, post))

            findViewById<View>(R.id.ffLeftLayout).setOnClickListener { v -> openContextMenu2(v) }
        }

        // The more button also clears contextMenuUsed and hands pageChangeListener to the player's
        // presenter on each tap.
        view?.findViewById<AppImageView>(R.id.uploadFailedMoreBtn)?.setOnClickListener { v ->
            // status 2 marks an ad post
            if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
                Analytics.logEvent("AdPost_MoreClick")
            } else {
                Analytics.logEvent("Post_MoreClick")
            }

            openContextMenu2(v)

            contextMenuUsed = false
            TalratoPlayers.getInstance().presenter.onPageChange = pageChangeListener
        }
    }

    /**
     * Shows the uploading view, inflated on first use, with the publish task's progress on the
     * wheel, or 0 when no task exists. Progress is multiplied by 3.6, so 50 becomes 180 and 100
     * becomes 360.
     */
    private fun showUploading(post: Post) {
        if (contentView == null) {
            contentView = view!!.findViewById<ViewStub>(R.id.postUploadingViewStub).inflate()
        }

        contentView?.apply {
            visibility = View.VISIBLE

            Publisher.getInstance(requireContext()).getTask(post.id)?.let {
                findViewById<ProgressWheel>(R.id.progress_wheel).progress = (it.progress * 3.6f).toInt()
            } ?: run {
                findViewById<ProgressWheel>(R.id.progress_wheel).progress = 0
            }
        }
    }

    /**
     * With replies, the comment bar hint carries the compact reply count; without, the plain
     * comment hint shows.
     */
    private fun updateCommentHint(post: Post) {
        val feedbackCount = post.count.replies
        if (feedbackCount > 0) {
            view?.findViewById<AppTextView>(R.id.commentTextView)?.hint = getString(R.string.comment_with, "${formatCompactNumber(feedbackCount)}")
        } else {
            view?.findViewById<AppTextView>(R.id.commentTextView)?.hint = getString(R.string.comment)
        }
    }

    /**
     * No-op without a bound post. Views are counted first because the likes and repost labels
     * choose padding and dot from the views label's visibility.
     */
    private fun invalidateCounts() {
        currentPost?.let {
            invalidateViewsCount(it)
            invalidateLikesCount(it)
            invalidateRepostCount(it)
        }
    }

    /**
     * Resets the CTA to a transparent background and light label, the starting colours of the fade
     * that runs two seconds into playback. The label comes from the string resource named
     * 'post_sponsor_button_' plus actionType; a lookup that throws Resources.NotFoundException
     * falls back to the '01' label, and an empty actionType keeps the current text.
     */
    private fun updateCta(post: Post) {
        view?.findViewById<LinearLayout>(R.id.ctaLayout)?.apply {
            clearAnimation()
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.VISIBLE

            context?.let {
                if (post.actionType.isNotEmpty()) {
                    try {
                        val id = DisplayUtils.getResourceId(it, "string", "post_sponsor_button_" + post.actionType)
                        findViewById<AppTextView>(R.id.ctaTextView).text = it.getString(id)
                    } catch (exception: Resources.NotFoundException) {
                        findViewById<AppTextView>(R.id.ctaTextView).text = it.getString(R.string.post_sponsor_button_01)
                    }
                }
            }

            setOnClickListener(AdCtaClickListener(this, this@PostPage, post))
        }

        // text and icon color
        view?.findViewById<AppTextView>(R.id.ctaTextView)?.apply {
            setTextColor(resources.getColor(R.color.label_dark_l1))
        }
        view?.findViewById<AppImageView>(R.id.ctaImageView)?.apply {
            imageTintList = ColorStateList.valueOf(resources.getColor(R.color.label_dark_l1))
        }
    }

    /**
     * Shows or hides the page's views for [post]: the suggested-users board
     * for a suggest-user post, otherwise the post content with its actions.
     */
    internal fun invalidateFeedContent(post: Post?) {
        // Returns without touching views when detached or given no post.
        if (!isAdded() || null == post) {
            return
        }

        // demo content for a text-ad campaign post
        if (demoMode) {
            // These writes change the Post object itself, so every holder of the same instance
            // sees the demo campaign values.
            post.cmpId = "-1"
            post.cmpStatus = Campaign.STATUS_ACTIVE
            post.actionType = "01"
            post.bizUrl = "www.google.com"
            post.cmpOwner = post.owner
            post.msg = "Come try out our new flavors! Honey rosemary and mint."
            post.campaign.cmpType = 2
        }

        val viewTop: RelativeLayout = findViewCached(R.id.viewTop) as RelativeLayout
        viewTop.visibility = if (post.isSuggestUserPost) View.GONE else View.VISIBLE

        // Suggested-user posts replace the video with the suggestion overlay and return below,
        // skipping the header, footer, like, share and comment bindings of normal posts.
        if (post.isSuggestUserPost) {
            Logger.debug(TAG, "invalidateFeedContent instream_suggestion")
            val ctaLayout: LinearLayout = findViewCached(R.id.ctaLayout) as LinearLayout
            ctaLayout.visibility = View.GONE
            showTextAds(post, false)

            // The overlay is created and shifted once; its top margin grows by the status-bar
            // height less baseTopMargin. Example: a status bar of 72 on a phone, where the base is
            // 0, adds 72; on a tablet the base is the status-bar height, so it adds 0.
            if (overlayView == null) {
                overlayView = getInstreamSuggestionView()
                val lp = overlayView?.layoutParams
                if (lp is ViewGroup.MarginLayoutParams) {
                    lp.topMargin += DisplayUtils.getStatusBarHeight() - baseTopMargin
                    overlayView!!.layoutParams = lp
                }
            }

            // Each call adds another layout listener. It returns and stays registered while any
            // anchor view is missing; once all four anchors have positive bounds it may resize the
            // cards and then removes itself.
            overlayView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
                OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val suggestTextLayout =
                        findViewCached(R.id.suggest_textLayout) as FrameLayout?
                    val suggestion1 = findViewCached(R.id.suggestion1)
                    val suggestion2 = findViewCached(R.id.suggestion2)
                    val suggestion3 = findViewCached(R.id.suggestion3)
                    val refreshSuggestion =
                        findViewCached(R.id.refresh_suggestion) as ImageView?

                    if (suggestTextLayout == null || suggestion1 == null || suggestion2 == null || suggestion3 == null || refreshSuggestion == null) {
                        return
                    }

                    Logger.debug(
                        TAG, "invalidateFeedContent suggest_textLayout.bottom:${suggestTextLayout.bottom} suggestion1.top:${suggestion1.top} suggestion3.bottom:${suggestion3.bottom} refresh_suggestion.top:${refreshSuggestion.top}"
                    )

                    // offsetT is the gap between the heading and the first card; offsetB is the
                    // gap between the third card and the refresh button.
                    if (suggestTextLayout.bottom > 0 && suggestion1.top > 0 && suggestion3.bottom > 0 && refreshSuggestion.top > 0) {
                        val offsetT = (suggestion1.top - suggestTextLayout.bottom)
                        val offsetB = (refreshSuggestion.top - suggestion3.bottom)

                        Logger.debug(
                            TAG,
                            "invalidateFeedContent offsetT:$offsetT offsetB:$offsetB"
                        )

                        // Here the text-ad view follows the campaign's text-asset flag.
                        showTextAds(post)

                        // Resizing happens only when a gap falls outside 12 to 24 dp. Example at
                        // density 3: diff is 36 px, so gaps of 40 and 50 px keep the layout, while
                        // a gap of 20 px triggers resizing.
                        val diff = DisplayUtils.dpToPx(12)
                        if (offsetT < diff || offsetB < diff || offsetT > diff * 2 || offsetB > diff * 2) {
                            val width1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_width_big)
                            val height1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_height_big)
                            val icon1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_icon_size_big)
                            val bi1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_bizicon_size)
                            val p1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_post_size_big)
                            val ph1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_post_height_big)
                            val cardsHeight = resources.getDimensionPixelSize(
                                R.dimen.suggestion_board_height_big
                            ) * 3

                            // ratio of the free space to the cards' full height
                            val p =
                                ((refreshSuggestion.top - suggestTextLayout.bottom) - diff * 4) / cardsHeight.toFloat()
                            // p, computed just above, is the space between heading and refresh
                            // button, less four gaps, over three big-card heights. Example: (1500
                            // - 300 - 144) over 3 × 400 gives p = 0.88. i shrinks the icon by the
                            // absolute height the card lost: icon 150 and card 400 lose 48, so i =
                            // 102 / 150 = 0.68.
                            val i =
                                (icon1 - height1 * (1 - p)) / icon1
                            // Card width and height scale by p; with p = 0.88 a 300 × 400 card
                            // becomes 264 × 352.
                            val w = width1 * p
                            val h = (height1 * p).toInt()

                            suggestion1.layoutParams.width = w.toInt()
                            suggestion1.layoutParams.height = h

                            val margins =
                                suggestion1.layoutParams as? ViewGroup.MarginLayoutParams

                            // The first card's bottom margin becomes one gap plus its new height;
                            // the third card later gets the same value as its top margin.
                            margins?.bottomMargin =
                                diff + suggestion1.layoutParams.height

                            val postLayout1 =
                                suggestion1.findViewById<View>(R.id.postLayout)
                            postLayout1.layoutParams.width = (p1 * p).toInt()
                            // The thumbnail width and the two half-thumbnail heights scale by p
                            // like the card.
                            val f = (ph1 * p).toInt()
                            suggestion1.findViewById<View>(R.id.userPost_up).layoutParams.height = f
                            suggestion1.findViewById<View>(R.id.userPost_down).layoutParams.height =
                                f


                            val iconLayout1 =
                                suggestion1.findViewById<View>(R.id.iconLayout)
                            iconLayout1.layoutParams.width = (icon1 * i).toInt()
                            // The icon area stays 20 dp taller than it is wide.
                            iconLayout1.layoutParams.height =
                                iconLayout1.layoutParams.width + DisplayUtils.dpToPx(
                                    20
                                )

                            suggestion1.findViewById<View>(R.id.userIconLayout).layoutParams.height =
                                (icon1 * i).toInt()

                            val userIconView =
                                suggestion1.findViewById<UserIconView>(R.id.userIconView)
                            userIconView.layoutParams.height = (icon1 * i).toInt()

                            val bizColorIcon1 =
                                suggestion1.findViewById<BizColorIcon>(R.id.bizColorIcon)
                            bizColorIcon1.layoutParams.width = (bi1 * i).toInt()
                            bizColorIcon1.layoutParams.height = (bi1 * i).toInt()

                            // Cards 2 and 3 copy every size from card 1, so the three stay
                            // identical.
                            suggestion2.layoutParams.width = suggestion1.layoutParams.width
                            suggestion2.layoutParams.height =
                                suggestion1.layoutParams.height
                            suggestion2.findViewById<View>(R.id.postLayout).layoutParams.width =
                                suggestion1.findViewById<View>(R.id.postLayout).layoutParams.width
                            suggestion2.findViewById<View>(R.id.userPost_up).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userPost_up).layoutParams.height
                            suggestion2.findViewById<View>(R.id.userPost_down).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userPost_down).layoutParams.height
                            suggestion2.findViewById<View>(R.id.iconLayout).layoutParams.width =
                                suggestion1.findViewById<View>(R.id.iconLayout).layoutParams.width
                            suggestion2.findViewById<View>(R.id.iconLayout).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.iconLayout).layoutParams.height
                            suggestion2.findViewById<View>(R.id.userIconLayout).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userIconLayout).layoutParams.height
                            suggestion2.findViewById<View>(R.id.userIconView).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userIconView).layoutParams.height
                            suggestion2.findViewById<View>(R.id.bizColorIcon).layoutParams.width =
                                suggestion1.findViewById<View>(R.id.bizColorIcon).layoutParams.width
                            suggestion2.findViewById<View>(R.id.bizColorIcon).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.bizColorIcon).layoutParams.height

                            suggestion3.layoutParams.width = suggestion1.layoutParams.width
                            suggestion3.layoutParams.height =
                                suggestion1.layoutParams.height

                            val margins2 =
                                suggestion3.layoutParams as? ViewGroup.MarginLayoutParams

                            margins2?.topMargin =
                                diff + suggestion1.layoutParams.height

                            suggestion3.findViewById<View>(R.id.postLayout).layoutParams.width =
                                suggestion1.findViewById<View>(R.id.postLayout).layoutParams.width
                            suggestion3.findViewById<View>(R.id.userPost_up).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userPost_up).layoutParams.height
                            suggestion3.findViewById<View>(R.id.userPost_down).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userPost_down).layoutParams.height
                            suggestion3.findViewById<View>(R.id.iconLayout).layoutParams.width =
                                suggestion1.findViewById<View>(R.id.iconLayout).layoutParams.width
                            suggestion3.findViewById<View>(R.id.iconLayout).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.iconLayout).layoutParams.height
                            suggestion3.findViewById<View>(R.id.userIconLayout).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userIconLayout).layoutParams.height
                            suggestion3.findViewById<View>(R.id.userIconView).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userIconView).layoutParams.height
                            val bizColorIcon3 =
                                suggestion3.findViewById<BizColorIcon>(R.id.bizColorIcon)
                            bizColorIcon3.layoutParams.width =
                                suggestion1.findViewById<View>(R.id.bizColorIcon).layoutParams.width
                            bizColorIcon3.layoutParams.height =
                                suggestion1.findViewById<View>(R.id.bizColorIcon).layoutParams.height

                            Logger.debug(
                                TAG,
                                "invalidateFeedContent cardsHeight:$cardsHeight ratio:$p new width:${suggestion1.layoutParams.width} new height:${suggestion1.layoutParams.height}"
                            )

                            // distribute margin again
                            val marginTop = refreshSuggestion.top + refreshSuggestion.paddingTop
                            // marginTop is where the refresh button's content starts, marginLeft
                            // the height used by the heading, four gaps and three cards, and
                            // marginTop2 what is left. Example: 1500 - (300 + 144 + 3 × 352) = 0.
                            val marginLeft = suggestTextLayout.bottom + diff * 4 + h * 3
                            var marginTop2 = marginTop - marginLeft
                            val marginTop3 = marginTop2 + refreshSuggestion.paddingBottom

                            // When the leftover plus the button's bottom padding exceeds the post
                            // frame's bottom padding, the new top padding is (leftover + button
                            // bottom padding + frame bottom padding) / 2; otherwise it is the
                            // leftover plus the button's bottom padding. Example: leftover 40 with
                            // paddings 20 and 30 gives 60 > 30, so (40 + 20 + 30) / 2 = 45.
                            val viewPost = findViewCached(R.id.viewPost) as MyFrameLayout?
                            if (marginTop3 > viewPost!!
                                    .paddingBottom
                            ) {
                                val viewPost1 =
                                    findViewCached(R.id.viewPost) as MyFrameLayout?
                                marginTop2 = (marginTop2 + refreshSuggestion.paddingBottom + viewPost1!!.paddingBottom) / 2
                            } else {
                                marginTop2 += refreshSuggestion.paddingBottom
                            }

                            val paddingLeft = refreshSuggestion.paddingLeft
                            val paddingRight = refreshSuggestion.paddingRight

                            // The button's top padding takes that value and its bottom padding the
                            // value less the frame's bottom padding, floored at 0. Example: 45 and
                            // 30 give 45 and 15.
                            val viewPost2 =
                                findViewCached(R.id.viewPost) as MyFrameLayout?
                            refreshSuggestion.setPadding(
                                paddingLeft, marginTop2, paddingRight,
                                (marginTop2 - viewPost2!!.paddingBottom).coerceAtLeast(0)
                            )

                            // re-layout
                            suggestion1.findViewById<View>(R.id.userPost_up).requestLayout()
                            suggestion1.findViewById<View>(R.id.userPost_down).requestLayout()
                            suggestion1.findViewById<View>(R.id.userIconView).requestLayout()
                            suggestion1.findViewById<View>(R.id.bizColorIcon).requestLayout()

                            // Each card that is not GONE gets a one-shot listener that sets it
                            // VISIBLE once its measured width equals the width just requested,
                            // then removes itself. Cards that showSuggestions left INVISIBLE
                            // therefore appear only after the resized layout has been applied.
                            if (suggestion1.visibility != View.GONE) {
                                suggestion1.viewTreeObserver
                                    .addOnGlobalLayoutListener(object :
                                        OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            val suggestion1 =
                                                findViewCached(R.id.suggestion1)
                                            if (suggestion1?.width == suggestion1?.layoutParams?.width) {
                                                // set visible only after correct layout
                                                if (findViewCached(
                                                        R.id.suggestion1
                                                    )?.visibility != View.GONE
                                                ) findViewCached(
                                                    R.id.suggestion1
                                                )?.visibility = View.VISIBLE
                                                findViewCached(R.id.suggestion1)?.viewTreeObserver
                                                    ?.removeOnGlobalLayoutListener(
                                                        this
                                                    )
                                            }
                                        }
                                    })
                            }
                            suggestion2.findViewById<View>(R.id.userPost_up).requestLayout()
                            suggestion2.findViewById<View>(R.id.userPost_down).requestLayout()
                            suggestion2.findViewById<View>(R.id.userIconView).requestLayout()
                            suggestion2.findViewById<View>(R.id.bizColorIcon).requestLayout()
                            if (findViewCached(
                                    R.id.suggestion2
                                )?.visibility != View.GONE
                            ) {
                                findViewCached(R.id.suggestion2)
                                    ?.viewTreeObserver
                                    ?.addOnGlobalLayoutListener(object :
                                        OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            val suggestion =
                                                findViewCached(R.id.suggestion2)
                                            if (suggestion?.width == suggestion?.layoutParams?.width) {
                                                // set visible only after correct layout
                                                if (findViewCached(
                                                        R.id.suggestion2
                                                    )?.visibility != View.GONE
                                                ) findViewCached(
                                                    R.id.suggestion2
                                                )?.visibility = View.VISIBLE
                                                findViewCached(R.id.suggestion2)?.viewTreeObserver
                                                    ?.removeOnGlobalLayoutListener(
                                                        this
                                                    )
                                            }
                                        }
                                    })
                            }
                            suggestion3.findViewById<View>(R.id.userPost_up).requestLayout()
                            suggestion3.findViewById<View>(R.id.userPost_down).requestLayout()
                            suggestion3.findViewById<View>(R.id.userIconView).requestLayout()
                            suggestion3.findViewById<View>(R.id.bizColorIcon).requestLayout()
                            if (findViewCached(
                                    R.id.suggestion3
                                )?.visibility != View.GONE
                            ) {
                                findViewCached(R.id.suggestion3)!!
                                    .viewTreeObserver
                                    .addOnGlobalLayoutListener(object :
                                        OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            val suggestion =
                                                findViewCached(R.id.suggestion3)
                                            if (suggestion?.width == suggestion?.layoutParams?.width) {
                                                // set visible only after correct layout
                                                if (findViewCached(
                                                        R.id.suggestion3
                                                    )?.visibility != View.GONE
                                                ) findViewCached(
                                                    R.id.suggestion3
                                                )?.visibility = View.VISIBLE
                                                findViewCached(R.id.suggestion3)?.viewTreeObserver
                                                    ?.removeOnGlobalLayoutListener(
                                                        this
                                                    )
                                            }
                                        }
                                    })
                            }
                        }

                        // Removed once the anchors have positive bounds, whether or not resizing
                        // was needed.
                        overlayView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                }
            })

            // Hides the video, bottom panel and gradients behind the overlay; the progress
            // indicator still gets the post.
            if (overlayView != null) overlayView?.visibility = View.VISIBLE

            val texture: TextureView = findViewCached(R.id.textureView) as TextureView
            texture.visibility = View.GONE
            val postBottomView: ConstraintLayout =
                findViewCached(R.id.postBottomView) as ConstraintLayout
            postBottomView.visibility = View.GONE
            val topGridientView: View = findViewCached(R.id.topGridientView) as GradientView
            topGridientView.visibility = View.GONE
            val bottomGridientView: View = findViewCached(R.id.bottomGridientView) as GradientView
            bottomGridientView.visibility = View.GONE

            val refreshSuggestion: ImageView =
                findViewCached(R.id.refresh_suggestion) as ImageView
            // The refresh button calls showTextAds(post, false), which hides the text-ad view and
            // shows the texture view.
            refreshSuggestion.setOnClickListener { v: View? -> showTextAds(post, false) }

            val progressIndicator: VideoProgressIndicator =
                findViewCached(R.id.progressIndicator) as VideoProgressIndicator
            progressIndicator.setPost(post)

            return
        }

        // Normal post: the overlay hides and the video, bottom panel and gradients return.
        if (overlayView != null) overlayView!!.visibility = View.GONE
        val texture: TextureView = findViewCached(R.id.textureView) as TextureView
        texture.visibility = View.VISIBLE
        val postBottomView: ConstraintLayout =
            findViewCached(R.id.postBottomView) as ConstraintLayout
        postBottomView.visibility = View.VISIBLE
        val topGridientView: View = findViewCached(R.id.topGridientView) as GradientView
        topGridientView.visibility = View.VISIBLE
        val bottomGridientView: View = findViewCached(R.id.bottomGridientView) as GradientView
        bottomGridientView.visibility = View.VISIBLE

        val closeButton: ImageButton = findViewCached(R.id.closeButton) as ImageButton
        // The close button hides while the geoinfo view is shown.
        closeButton.visibility = if (GeoinfoView.isShown(this)) View.GONE else View.VISIBLE

        val headerView: View = findViewCached(R.id.headerView)!!
        headerView.visibility = View.VISIBLE

        invalidateHeader(post)

        val privateIconImageView: ImageView =
            findViewCached(R.id.privateIconImageView) as ImageView
        privateIconImageView.visibility = if (post.isPrivate) View.VISIBLE else View.GONE

        // Reads currentPost, not post. This throws unless currentPost is set.
        Logger.info(
            TAG, "id: " + currentPost!!.cmpOwner.id + " cmpStatus: " + post.cmpStatus + " uploadFromWeb: " + post.campaign.uploadFromWeb()
        )
        // Another user's active campaign post with a campaign owner id shows the text-ad view by
        // asset type, evaluates the insights button and leaves the action bar INVISIBLE. Otherwise
        // the CTA and text-ad view hide and the action bar shows. The publish checks further down
        // can still change these footers.
        if (post.cmpStatus == Campaign.STATUS_ACTIVE && currentPost!!.cmpOwner.id.isNotEmpty() && currentPost!!.owner != UserConfig.getUser()) {
            showTextAds(post, post.campaign.isAdsTextAsset())
            invalidateViewInsights(post)

            val functionsLayout: FrameLayout =
                findViewCached(R.id.functionsLayout) as FrameLayout
            functionsLayout.visibility = View.INVISIBLE
        } else {
            val ctaLayout: LinearLayout = findViewCached(R.id.ctaLayout) as LinearLayout
            ctaLayout.visibility = View.GONE
            showTextAds(post, false)
            val functionsLayout: FrameLayout =
                findViewCached(R.id.functionsLayout) as FrameLayout
            functionsLayout.visibility = View.VISIBLE
        }

        // Each normal post starts with its original description, so a translation held for the
        // previous post is no longer shown.
        feedLoading = false
        // One-shot: on the first layout pass after binding it removes itself, clears the field and
        // renders the two-line description, so rendering waits until the description view has been
        // laid out. onDestroyView removes it if it never fired.
        descriptionLayoutListener =
            object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val view: RichTextView? =
                        findViewCached(R.id.descriptionTextView) as RichTextView?
                    if (view == null) {
                        return
                    }

                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    updateDescription(false)
                    descriptionLayoutListener = null
                }
            }

        val descriptionTextView: RichTextView =
            findViewCached(R.id.descriptionTextView) as RichTextView
        descriptionTextView.viewTreeObserver
            .addOnGlobalLayoutListener(descriptionLayoutListener)

        // The like button's selected state comes from post.isFavorite. Its click logs analytics
        // and runs toggleLike, its rater callback tells the video controller whether the app rater
        // shows, and its count callback redraws the header with the post it reports.
        val likeButton: NewLikeButton = findViewCached(R.id.likeButton) as NewLikeButton
        likeButton.setPost(post)
        likeButton.setSelected(post.isFavorite)
        likeButton.appRaterCallback = { showing: Boolean ->
            videoController.setAppRaterShowing(showing)
        }
        likeButton.setOnClickListener {
            if (post.cmpStatus == Campaign.STATUS_ACTIVE) Analytics.logEvent(
                "AdPost_Like"
            ) else Analytics.logEvent("Post_Like")
            toggleLike()
        }
        likeButton.setVisibility(View.VISIBLE)
        likeButton.resetCountTextCallback = { updated: Post? ->
            if (null != updated) {
                invalidateHeader(updated)
            }
        }

        val likeAnimationView: FrameSequenceImageView =
            findViewCached(R.id.likeAnimationView) as FrameSequenceImageView
        // The like animation view starts hidden and hides when tapped.
        likeAnimationView.setOnClickListener { likeAnimationView.visibility = View.GONE }
        likeAnimationView.setVisibility(View.GONE)

        // For the signed-in user's own posts the privacy flag is read from UserConfig's user,
        // otherwise from the post's owner.
        val owner = currentPost!!.owner
        val userConfig = if (owner.isMe) UserConfig.getUser() else owner

        // A private post or owner dims the share icon and binds no share listener in this call;
        // public posts get the light icon and the share listener.
        if (currentPost!!.isPrivate || userConfig.isPrivate) {
            val shareImage: ImageView =
                findViewCached(R.id.shareImage) as ImageView
            shareImage.setImageTintList(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!, R.color.label_dark_l3
                    )
                )
            )
        } else {
            val shareImage: ImageView =
                findViewCached(R.id.shareImage) as ImageView
            shareImage.setImageTintList(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!, R.color.label_dark_l1
                    )
                )
            )

            val shareLayout: FrameLayout =
                findViewCached(R.id.shareLayout) as FrameLayout
            // Logs the share click while added, then hands the tap to ShareClickListener, again
            // only while added.
            shareLayout.setOnClickListener { v: View? ->
                if (isAdded()) {
                    if (currentPost != null
                        && currentPost?.cmpStatus == Campaign.STATUS_ACTIVE
                    ) Analytics.logEvent("AdPost_ShareClick")
                    else Analytics.logEvent("Post_ShareClick")
                }

                if (!isAdded()) {
                    return@setOnClickListener
                }
                ShareClickListener(shareLayout, this@PostPage).onClick(shareLayout)
            }
        }

        val moreButtonLayout: AppImageView =
            findViewCached(R.id.moreButtonLayout) as AppImageView
        // Opens the context menu built by onCreateContextMenu, clears isLoading and pauses this
        // page's player by tag.
        moreButtonLayout.setOnClickListener { v ->
            if (post.cmpStatus == Campaign.STATUS_ACTIVE) Analytics.logEvent(
                "AdPost_MoreClick"
            )
            else Analytics.logEvent("Post_MoreClick")

            openContextMenu2(v)

            isLoading = false

            TalratoPlayers.getInstance().getPlayer().pause(getTagName())
        }

        val commentTextView: AppTextView =
            findViewCached(R.id.commentTextView) as AppTextView
        // The comment bar opens comments with the input dialog; the swipe-up path opens them
        // without it.
        commentTextView.setOnClickListener { _: View? ->
            if (post.cmpStatus == Campaign.STATUS_ACTIVE) Analytics.logEvent(
                "AdPost_Comment_Bar"
            )
            else Analytics.logEvent("Post_Comment_Bar")

            openCommentsPageSimple(post, true)
        }

        invalidateFeedOwner(post)
        updateCommentHint(post)
        updateLocation(post)
        invalidateFeedOwner(post)

        // Footer by publish state: a failed task shows the failed view and hides the uploading
        // view; an uploading task shows the progress view and hides the failed view; otherwise
        // both hide and updateActionLayouts picks the CTA or the action bar. Both publish cases
        // end in showUploadingState, which hides the counts and the CTA.
        if (isPublishFailed(post)) {
            Logger.verbose(TAG, "* Feed ${post.id} has a failed task.")
            showUploadFailed(post)

            if (null != adsContainer) {
                adsContainer!!.visibility = View.VISIBLE
            }

            if (null != contentView) {
                contentView!!.visibility = View.GONE
            }

            showUploadingState()
        } else if (isPostUploading(post)) {
            Logger.verbose(TAG, "* Feed ${post.id} is uploading ...")

            showUploading(post)

            if (null != adsContainer) {
                adsContainer!!.visibility = View.GONE
            }

            this.showUploadingState()
        } else {
            Logger.verbose(TAG, "invalidateFeedContent: show function view")

            if (null != adsContainer) {
                adsContainer!!.visibility = View.GONE
            }

            if (null != contentView) {
                contentView!!.visibility = View.GONE
            }

            updateActionLayouts()
        }

        invalidateRepostLayout(post)

        val progressIndicator: VideoProgressIndicator =
            findViewCached(R.id.progressIndicator) as VideoProgressIndicator
        // The progress indicator gets the post for normal posts here and for suggestion posts in
        // the branch above.
        progressIndicator.setPost(post)
    }

    /**
     * Binds the header row: headshot, uid and their profile listeners, business icon, time or
     * sponsored label, and the follow button with its state.
     */
    private fun invalidateFeedOwner(post: Post) {
        val user = post.owner
        val context = requireContext()

        UserUtils.loadHeadshot(context, user, this.findViewCached(R.id.thumbnailImageView) as CircleImageView)
        (this.findViewCached(R.id.thumbnailImageView) as CircleImageView).setOnClickListener(
            ThumbnailClickListener(this, user, post)
        )

        (this.findViewCached(R.id.uidTextView) as TextView).setOnClickListener(UidClickListener(this, post, user))

        (this.findViewCached(R.id.uidTextView) as TextView).text = user.uid
        (this.findViewCached(R.id.uidTextView) as TextView).requestLayout()
        this.findViewCached(R.id.headerView)!!.setBackgroundColor(Color.TRANSPARENT)

        // With the business icon shown, the timestamp has no bullet prefix.
        // Otherwise the icon is gone and the text starts with " • " to separate it from the
        // uid.
        if (user.isShowBizIcon) {
            (this.findViewCached(R.id.bizIconImageView) as ImageView).visibility = View.VISIBLE
            (this.findViewCached(R.id.timestampTextView) as TextView).text =
                if ((post.campaign.inCampaign())) {
                    // The sponsored label replaces the time for a campaign post not owned by the
                    // signed-in user; this check reads currentPost, so a campaign post needs
                    // currentPost bound.
                    if (currentPost!!.owner != UserConfig.getUser())
                        resources.getString(
                            R.string.sponsored
                        )
                    else
                        TimeFormatter.formatTime(post.createdAt)
                } else {
                    TimeFormatter.formatTime(post.createdAt)
                }
        } else {
            (this.findViewCached(R.id.bizIconImageView) as ImageView).visibility = View.GONE
            (this.findViewCached(R.id.timestampTextView) as TextView).text =
                " \u2022 " + (if ((post.campaign.inCampaign()))
                    if (currentPost!!.owner != UserConfig.getUser())
                        resources.getString(
                            R.string.sponsored
                        )
                    else
                        TimeFormatter.formatTime(post.createdAt)
                else
                    TimeFormatter.formatTime(post.createdAt))
        }

        (this.findViewCached(R.id.followButton) as ImageButton).clearAnimation()

        (this.findViewCached(R.id.followButton) as ImageButton).setOnClickListener(
            FollowClickListener(this, post, user)
        )
        // Sets the follow button's visibility and enabled state from the owner's follow state.
        decorateFollowingButton(user)
    }

    /** Redraws the header: the owner row and the like, repost and view counts of post. */
    private fun invalidateHeader(post: Post) {
        // Also reached from the like button's count callback, with the post that callback reports.
        invalidateFeedOwner(post)
        invalidateViewsCount(post)
        invalidateLikesCount(post)
        invalidateRepostCount(post)
    }

    /**
     * Leading or trailing label: when the views label is hidden, the likes label leads the row
     * with start padding and no dot; otherwise it follows the views label with no start padding
     * and keeps its dot.
     */
    private fun invalidateLikesCount(post: Post) {
        val favoritesCount = post.count.favorites
        Logger.log(TAG, "invalidateLikesCount: $favoritesCount")

        val likesCountTextView: DotPrefixTextView =
            this.findViewCached(R.id.likesCountTextView) as DotPrefixTextView
        if ((this.findViewCached(R.id.viewsCountTextView) as AppTextView).visibility != View.VISIBLE &&
            (this.findViewCached(R.id.viewsCountTextView) as AppTextView).visibility != View.VISIBLE
        ) {
            likesCountTextView.setPaddingRelative(
                likesCountTextView.getResources().getDimensionPixelOffset(R.dimen.spacing_1_5x),
                likesCountTextView.getPaddingTop(),
                likesCountTextView.getPaddingEnd(),
                likesCountTextView.getPaddingBottom()
            )
            likesCountTextView.setTextWithoutDot(
                formatCompactNumber(favoritesCount) + " " +
                        getString(
                            R.string.likes
                        )
            )
        } else {
            likesCountTextView.setPaddingRelative(
                0,
                likesCountTextView.getPaddingTop(),
                likesCountTextView.getPaddingEnd(),
                likesCountTextView.getPaddingBottom()
            )
            likesCountTextView.setText(
                formatCompactNumber(favoritesCount) + " " +
                        getString(R.string.likes)
            )
        }
        // Hidden when there are no likes or the post is another user's campaign post. Example: 0
        // favourites gives GONE.
        likesCountTextView.setVisibility(if ((favoritesCount <= 0 || (post.campaign.inCampaign() && post.owner != UserConfig.getUser()))) View.GONE else View.VISIBLE)

        (this.findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).setVisibility(View.GONE)
    }

    /**
     * Mirrors the likes label: after a visible views label it keeps its dot and no start padding,
     * otherwise it leads with start padding and no dot.
     */
    private fun invalidateRepostCount(post: Post) {
        // A null repost count counts as 0.
        val repostCount = post.repost.count ?: 0
        Logger.log(TAG, "invalidateRepostCount: $repostCount")

        val repostsCountTextView: DotPrefixTextView =
            findViewCached(R.id.repostsCountTextView) as DotPrefixTextView
        if ((this.findViewCached(R.id.viewsCountTextView) as AppTextView).visibility == View.VISIBLE) {
            repostsCountTextView.setPaddingRelative(
                0,
                repostsCountTextView.paddingTop,
                repostsCountTextView.paddingEnd,
                repostsCountTextView.paddingBottom
            )
            repostsCountTextView.setText(
                getString(
                    R.string.repost_count,
                    formatCompactNumber(repostCount)
                )
            )
        } else {
            repostsCountTextView.setPaddingRelative(
                repostsCountTextView.getResources().getDimensionPixelOffset(R.dimen.spacing_1_5x),
                repostsCountTextView.getPaddingTop(),
                repostsCountTextView.getPaddingEnd(),
                repostsCountTextView.getPaddingBottom()
            )
            repostsCountTextView.setTextWithoutDot(
                getString(
                    R.string.repost_count,
                    formatCompactNumber(repostCount)
                )
            )
        }
        // Hidden with no reposts, and for another user's post that is in a campaign or private;
        // the owner sees any positive count.
        repostsCountTextView.setVisibility(if ((repostCount <= 0 || (post.owner != UserConfig.getUser() && (post.campaign.inCampaign() || post.isPrivate)))) View.GONE else View.VISIBLE)
    }

    /**
     * Only logs the reposted-by analytics when the post has reposters; no view changes here.
     */
    private fun invalidateRepostLayout(post: Post) {
        val reposterList = post.repost.reposterList
        val hasReposters: Boolean = if ((reposterList?.size ?: 0) > 0) true else false
        Logger.log(TAG, "invalidateRepostLayout: $hasReposters")

        if ((hasReposters)) {
            Analytics.logEvent("Post_RepostedBy_Show")
        }
    }

    /**
     * Shows the insights button as an ads-builder or a manage-ads entry, or hides it. The profile
     * user comes from the 'profile_user_source' argument, falling back to the signed-in user.
     */
    private fun invalidateViewInsights(post: Post) {
        val user = UserConfig.getUser()
        var profileUserSource =
            requireArguments().getSerializable("profile_user_source") as User?
        if (profileUserSource == null) {
            profileUserSource = UserConfig.getUser()
        }
        Logger.log(
            TAG, "invalidateViewInsights self:" + user + " self.isBiz:" + user.isBiz
                    + " post.owner:" + post.owner + " post.campaign.inCampaign():" + (post.campaign.inCampaign())
                    + " post.duration:" + post.duration
        )

        // Ads builder: a business user, on a public post with duration over 3000 (loadFeed divides
        // this value by 1000 for seconds), that is their own and not in a campaign or whose geo is
        // theirs. Example: an own public non-campaign post of 5000 qualifies; one of 3000 does
        // not.
        val showAdsBuilder = user.isBiz && ((post.owner == user && !post.campaign.inCampaign()) || post.geo.isMine()) && !post.isPrivate && post.duration > 3000
        // Manage ads: a business user's own campaign post, or a non-business user's own visible
        // insight campaign post while the profile source user is the signed-in user. When both
        // flags hold, the builder wins below.
        val showManageAds =
            ((user.isBiz && post.owner == user && (post.campaign.inCampaign())) || (!user.isBiz && post.owner == user && (userVisibleHint) && post.isInsight && (post.campaign.inCampaign()) && profileUserSource != null && profileUserSource.isMe))
        if ((showAdsBuilder || showManageAds)) {
            val adsButton: SmallTipsButton? = findViewInsightsButton()
            if (adsButton != null) {
                if (showAdsBuilder) {
                    adsButton.visibility = View.VISIBLE
                    adsButton.setContent(getString(R.string.ads_builder), null, R.drawable.icon_general_arrow_arrow_right)
                    adsButton.setRightImageTint(R.color.label_dark_l1)

                    adsButton.setOnClickListener(
                        CreateAdsClickListener(adsButton, this, showAdsBuilder, adsButton, post, showManageAds)
                    )
                } else if (showManageAds) {
                    adsButton.visibility = View.VISIBLE
                    adsButton.setContent(getString(R.string.manage_ads), null, R.drawable.icon_general_arrow_arrow_right)
                    adsButton.setRightImageTint(R.color.label_dark_l1)

                    adsButton.setOnClickListener(
                        ViewInsightsClickListener(adsButton, this, showAdsBuilder, adsButton, post, showManageAds)
                    )
                } else {
                    adsButton.visibility = View.GONE
                }
            }
        } else {
            // Hiding still goes through findViewInsightsButton, which inflates the stub if it has
            // not been inflated.
            val adsButton: LinearLayout? = findViewInsightsButton()
            adsButton?.visibility = View.GONE
        }
    }

    /**
     * Only a PostCubePresenter parent can have swiping turned on or off.
     */
    private fun notifyParent(enabled: Boolean) {
        val parent = parentFragment

        if (parent is PostCubePresenter<*, *>) {
            parent.setSwipeEnabled(enabled)
        }
    }

    /**
     * The views label shows at least 1, so a count of 0 reads as 1. It hides when the counts are
     * flagged invalid or the post is another user's campaign post.
     */
    private fun invalidateViewsCount(post: Post) {
        (findViewCached(R.id.viewsCountTextView) as AppTextView).text =
            formatCompactNumber(post.count.views.coerceAtLeast(1)) + " " +
                    getString(R.string.insight_views)
        (findViewCached(R.id.viewsCountTextView) as AppTextView).visibility =
            if (post.count.invalid || ((post.campaign.inCampaign()) && post.owner != UserConfig.getUser())) View.GONE else View.VISIBLE
        (findViewCached(R.id.viewsCountTextView) as AppTextView).invalidate()
    }

    /**
     * False when the publisher has no task for the post.
     */
    private fun isPostUploading(post: Post): Boolean {
        val context = requireContext()
        val publisher = Publisher.getInstance(context)
        val task = publisher.getTask(post.id)
        return task?.isUploading ?: false
    }

    private fun refreshCurrentPost() {
        // The post at the page's position: callers move position first, or have no current post yet.
        loadFeed(getPostAt(position))
    }

    /**
     * Fills one suggestion card from a user and their post thumbnails. With followStateOnly only
     * the follow button is refreshed. Otherwise the card shows icon, badge, uid, name, follow
     * button and zero, one or two thumbnails, and gets its own gesture helper.
     */
    private fun bindSuggestion(suggestionView: View, posts: UserPosts, followStateOnly: Boolean) {
        // posts.user!! throws for an entry without a user.
        val user: User = posts.user!!
        val thumbnails: ArrayList<PostMin> = posts.posts

        if (followStateOnly) {
            suggestionView.findViewById<Button>(R.id.statusTextView).setAsFollowButton(
                user.isFollowing,
                false,
                this,
                user
            )
            return
        }

        (suggestionView.findViewById<UserIconView>(R.id.userIconView)).setUser(user)
        (suggestionView.findViewById<BizColorIcon>(R.id.bizColorIcon)).setUser(
            user,
            R.drawable.ic_verified_f_profile,
            false
        )
        (suggestionView.findViewById<TextView>(R.id.suggestUidTextView)).text = user.uid
        (suggestionView.findViewById<TextView>(R.id.nickNameTextView)).text = user.name

        suggestionView.findViewById<Button>(R.id.statusTextView).setAsFollowButton(
            user.isFollowing,
            false,
            this,
            user
        )
        (suggestionView.findViewById<Button>(R.id.statusTextView)).onFollowClickCallback = (object : com.talrato.app.function.Callback { override fun call() {
            // Logs a follow when the user reads as following at callback time, an unfollow
            // otherwise.
            if (user.isFollowing) {
                Analytics.logEvent("Post_UserSuggestion_UserFollow")
            } else {
                Analytics.logEvent("Post_UserSuggestion_UserUnfollow")
            }
        } })

        if (!thumbnails.isEmpty()) {
            (suggestionView.findViewById<FrameLayout>(R.id.postLayout)).visibility = View.VISIBLE
            // One thumbnail fills the whole area; two or more split it into upper and lower halves
            // from the first two. A thumbnail with an empty id keeps its view but loads nothing.
            when (thumbnails.size) {
                0 -> {}

                1 -> {
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_full)).visibility = View.VISIBLE
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_up)).visibility = View.GONE
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_down)).visibility = View.GONE
                    if (!TextUtils.isEmpty(thumbnails[0].id)) {
                        val context: Context = suggestionView.context
                        val displayResources = thumbnails[0].displayResources
                        val id = thumbnails[0].id
                        val userPost_full: ShapeableImageView =
                            suggestionView.findViewById<ShapeableImageView>(R.id.userPost_full)
                        FeedUtils.loadThumbnail(
                            context,
                            displayResources,
                            id,
                            userPost_full
                        )
                    }
                }

                else -> {
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_full)).visibility = View.GONE
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_up)).visibility = View.VISIBLE
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_down)).visibility = View.VISIBLE
                    if (!TextUtils.isEmpty(thumbnails[0].id)) {
                        val context: Context = suggestionView.context
                        val displayResources = thumbnails[0].displayResources
                        val id = thumbnails[0].id
                        val userPost_up: ShapeableImageView =
                            suggestionView.findViewById<ShapeableImageView>(R.id.userPost_up)
                        FeedUtils.loadThumbnail(
                            context,
                            displayResources,
                            id,
                            userPost_up
                        )
                    }
                    if (!TextUtils.isEmpty(thumbnails[1].id)) {
                        val context: Context = suggestionView.context
                        val displayResources = thumbnails[1].displayResources
                        val id = thumbnails[1].id
                        val userPost_down: ShapeableImageView =
                            suggestionView.findViewById<ShapeableImageView>(R.id.userPost_down)
                        FeedUtils.loadThumbnail(
                            context,
                            displayResources,
                            id,
                            userPost_down
                        )
                    }
                }
            }
        } else {
            (suggestionView.findViewById<FrameLayout>(R.id.postLayout)).visibility = View.GONE
        }
        // The card shares gestureHandler, so swipes and holds on it act as on the post; a single
        // tap opens the user's profile, and double taps and long presses are consumed.
        val helper: GestureHelper = GestureHelper(requireContext(), suggestionView, false)
        helper.setGestureListener(gestureHandler)
        helper.setPostClickListener(object : GestureHelper.PostClickListener {
            override fun onSingleTap(screenX: Int, screenY: Int): Boolean {
                Analytics.logEvent("Post_UserSuggestion_UserClick")
                ProfilePageNew.openUser(this@PostPage, user)
                return true
            }

            override fun onDoubleTap(screenX: Int, screenY: Int): Boolean {
                return true
            }

            override fun onLongPress(screenX: Int, screenY: Int): Boolean {
                return true
            }
        })
        suggestionView.setOnTouchListener(ContentTouchListener(helper))
    }

    /**
     * Reloads the given post without forcing, so the neighbour-page deferral in loadFeed can still
     * apply.
     */
    internal fun refreshPost(post: Post) {
        loadFeed(post, false)
    }

    /**
     * Binds one card per suggested user, up to three, and hides the rest; zero users leave the
     * cards as they are. Cards that are INVISIBLE stay so, to be revealed by the layout listeners
     * in invalidateFeedContent. enabled is passed on as followStateOnly.
     */
    internal fun showSuggestions(post: Post, enabled: Boolean) {
        when (post.suggestUsers.size) {
            2 -> {
                if (findViewCached(R.id.suggestion1)!!.visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion1)!!.visibility = View.VISIBLE
                }
                if (findViewCached(R.id.suggestion2)!!.visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion2)!!.visibility = View.VISIBLE
                }
                findViewCached(R.id.suggestion3)!!.visibility = View.GONE
                bindSuggestion(findViewCached(R.id.suggestion1)!!, post.suggestUsers[0], enabled)
                bindSuggestion(findViewCached(R.id.suggestion2)!!, post.suggestUsers[1], enabled)
            }
            1 -> {
                if (findViewCached(R.id.suggestion1)!!.visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion1)!!.visibility = View.VISIBLE
                }
                findViewCached(R.id.suggestion2)!!.apply { visibility = View.GONE }
                findViewCached(R.id.suggestion3)!!.apply { visibility = View.GONE }
                bindSuggestion(findViewCached(R.id.suggestion1)!!, post.suggestUsers[0], enabled)
            }
            0 -> {
                // do nothing
            }
            else -> {
                if (findViewCached(R.id.suggestion1)!!.visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion1)!!.visibility = View.VISIBLE
                }
                if (findViewCached(R.id.suggestion2)!!.visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion2)!!.visibility = View.VISIBLE
                }
                if (findViewCached(R.id.suggestion3)!!.visibility != View.INVISIBLE) {
                    findViewCached(R.id.suggestion3)!!.visibility = View.VISIBLE
                }
                bindSuggestion(findViewCached(R.id.suggestion1)!!, post.suggestUsers[0], enabled)
                bindSuggestion(findViewCached(R.id.suggestion2)!!, post.suggestUsers[1], enabled)
                bindSuggestion(findViewCached(R.id.suggestion3)!!, post.suggestUsers[2], enabled)
            }
        }
    }

    /**
     * Loads a post into the page: may defer it, logs a first-open ad event, arms the
     * progress-driven view tasks, starts playback, loads the cover, binds views when the post
     * changed, manages video caching around position, and opens comments when the arguments ask
     * for it.
     */
    @JvmOverloads private fun loadFeed(post: Post?, forceLoad: Boolean = false) {
        Logger.verbose(TAG, "loadFeed (0x%s) page: %s, position: %s, feed: %s, added: %s, cmpStatus: %s, cmpId: %s, user_visible: %s, resumed: %s, fragment_resumed: %s".format(
                Integer.toHexString(hashCode()), pageIndex, position, post?.id ?: "<null>", isAdded, post?.cmpStatus, post?.cmpId, userVisibleHint, isResumed, isActivelyResumed()))
        // getInt gives 0 for a missing key, so this is null only when there are no arguments at
        // all.
        val defaultPageIndex: Int? = arguments?.getInt("default_page")
        if (post == null || !isAdded) {
            return
        }
        // A neighbour of the default page that is not user-visible is retried, forced, after 20
        // ms. Example: with default page 3, pages 2 and 4 are deferred, while page 3 and pages two
        // or more away load at once.
        if (!forceLoad && !userVisibleHint && pageIndex != defaultPageIndex && Math.abs(pageIndex - (defaultPageIndex ?: 0)) < 2) {
            postDelayedAction({ post.let { loadFeed(it, true) } }, 20)
            return
        }

        // Outside a cube, the post first opened at the default page and position logs an event
        // coded '329' once if it is another user's campaign post; the flag is stored in the
        // arguments under the same key, so later loads skip it.
        if (parentFragment !is PostCubePresenter<*, *> && defaultPageIndex != null && pageIndex == defaultPageIndex && position == (arguments?.getInt("position", 0) ?: 0) && post.campaign.inCampaign() && post.owner != UserConfig.getUser()) {
            val args = arguments
            if (args != null && !args.getBoolean("329", false)) {
                EventApi2.logEvent(((post.geo).biz).id, "329", post.id, post.geo.place.id,
                        post.cmpId, if (post.geo.biz.isFollowing) 1 else 0, post.adId,
                        post.placement, null, 0.0f, (post.duration / 1000).toFloat(),
                        post.campaign.assetSource.toString())
                args.putBoolean("329", true)
            }
        }

        // Once-only guards captured by the tasks below; each loadFeed call gets fresh ones.
        var twoSecondTaskCompleted = false
        var tenSecondTaskCompleted = false
        // Runs at two seconds of play: two-second analytics, the ad CTA colour fade, the
        // login-terms prompt, the repost tip and capped view reporting.
        val twoSecondTask: () -> Unit = {
            if (!twoSecondTaskCompleted) {
                trackFeedEvents(true)
                trackAdEvents(true)
                if (post.isSuggestUserPost) {
                    EventApi2.logEvent(post.geo.biz.id, "602", post.id, post.geo.place.id, post.cmpId, if (post.geo.biz.isFollowing) 1 else 0, post.adId, post.placement)
                    Analytics.logEvent("Post_UserSuggestion_Show2S")
                }
                if (post.campaign.inCampaign() && post.owner != UserConfig.getUser()) {
                    // Fades the CTA background from fully transparent to dark gray over 500
                    // ms. The text and icon tint fade alongside it.
                    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), Color.TRANSPARENT,
                            resources.getColor(R.color.playseegray_dark_gray1)).apply {
                        duration = 500
                        addUpdateListener {
                            view?.findViewById<LinearLayout>(R.id.ctaLayout)?.setBackgroundColor(it.animatedValue as Int)
                        }
                    }
                    colorAnimation.start()

                    val colorAnimation2 = ValueAnimator.ofObject(ArgbEvaluator(),
                            resources.getColor(R.color.label_dark_l1),
                            resources.getColor(R.color.playseegray_dark_gray5)).apply {
                        duration = 500
                        addUpdateListener {
                            view?.findViewById<AppTextView>(R.id.ctaTextView)?.setTextColor((it.animatedValue) as Int)
                            view?.findViewById<AppImageView>(R.id.ctaImageView)?.setImageTintList(ColorStateList.valueOf((it.animatedValue) as Int))
                        }
                    }
                    colorAnimation2.start()
                }

                // Counts two-second views in preferences. From the third such view, once the
                // session count is at least 2, checkLoginTermsOk shows the welcome dialog until
                // the terms are accepted.
                val prefs = UserPrefs.getInstance(requireContext())
                Logger.debug(TAG, "viewVideoOver2SecCount " + prefs.viewVideoOver2SecCount)
                prefs.viewVideoOver2SecCount += 1
                if (prefs.viewVideoOver2SecCount >= 3 &&
                        prefs.sessionCount >= 2 &&
                        !checkLoginTermsOk()) {
                    Logger.debug(TAG, "checkLoginTerms false")
                }
                val view = view?.findViewById<FrameLayout?>(R.id.functionsLayout)

                // The repost tip is considered only when the action bar is visible, the
                // process-wide isEnabled flag is off, the post is not another user's campaign post
                // and it is not uploading.
                if (view != null && view.visibility == View.VISIBLE &&
                        !isEnabled && (!post.campaign.inCampaign() || post.owner == UserConfig.getUser()) && !isPostUploading(post)) {
                    // tipShownCount limits the board to three shows across sessions. isEnabled is
                    // set once the board exists, shown or not, so the tip is tried once per
                    // process.
                    findRepostTipBoard()?.apply {
                        val sp = UserPrefs.getInstance(context)
                        if (sp.tipShownCount < 3) {
                            show()
                            sp.tipShownCount += 1
                        }
                        PostPage.isEnabled = true
                    }

                }

                // At most five view reports are sent per post id key in DataCache. The analytics View
                // event fires only on the first one.
                val count = (DataCache.getInstance().get("view_count:" + post.id, 0) as Number).toInt()
                if (count < 5) {
                    DataCache.getInstance().put("view_count:" + post.id, count + 1)
                    PostApi.reportView(post)
                    if (count == 0) {
                        Analytics.logEvent("Post", "View", post.id)
                    }
                }
            }
            twoSecondTaskCompleted = true
        }

        // At ten seconds, counts a view-or-like action for the app rater, once per post load.
        val tenSecondTask: () -> Unit = {
            if (!tenSecondTaskCompleted) {
                context?.let { AppRater.newInstance(it).increaseActionCount("VIEW_OR_LIKE_VIDEO", post.id) }
            }
            tenSecondTaskCompleted = true
        }

        // Replaces the observer's listener on every load. The first report while user-visible with
        // a bound post logs the start-of-view events once; every report then converts progress to
        // whole seconds, rounded up.
        progressObserver.let {
            var populated = false
            it.setListener({ progress ->
                if (userVisibleHint) {
                    currentPost?.let {
                        if (!populated) {
                            populated = true

                            trackFeedEvents(false)
                            logViewVideo(currentPost)

                            // Sends a 'deactivate_go_global' intent carrying the post id.
                            startActivitySafely(Intent("deactivate_go_global").putExtra("postId", post.id))

                            // An active campaign post with a campaign id logs an event coded
                            // '320'; a suggestion post logs one coded '601'.
                            if (post.cmpStatus == Campaign.STATUS_ACTIVE && !post.cmpId.isNullOrEmpty()) {
                                EventApi2.logEvent(((post.geo).biz).id, "320", post.id, post.geo.place.id,
                                        post.cmpId, if (post.geo.biz.isFollowing) 1 else 0, post.adId,
                                        post.placement)
                            }

                            if (post.isSuggestUserPost) {
                                EventApi2.logEvent(post.geo.biz.id, "601", post.id, post.geo.place.id, post.cmpId, if (post.geo.biz.isFollowing) 1 else 0, post.adId, post.placement)
                                Analytics.logEvent("Post_UserSuggestion_Show")
                            }
                            trackAdEvents(false)

                            // In debug mode, fills the main activity's debug overlay with the post
                            // id, pool and interest scores.
                            if (UserPrefs.getInstance(requireContext()).isDebugMode) {
                                MainActivity.debugLayout?.visibility = View.VISIBLE
                                MainActivity.debugInfoText?.visibility = View.VISIBLE
                                MainActivity.debugInfoText?.text = "post id:" + post.id + "\npool:" + post.pool + "\ninterest_scores:" + post.interest_scores
                                MainActivity.debugLabel?.visibility = View.VISIBLE
                                MainActivity.debugIconLeft?.visibility = View.VISIBLE
                                MainActivity.debugIconRight?.visibility = View.VISIBLE
                            }
                        }

                        // Example: progress 1500 gives 2 s and runs the two-second task; 9001
                        // gives 10 s, runs the ten-second task and detaches the listener. A first
                        // report at 10 s or later runs only the ten-second task.
                        val sec = Math.ceil(progress / 1000.0).toInt()
                        if (sec >= 10) {
                            tenSecondTask()
                            progressObserver.setListener(null)
                        } else if (sec >= 2) {
                            twoSecondTask()
                        }
                    }
                }
            })
        }

        // The position before this load, kept to tell forward moves from backward ones when
        // cancelling caches.
        var prevPosition = currentPosition
        currentPage = pageIndex
        currentPosition = position

        if (userVisibleHint) {

        }

        videoController.setLooping(false)
        videoController.playVideo(post)

        loadPhoto(post)

        // Views are rebound only for a different post by Post equality. Reloading the same post
        // instead logs an insight for another user's campaign post.
        if (post != currentPost) {
            currentPost = post
            invalidateFeedContent(post)

            // Preloads the items after position over the range position + 1 to position + 6,
            // capped at items.size. Example: position 3 with 20 items passes the range 4 to 9.
            if (position + 1 < items.size) {
                // also preload next video in stack
                val key = TAG + "stack"
                context?.let { VideoCacheUtils.cachePostsInRange(it, items, key, position + 1, (position + 6).coerceAtMost(items.size)); }
            }

            // Moving forward cancels the cache of the item five behind; moving back cancels the
            // one six ahead. Example: forward to 7 cancels item 2; back to 7 cancels item 13.
            if (prevPosition < position) {
                context?.let {
                    if (position - 5 >= 0) {
                        val stalePost = items[position - 5]
                        VideoCacheUtils.cancelCachePost(it, stalePost)
                    }
                }
            } else {
                context?.let {
                    if (position + 6 < items.size) {
                        val stalePost = items[position + 6]
                        VideoCacheUtils.cancelCachePost(it, stalePost)
                    }
                }
            }
        } else {
            if (post.campaign.inCampaign() && post.owner != UserConfig.getUser()) {
                addViewPostInsight(post)
            }
        }
        Logger.info(TAG, "loadFeed: pagePosition " + pageIndex + " position " + position + " post " + post)

        // If the fragment is not actively resumed, the held pause and progress tracking are reset;
        // if it is and the geoinfo view shows, all players are released.
        if (!isActivelyResumed()) {
            resetPlayback()
        } else if (GeoinfoView.isShown(this)) {
            TalratoPlayers.getInstance().player.releaseAll()
        }

        updateLocation(post)
        broadcastPostVideoPlayed(post)

        // A 'comment' argument equal to this post's id opens comments after 1 s at the given
        // comment and reply times, and its three arguments are removed so it happens once.
        // Otherwise a true 'show_comment' opens them once.
        var comment = arguments?.getString("comment")
        val commentCAt = arguments?.getLong("comment_cAt", 0L) ?: 0L
        val replyCAt = arguments?.getLong("reply_cAt", 0L) ?: 0L
        if (TextUtils.equals(post.id, comment)) {
            arguments?.remove("comment")
            arguments?.remove("comment_cAt")
            arguments?.remove("reply_cAt")
            // show your comment at once
            postDelayedAction({ openCommentsPage(post, commentCAt, replyCAt, false) }, 1000)
        } else if (arguments?.get("show_comment") != null && requireArguments().getBoolean("show_comment")) {
            arguments?.remove("show_comment")
            // open the comments page once
            postDelayedAction({ openCommentsPageSimple(post, false) }, 1000)
        }
    }

    /**
     * Logs the entry and placement analytics for the current post, as the start event (false) or
     * the two-second event (true). Only start events raise the shared impressionCount.
     */
    private fun trackFeedEvents(playedTwoSeconds: Boolean) {
        if (!playedTwoSeconds) impressionCount++

        Logger.log(TAG, "loadFeedFirebaseEvents playedTwoSeconds:$playedTwoSeconds entry:${currentPost!!.entry}")

        // Every currentPost!! here throws if no post is focused, so this must only run while
        // a post is on screen.
        when (currentPost!!.entry) {
            1 -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_24hrAvatarMain2S" else "Post_24hrAvatarMain")
            }
            2 -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_JourneyMain2S" else "Post_JourneyMain")
            }
            // Entry 3 picks its event by the last logged analytics event; after the big-ball view
            // only the start event logs.
            3 -> {
                if (Analytics.lastEvent == "Post_GoGlobalBall_View") {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_GoGlobalMain2S" else "Post_GoGlobalMain")
                } else if (Analytics.lastEvent == "Post_BigGoGlobalBall_View") {
                    if (!playedTwoSeconds) Analytics.logEvent("Post_GoGlobal_BigBubbleMain")
                } else {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_BubbleMain2S" else "Post_BubbleMain")
                }
            }
            4 -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_HashtagMain2S" else "Post_HashtagMain")
            }
            // Entries 5 and 6 choose business or personal event names from the
            // 'profile_user_source' user, falling back to the signed-in user; requireArguments
            // throws without arguments.
            5 -> {
                val user: User = requireArguments().getSerializable("profile_user_source") as User? ?: UserConfig.getUser()
                if (user.isBiz) {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_BPMain2S" else "Post_BPMain")
                } else {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_ProfileMain2S" else "Post_ProfileMain")
                }
            }
            6 -> {
                val user = requireArguments().getSerializable("profile_user_source") as User? ?: UserConfig.getUser()
                if (user.isBiz) {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_OBPMain2S" else "Post_OBPMain")
                } else {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_OthersProfileMain2S" else "Post_OthersProfileMain")
                }
            }
        }

        // Active campaign posts add the web-upload start event, then the photo, text or video ad
        // event, then the general ad event.
        if (currentPost!!.cmpStatus == Campaign.STATUS_ACTIVE) {
            if (currentPost!!.campaign.uploadFromWeb() && !playedTwoSeconds) {
                Analytics.logEvent("AdPost_WebUploaded_Main")
            }
            if (currentPost!!.campaign.isPicAds()) {
                Analytics.logEvent(if (playedTwoSeconds) "AdPost_PhotoMain2S" else "AdPost_PhotoMain")
            } else if (currentPost!!.campaign.isTextAds()) {
                Analytics.logEvent(if (playedTwoSeconds) "AdPost_TextMain2S" else "AdPost_TextMain")
            } else Analytics.logEvent(if (playedTwoSeconds) "AdPost_VideoMain2S" else "AdPost_VideoMain")

            Analytics.logEvent(if (playedTwoSeconds) "AdPost_Main2S" else "AdPost_Main")
        }

        Analytics.logEvent(if (playedTwoSeconds) "Post_Main2S" else "Post_Main")

        // On the start event only, logs the create-ads impression when the insights button is
        // visible and labelled as the ads builder; findViewInsightsButton inflates the stub if
        // needed.
        if (playedTwoSeconds == false) {
            val viewInsightsButton = findViewInsightsButton()
            if (viewInsightsButton != null && viewInsightsButton.visibility == View.VISIBLE) {
                if (findViewInsightsButton()?.getText() == getString(R.string.ads_builder)) {
                    Analytics.logEvent("Post_CreateAdsShow")
                }
            }
        }

        val page = pageIndex
        if (currentPage == page) {
            if (currentPosition != position) {

            }
        }

        // Placements '29' and '30' skip their events for entry 3, whose GoGlobal events come from
        // the entry branch above.
        when (currentPost!!.placement) {
            "29" -> {
                if (currentPost!!.entry != 3) {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_GoGlobalMain2S" else "Post_GoGlobalMain")
                }
            }
            "16" -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_ExploreMain2S" else "Post_ExploreMain")
            }
            "13" -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_TrendingMain2S" else "Post_TrendingMain")
            }
            "10" -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_NewsFeedMain2S" else "Post_NewsFeedMain")
            }
            "30" -> {
                if (currentPost!!.entry != 3) {
                    if (!playedTwoSeconds) {
                        Analytics.logEvent("Post_GoGlobal_BigBubbleMain")
                    }
                }
            }
        }
    }

    /**
     * Logs ad impressions by placement for campaign posts, as start or two-second events.
     */
    private fun trackAdEvents(playedTwoSeconds: Boolean) {
        if (currentPost!!.campaign.inCampaign()) {

            Logger.log(TAG, "loadFeedFirebaseAdEvents playedTwoSeconds: $playedTwoSeconds placement: ${currentPost!!.placement}")

            // 'A' when this page is the one loadFeed last recorded but position has moved since,
            // 'R' otherwise. loadFeed sets both to the current values, so right after a load the
            // source is 'R'.
            val source = if (currentPage == pageIndex && currentPosition != position) "A" else "R"
            when (currentPost!!.placement) {
                "1", "4" -> {
                    // Placements '1' and '4' skip the page opened as 'default_page', and '23'
                    // skips the position opened as 'position'; a missing argument gives -1, which
                    // matches nothing.
                    if (pageIndex != (arguments?.getInt("default_page", -1) ?: -1)) {
                        Analytics.logEvent(if (playedTwoSeconds) "HomeMap_AdIST${source}_Main2S" else "HomeMap_AdIST${source}_Main")
                    } else Unit
                }
                "10" -> {
                    Analytics.logEvent(if (playedTwoSeconds) "NewsFeed_FollowingAd_IST${source}Main2S" else "NewsFeed_FollowingAd_IST${source}Main")
                }
                "7" -> {
                    if (currentPost!!.cmpStatus == Campaign.STATUS_ACTIVE) {
                        Analytics.logEvent(if (playedTwoSeconds) "NewsFeed_StoriesAd_IST${source}Main2S" else "NewsFeed_StoriesAd_IST${source}Main")
                    }
                }
                "19" -> {
                    Analytics.logEvent(if (playedTwoSeconds) "Geoinfo_NearbyAd_IST${source}Main2S" else "Geoinfo_NearbyAd_IST${source}Main")
                }
                "16" -> {
                    if (currentPost!!.isFromDiscoverFilter) Analytics.logEvent(if (playedTwoSeconds) "Explore_FilterAd_IST${source}Main2S" else "Explore_FilterAd_IST${source}Main")
                    else Analytics.logEvent(if (playedTwoSeconds) "Explore_Ad_IST${source}Main2S" else "Explore_Ad_IST${source}Main")
                }
                "13" -> {
                    Analytics.logEvent(if (playedTwoSeconds) "TrendingAd_IST${source}Main2S" else "TrendingAd_IST${source}Main")
                }
                "23" -> {
                    if (position != (arguments?.getInt("position", -1) ?: -1)) {
                        Analytics.logEvent(if (playedTwoSeconds) "OthersProfile_AdIST${source}_Main2S" else "OthersProfile_AdIST${source}_Main")
                    } else Unit
                }
            }
        }
    }

    /**
     * Runs the first-load choice once per instance and returns the post count. Provided posts are
     * announced and stepped with loadNextFeed2, cached posts load at position, and an empty list
     * starts a query. forwardToLastReadFeed runs last, so a forwarded position is loaded by
     * onResume's next refreshCurrentPost.
     */
    private fun loadPosts(): Int {
        if (!initialized) {

            // 'feeds_provided' is removed so the branch is taken once; loadNextFeed2 then moves
            // position forward by one when a next index is in reach and loads that post.
            if (arguments?.containsKey("feeds_provided") == true) {
                arguments?.remove("feeds_provided")
                onItemsLoaded(posts)
                Logger.log(TAG, "- find preload ${posts.size} items for page $pageIndex")
                Logger.log(TAG, "  > ${posts.map { "\n${it.id}" }}")
                loadNextFeed2()
            } else if (posts.isNotEmpty()) {
                refreshCurrentPost()
                Logger.log(TAG, "- find cached ${posts.size} items for page $pageIndex")
                Logger.log(TAG, "  > ${posts.map { "\n${it.id}" }}")
            } else {
                Logger.log(TAG, "- no initial items. waiting for query.")
                loadNextFeed2()
            }

            // Set before forwarding, so later resumes skip the whole block.
            initialized = true

            forwardToLastReadFeed()
        }
        return posts.size
    }

    /**
     * Shows message in the alert label for 3 s, then fades it over 333 ms. fillAfter keeps it
     * transparent and the end listener sets it GONE, so the next call starts from a visible label
     * again.
     */
    internal fun showAlert(message: String) {

        val callback: Animation.AnimationListener = object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                (findViewCached(R.id.alertTextView) as AppTextView?)?.visibility = View.GONE
            }
        }

        val fadeOut: Animation = AlphaAnimation(1.0f, 0.0f)
        fadeOut.duration = 333
        fadeOut.startOffset = 3000
        fadeOut.interpolator = LinearInterpolator()
        fadeOut.fillAfter = true
        fadeOut.setAnimationListener(callback)

        (findViewCached(R.id.alertTextView) as AppTextView).text = message
        (findViewCached(R.id.alertTextView) as AppTextView).visibility = View.VISIBLE
        (findViewCached(R.id.alertTextView) as AppTextView).startAnimation(fadeOut)
    }

    /**
     * Expands the description: dims the post with the mask, shows the translation link, hides
     * geoinfo and the footer with 200 ms fades, then after 10 ms shows the full text and animates
     * the panel to unlimited lines. showContent undoes it.
     */
    private fun expandDescription() {
        val alphaAnimationIn = AlphaAnimation(0f, 1f)
        alphaAnimationIn.duration = 200
        alphaAnimationIn.interpolator = LinearInterpolator()
        val alphaAnimationOut = AlphaAnimation(1f, 0f)
        alphaAnimationOut.duration = 200
        alphaAnimationOut.interpolator = LinearInterpolator()

        requireView().apply {
            findViewById<View>(R.id.maskView).visibility = View.VISIBLE
            findViewById<View>(R.id.maskClickView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.seeDescriptionTranslationTextView).visibility = View.VISIBLE
            findViewById<VideoProgressIndicator>(R.id.progressIndicator).setDrawMask(true)
            findViewById<FrameLayout>(R.id.geoinfo_view_container).visibility = View.INVISIBLE

            findViewById<View>(R.id.maskView).startAnimation(alphaAnimationIn)
            findViewById<TextView>(R.id.seeDescriptionTranslationTextView).startAnimation(alphaAnimationIn)
            findViewById<FrameLayout>(R.id.geoinfo_view_container).startAnimation(alphaAnimationOut)

            // For another user's campaign post the action bar is not faded, matching showContent.
            val isOtherOwnedCampaign = currentPost?.campaign?.inCampaign() == true && currentPost?.owner != UserConfig.getUser()
            if (contentView?.visibility == View.VISIBLE) {
                findViewById<FrameLayout>(R.id.uploadingLayout).visibility = View.INVISIBLE
                findViewById<FrameLayout>(R.id.uploadingLayout).startAnimation(alphaAnimationOut)
                findViewById<FrameLayout>(R.id.functionsLayout).visibility = View.INVISIBLE
                findViewById<FrameLayout>(R.id.functionsLayout).clearAnimation()
            } else {
                findViewById<FrameLayout>(R.id.uploadingLayout).clearAnimation()
                if (!isOtherOwnedCampaign) {
                    findViewById<FrameLayout>(R.id.functionsLayout).visibility = View.INVISIBLE
                    findViewById<FrameLayout>(R.id.functionsLayout).startAnimation(alphaAnimationOut)
                }
                if (findViewById<AppTextView>(R.id.viewsCountTextView).visibility == View.VISIBLE) {
                    findViewById<AppTextView>(R.id.viewsCountTextView).visibility = View.INVISIBLE
                    findViewById<AppTextView>(R.id.viewsCountTextView).startAnimation(alphaAnimationOut)
                }
                if (findViewById<DotPrefixTextView>(R.id.likesCountTextView).visibility == View.VISIBLE) {
                    findViewById<DotPrefixTextView>(R.id.likesCountTextView).visibility = View.INVISIBLE
                    findViewById<DotPrefixTextView>(R.id.likesCountTextView).startAnimation(alphaAnimationOut)
                }
                if (findViewById<DotPrefixTextView>(R.id.repostsCountTextView).visibility == View.VISIBLE) {
                    findViewById<DotPrefixTextView>(R.id.repostsCountTextView).visibility = View.INVISIBLE
                    findViewById<DotPrefixTextView>(R.id.repostsCountTextView).startAnimation(alphaAnimationOut)
                }
            }
            val changeBounds = ChangeBounds()
            changeBounds.setInterpolator(AccelerateDecelerateInterpolator())
            changeBounds.setDuration(200)

            postDelayedAction({
                updateDescription(true)
                TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.postBottomView), changeBounds)
                findViewById<RichTextView>(R.id.descriptionTextView).maxLines = Integer.MAX_VALUE
            }, 10)
        }
    }

    /**
     * Animates viewPost's top margin to targetMargin, keeping the bottom margin its negative so
     * the height stays fixed. When the animation ends both margins become 0 whatever the target,
     * so a nonzero target holds only while it runs.
     */
    private fun animateTopMargin(targetMargin: Int, duration: Long) {
        val initialMargin = (view?.findViewById<MyFrameLayout>(R.id.viewPost)?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?.toFloat() ?: 0f
        val animator = ValueAnimator.ofFloat(initialMargin, targetMargin.toFloat())
            .setDuration(duration)
        // Updates apply only while the params are RelativeLayout.LayoutParams; any other type
        // leaves the view where it is.
        animator.addUpdateListener { valueAnimator ->
            val animatedValue = valueAnimator.animatedValue as Float
            val layoutParams = view?.findViewById<MyFrameLayout>(R.id.viewPost)?.layoutParams as? RelativeLayout.LayoutParams
            layoutParams?.apply {
                topMargin = animatedValue.toInt()
                bottomMargin = -this.topMargin
                view?.findViewById<MyFrameLayout>(R.id.viewPost)?.layoutParams = this
                view?.findViewById<MyFrameLayout>(R.id.viewPost)?.requestLayout()
            }
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                val layoutParams = view?.findViewById<MyFrameLayout>(R.id.viewPost)?.layoutParams as? ViewGroup.MarginLayoutParams
                layoutParams?.apply {
                    topMargin = 0
                    bottomMargin = 0
                    view?.findViewById<MyFrameLayout>(R.id.viewPost)?.layoutParams = this
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        animator.start()
    }

    /**
     * Loads the cover image shown behind or instead of the video. Suggestion posts get a fixed
     * background, text-ad posts borrow an image id and other posts use their own. The image goes
     * to a cache path, and the next post's snapshot is prefetched.
     */
    private fun loadPhoto(post: Post?) {
        if (post == null || context == null) return
        val photoImageView = view?.findViewById<ImageView>(R.id.photoImageView) ?: return
        // The tag is cleared so the next normal post always reloads.
        if (post.isSuggestUserPost) {
            photoImageView.setImageResource(R.drawable.post_suggest_bg)
            photoImageView.tag = null
            return
        }

        // Text-ad posts use the campaign's thumbnail id, else the post of the cube's previous
        // page, then its next page; outside a cube the previous then next entry in posts; else the
        // post's own id. Example: at position 0 outside a cube, posts[1]'s id is used.
        val id = if (post.campaign.isAdsTextAsset()) {
            if (post.campaign.postThumbnailId != null)
                post.campaign.postThumbnailId!!
            else if (parentFragment is PostCubePresenter<*, *>)
                ((parentFragment as PostCubePresenter<*, *>).getPost(pageIndex - 1)?.id ?: (parentFragment as PostCubePresenter<*, *>).getPost(pageIndex + 1)?.id ?: post.id)
            else {
                val previousPost = if (position - 1 < posts.size && position - 1 >= 0) posts[position - 1] else null
                val nextPost = if (position + 1 < posts.size && position + 1 >= 0) posts[position + 1] else null
                (previousPost?.id ?: nextPost?.id ?: post.id)
            }
        } else
            post.id

        // Text ads load a sticker path by id; other posts the snapshot path from their display
        // resources.
        val stickerPath = if (post.campaign.isAdsTextAsset())
            FeedUtils.getStickerPath(requireContext(), id)
        else
            FeedUtils.getVideoSnapshotPath(post.displayResources)

        // Falls back to the sticker path by id when the first path is empty.
        val defaultPath = when {
            stickerPath.isNotEmpty() -> stickerPath
            context != null -> FeedUtils.getStickerPath(requireContext(), id)
            else -> ""
        }

        // The destination file comes from the source URL when there is one, else from the video
        // thumbnail for the id.
        val targetPath = if (stickerPath.isNotEmpty()) FileSystem.getThumbnailFromUrl(stickerPath).path else FileSystem.getVideoThumbnailById(id).path

        Logger.log(TAG, "loadPhoto { page: $pageIndex, feed: $id" + " url: $stickerPath" + " snapshotPath: $defaultPath} targetPath: $targetPath")
        // Text ads always reload; other posts reload only when the view's tag holds a different
        // id.
        val needReloadImage = post.campaign.isAdsTextAsset() || photoImageView.tag != id
        if (needReloadImage) {
            photoImageView.setImageDrawable(null)
            photoImageView.tag = id
            val file = File(targetPath)
            // A cached file older than 60 s is deleted so it is fetched again. Example: one
            // modified 90 s ago is deleted, one from 30 s ago is kept.
            if (file.exists() && System.currentTimeMillis() - file.lastModified() > 60000) {
                file.delete()
            }
        }

        ImageLoader.with(context).from(defaultPath).to(targetPath).into(PhotoImageTarget(this@PostPage, id, post))

        // 提前 load 下一个 feed 的封面图
        val nextPost = getPostAt(position + 1) ?: return
        val nextThumbnailPath = FeedUtils.getVideoSnapshotPath(nextPost.displayResources)
        val nextTargetPath = FileSystem.getSnapshotCacheFile(nextPost.displayResources).path
        ImageLoader.with(context).from(nextThumbnailPath).to(nextTargetPath).into(EmptyBitmapTarget())
    }

    /**
     * Shows the geoinfo panel for the post in its container. Transition starts set looping, the
     * bottom panel and parent swiping; transition ends drive back navigation, screen logging and
     * player pause or resume.
     */
    private fun setupGeoinfo(post: Post) {
        GeoinfoView.showInLayer(
            this,
            R.id.geoinfo_view_container,
            post.geo,
            post,
            false,
            object : GeoinfoView.TransitionListener {
                override fun onTransitionStart(view: GeoinfoView, newState: Int) {
                    Logger.log(PostPage.tag, "GeoinfoView:onGeoinfoViewStatePreChanged: $newState")
                    // A start toward state 0 changes nothing. State 3 hides the bottom panel,
                    // loops the video and stops cube swiping; any other start stops looping and
                    // lets the cube swipe again.
                    if (newState == 0)
                        return

                    val on = newState == 3
                    if (on) {
                        this@PostPage.view?.findViewById<ConstraintLayout>(R.id.postBottomView)?.visibility = View.GONE
                    }
                    videoController.setLooping(on)
                    notifyParent(!on)
                }

                override fun onTransitionEnd(view: GeoinfoView, newState: Int) {
                    Logger.log(PostPage.tag, "GeoinfoView:onGeoinfoViewStateChanged: $newState")
                    // End states: 0 runs onBackPressed and resumes the player; 2 shows the bottom
                    // panel, logs the screen and resumes; 1 may turn on the mini map when
                    // 'show_geoinfo' is true and pauses; 3 logs geoinfo analytics and pauses.
                    when (newState) {
                        0 -> {
                            onBackPressed()
                            TalratoPlayers.getInstance().current().resume(rootView)
                        }
                        2 -> {
                            if (isAdded)
                                this@PostPage.view?.findViewById<ConstraintLayout>(R.id.postBottomView)?.visibility = View.VISIBLE
                            // GeoInfo Analytics
                            activity?.let { activity ->
                                if (!getScreenName().isNullOrEmpty())
                                    Analytics.logScreen(getScreenName()!!)
                                else
                                    Analytics.logScreen(activity, activity.javaClass.simpleName)
                            }

                            TalratoPlayers.getInstance().current().resume(rootView)
                        }
                        1 -> {
                            if (arguments?.get("show_geoinfo") != null && arguments!!.getBoolean("show_geoinfo"))
                                view.showMiniMap = true

                            TalratoPlayers.getInstance().current().pause(rootView)
                        }
                        3 -> {
                            Analytics.logScreen("GeoinfoView")
                            Analytics.logEvent("GeoInfo", "Pan", post.id)
                            if (post.cmpStatus == Campaign.STATUS_ACTIVE) Analytics.logEvent(
                                "AdGeoinfo_SwipeUp"
                            ) else Analytics.logEvent(
                                "Geoinfo_SwipeUp",
                                bundleOf(
                                    "user_id" to post.owner.id,
                                    "video_id" to post.id
                                )
                            )

                            TalratoPlayers.getInstance().current().pause(rootView)
                        }
                    }
                }
            })
    }

    /**
     * True when there is no context or the terms are already accepted. Otherwise it shows the
     * welcome dialog, loops and pauses the video and returns false; accepting sets the flag, stops
     * looping, runs callback while added and resumes the player when showWelcomeAfterLogin is
     * true.
     */
    internal fun checkLoginTermsOk(callback: () -> Unit = { }, showWelcomeAfterLogin: Boolean = true): Boolean {
        if (context == null) return true

        if (!UserConfig.loginInfo.isLoginTermsOk) {
            videoController.setLooping(true)
            showMessageDialog(
                createWelcomeDialog(context!!, Consumer {
                    UserConfig.loginInfo.isLoginTermsOk = true
                    videoController.setLooping(false)

                    if (isAdded) {
                        callback()
                    }

                    if (showWelcomeAfterLogin) {
                        TalratoPlayers.getInstance().getPlayer().resume((getTagName()))
                    }
                })
            )
            TalratoPlayers.getInstance().getPlayer().pause((getTagName()))
            return false
        }

        return true
    }

    internal fun showRepostResult(result: Boolean) {
        if(result) {
            val msg = getString(R.string.reposted)
            showAlert(msg)
        } else {
            val msg = getString(R.string.repost_canceled)
            showAlert(msg)
        }
    }

    /**
     * With the mask showing, a description tap collapses it; otherwise it loops the video and
     * expands.
     */
    private fun onDescriptionClick() {
        Logger.debug(TAG, "onDescriptionClick");
        val maskView = requireView().findViewById<View>(R.id.maskView)
        if(maskView.visibility == View.VISIBLE) {
            onMaskViewClick()
        } else {
            videoController.setLooping(true)
            expandDescription()
        }
    }

    /**
     * Footer while publishing or failed: counts and CTA hide, the uploading strip shows and the
     * action bar goes INVISIBLE.
     */
    private fun showUploadingState() {
        requireView().findViewById<AppTextView>(R.id.viewsCountTextView).visibility = View.GONE

        val likesCountTextView = requireView().findViewById<DotPrefixTextView>(R.id.likesCountTextView)
        likesCountTextView.visibility = View.GONE

        val repostsCountTextView = requireView().findViewById<DotPrefixTextView>(R.id.repostsCountTextView)
        repostsCountTextView.visibility = View.GONE

        val functionsLayout = requireView().findViewById<View>(R.id.uploadingLayout)
        functionsLayout.visibility = View.VISIBLE

        val functionsLayout2 = requireView().findViewById<View>(R.id.functionsLayout)
        functionsLayout2.visibility = View.INVISIBLE

        val ctaLayout = requireView().findViewById<View>(R.id.ctaLayout)
        ctaLayout.visibility = View.GONE
    }

    /**
     * Save flow: loops the video, fetches the post, then the showrooms, and opens ShowroomPage
     * with request code 4098, whose result deliverResult handles. ShowroomPage gets the post
     * passed in here.
     */
    private fun collectPost(post: Post) {
        Analytics.logEvent("Engag", "Collect")

        videoController.setLooping(true)

        val context = context;

        LoadingIndicator.show(context)

        PostApi.getPost(post.id, post.cmpId).then(object : ApiCallback<Post>() {
            override fun onError(e: ResponseException) {
                super.onError(e)
                LoadingIndicator.dismiss()

                // A not-found error shows a dialog whose dismissal closes this page and resumes
                // the player; other errors only dismiss the indicator.
                if (PostUtils.isPostNotFound(e)) {
                    videoController.setLooping(true)

                    val dialog = ConfirmDialog.ConfirmDialogBuilder(this@PostPage.requireContext())
                    dialog.setMessage(R.string.feed_not_found)
                    dialog.setCancelable(false)
                    dialog.setPositiveButton(android.R.string.ok)
                    dialog.setOnDismissListener(object : ConfirmDialog.OnDismissListener {
                        override fun onDismiss() {
                            onBackPressed()
                            videoController.setLooping(false)
                            TalratoPlayers.getInstance().getPlayer().resume((getTagName()))
                        }
                    })
                    showDialog(dialog.create())


                    TalratoPlayers.getInstance().getPlayer().pause((getTagName()))
                }
            }

            override fun onCompleted(result: Post) {

                // Either showroom outcome dismisses the indicator and resumes the player; only
                // success opens the page.
                ShowroomApi.getShowrooms(false).then(object : ApiCallback<List<ShowroomInfo>>() {

                    override fun onCompleted(showrooms: List<ShowroomInfo>) {
                        Logger.debug(TAG, "recentStories: " + showrooms.size);
                        LoadingIndicator.dismiss()
                        TalratoPlayers.getInstance().getPlayer().resume((getTagName()))

                        ShowroomPage.showWithPost(
                            this@PostPage,
                            "PostCollectionView",
                            4098,
                            UserConfig.getUser(),
                            showrooms,
                            post,
                            false
                        )
                    }

                    override fun onError(e: ResponseException) {
                        super.onError(e)

                        LoadingIndicator.dismiss()
                        TalratoPlayers.getInstance().getPlayer().resume((getTagName()))
                    }
                })
            }
        })
    }

    /**
     * Follow-button pop: scales to 1.3 over 167 ms, back to 1 over 200 ms from 167 ms, then fades
     * over 500 ms from 867 ms, ending at 1367 ms. If the bound post's owner has changed, the fade
     * is cancelled or ends by applying that owner's follow state at full alpha.
     */
    private fun animateFollowButton(addView: ImageView, owner: User) {
        addView.clearAnimation()

        val scaleUp = ObjectAnimator.ofFloat(addView, View.SCALE_X.name, 1.3f).setDuration(167)
        val scaleUp2 = ObjectAnimator.ofFloat(addView, View.SCALE_Y.name, 1.3f).setDuration(167)


        val scaleDown = ObjectAnimator.ofFloat(addView, View.SCALE_X.name, 1f).setDuration(200)
        scaleDown.addListener(SelectedOnStartAnimatorListener(addView))

        val scaleDown2 = ObjectAnimator.ofFloat(addView, View.SCALE_Y.name, 1f).setDuration(200)

        val pdown = ObjectAnimator.ofFloat(addView, View.ALPHA.name, 1f, 0f).setDuration(500)
        pdown.addListener(object : Animator.AnimatorListener {
            fun applyFollowState(addView: ImageView, isFollowing: Boolean) {
                addView.isSelected = isFollowing
                addView.alpha = 1f
            }

            override fun onAnimationStart(animation: Animator) {
                currentPost?.let {
                    if(owner != it.owner) {
                        animation.cancel()
                        applyFollowState(addView, it.owner.isFollowing)
                    }
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                currentPost?.let {
                    if(owner != it.owner) {
                        applyFollowState(addView, it.owner.isFollowing)
                    }
                }

            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })

        val animationSet = AnimatorSet()
        animationSet.interpolator = AccelerateDecelerateInterpolator()

        animationSet.play(scaleUp).with(scaleUp2)
        // after(delay) offsets a part from the set's start: scale-down at 167 ms and the fade at
        // 500 + 367 = 867 ms.
        animationSet.play(scaleDown).with(scaleDown2).after(167)
        animationSet.play(pdown).after(500 + 367)
        animationSet.start()
    }

    /**
     * Only for a user-visible page, broadcasts the played post with pageIndex, the cube's
     * 'view_source' when present and the 'page_item' argument when present.
     */
    private fun broadcastPostVideoPlayed(post: Post) {
        if (userVisibleHint) {
            val intent = Intent("ev.PostVideoPlayed")
                .putExtra("data", Parcels.wrap(post))
                .putExtra("page_position", pageIndex);

            if(parentFragment is PostCubePresenter<*, *>) {
                parentFragment?.arguments?.let {
                    if(it.containsKey("view_source")) {
                        intent.putExtra("view_source", it.getString("view_source"));
                    }
                }
            }
            arguments?.let {
                if(it.containsKey("page_item")) {
                    intent.putExtra("page_item", it.getParcelable<Parcelable>("page_item"))
                }
            }

            startActivitySafely(intent);
        }
    }

    /**
     * Runs cb once when the next 'context_menu_closed' intent arrives, with looping turned on.
     * onContextMenuClosed sends that intent, so a chosen menu action runs after the menu has
     * closed.
     */
    private fun registerContextMenuClosedReceiver(cb: () -> Unit) {
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Unregisters before acting, so each registration handles a single intent.
                unregisterReceiver(this)

                videoController.setLooping(true)
                cb()
            }
        }, false, "context_menu_closed")
    }

    /**
     * Drives the translation link through currentPageIndex. State 0 requests a translation of the
     * campaign message for another user's campaign post, else of the description, and moves to
     * state 1; the result reaches state 2 through updateTextView. State 2 flips feedLoading
     * between translation and original, and state 1 ignores taps while the request is in flight.
     */
    private fun toggleDescriptionTranslation() {
        Logger.debug(TAG, "toggleDescriptionTranslation $currentPageIndex $feedLoading")

        // The see-translation event logs only while the original text shows.
        if(!feedLoading) {
            if (currentPost?.cmpStatus == Campaign.STATUS_ACTIVE) {
                Analytics.logEvent("AdPost_Caption_SeeTranslation")
            } else {
                Analytics.logEvent("Post_Caption_SeeTranslation")
            }
        }

        if (currentPageIndex == cubeFaceCurrent) {
            currentPageIndex = cubeFacePrev

            // description!! throws for a post without a description.
            val text = if (currentPost!!.campaign.inCampaign() && currentPost!!.owner != UserConfig.getUser()) {
                currentPost!!.msg
            } else {
                currentPost!!.description!!
            }

            // Example: 'Hola' returned as 'Hello' shows 'Hello' with the link reading
            // see-original; an empty response shows the restart-app error instead.
            TranslationApi.translate(text)
                .then(object : ApiCallback<String>() {
                    override fun onCompleted(response: String) {
                        postAction {
                            updateTextView(
                                false,
                                response.ifEmpty { getString(R.string.error_with_restart_app) }
                            )
                        }
                    }

                    // An IOException cause also shows a network snackbar; every error puts the
                    // error text in place of the description and reaches state 2.
                    override fun onError(e: ResponseException) {
                        if (e.cause is java.io.IOException) {
                            getView()?.let { view ->
                                Snackbar.make(view, R.string.err_network_down, Snackbar.LENGTH_LONG)
                                    .show()
                            }
                        }

                        updateTextView(
                            false,
                            getString(R.string.error_with_restart_app)
                        )
                    }

                })
        } else if(currentPageIndex == cubeFaceNext){
            // Example: while the translation shows, a tap sets feedLoading false, shows the
            // original and labels the link see-translation; the next tap shows the translation
            // again without a new request.
            feedLoading = !feedLoading
            postAction {
                val seeDescriptionTranslationTextView =
                    requireView().findViewById<AppTextView>(R.id.seeDescriptionTranslationTextView)
                val visible = seeDescriptionTranslationTextView.visibility == View.VISIBLE
                updateDescription(visible)
                seeDescriptionTranslationTextView.setText(
                    if (feedLoading) R.string.see_original else R.string.see_translation
                )
            }
        }
    }

    // moves to the first post created after the "last_read" time
    private fun forwardToLastReadFeed() {
        Logger.debug(TAG, "forwardToLastReadFeed>> " + arguments);

        // Acts only with a 'last_read' argument and position 0 or less. It picks the first post in
        // list order whose createdAt is later than last_read and leaves position unchanged when
        // none is. Example: last_read 100 with createdAt [90, 120, 150] selects index 1.
        if (arguments?.containsKey("last_read") != true || position > 0) {
            return
        }
        val lastRead = arguments?.getLong("last_read") ?: 0L;

        for (p in posts.indices) {
            val post = posts.get(p)

            Logger.debug(TAG, "forwardToLastReadFeed:" + pageIndex +
                    ": " + post.createdAt + " @" + p +
                    ", last_read: " + lastRead);

            if (post.createdAt > lastRead) {
                setInitialPosition(p)
                Logger.debug(TAG, "forwardToLastReadFeed:" + pageIndex + ":position: " + p)
                break
            }
        }
    }

    /**
     * A valid position shows the place name with a click that opens or updates geoinfo; an invalid
     * one hides and clears the label.
     */
    private fun updateLocation(post: Post) {
        if (GeoUtils.isValid(post.geo.position)) {
            Logger.info(TAG, "loadFeed: post.geo.name " + post.geo.name);

            val locationTextView = requireView().findViewById<TextView>(R.id.locationTextView)
            locationTextView.visibility = View.VISIBLE;
            locationTextView.text = post.geo.name;

            locationTextView.setOnClickListener {
                if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
                    if (post.campaign.uploadFromWeb()) {
                        Analytics.logEvent("AdPost_WebUploaded_Location")
                    }
                    Analytics.logEvent("AdPost_LocationClick")
                } else {
                    Analytics.logEvent("Post_LocationClick")
                }

                // An already shown geoinfo view gets the new geo; otherwise the panel opens for
                // this post.
                if (GeoinfoView.isShown(this@PostPage)) {
                    GeoinfoView.updateInfo(this, post.geo)
                } else {
                    setupGeoinfo(post)
                }
            }
            // opens the geoinfo of this post after a delay when the arguments ask for it at this position
            if(arguments != null && requireArguments().getBoolean("show_geoinfo", false)
                    && position == requireArguments().getInt("position", -1)) {

                postDelayedAction( {
                    setupGeoinfo(post)
                }, 1000);
            }

        } else {
            val locationTextView = requireView().findViewById<TextView>(R.id.locationTextView)
            locationTextView.visibility = View.GONE;
            locationTextView.text = "";
        }
    }

    /**
     * Valid range is feedCount to posts.size - 1. Example: feedCount 2 and 5 posts give null for 1
     * and 5 and posts[4] for 4.
     */
    private fun getPostAt(position: Int): Post? {
        return if(position < feedCount || position >= posts.size) null else posts[position]
    }

    /**
     * Collapses the description and stops looping.
     */
    private fun onMaskViewClick() {

        Logger.info(TAG, "onMaskViewClick")
        videoController.setLooping(false)
        showContent()
    }

    // Inflates the in-stream suggestion stub on first use.
    private fun getInstreamSuggestionView(): View {

        // Found by id once inflated; on first call the stub inflates and its close button is wired
        // to go back. view!! throws without a view.
        var suggestionView: View? = rootView.findViewById(R.id.instream_suggestion)

        if (suggestionView == null) {

            val newView = (view!!.findViewById<View>(R.id.instream_suggestion_stub) as ViewStub).inflate()
            newView.findViewById<View>(R.id.imgClose)?.setOnClickListener { onBackPressed() }
            suggestionView = newView
        }

        return suggestionView!!
    }

    /**
     * Does nothing while the loading view already shows; otherwise shows it and hides follow,
     * close, header and description.
     */
    private fun enterLoadingState() {

        if (requireView().findViewById<View>(R.id.loadingView).visibility == View.VISIBLE) return

        showLoadingView2()
        followButton.visibility = View.GONE
        closeButton.visibility = View.GONE
        headerView.visibility = View.INVISIBLE
        descriptionTextView.visibility = View.GONE
    }

    /**
     * Finishes a query: releases isQuerying and isLoading at once, then on the main thread hides
     * loading and picks the next step. No new posts tell a user-visible cube page there are no
     * more videos; a pending position advances; with no bound post the post at position loads;
     * otherwise the new posts wait for navigation.
     */
    private fun onQueryMore(items: Collection<Post>) {

        isQuerying.set(false)
        isLoading = false

        postAction {

            hideLoadingView()

            if (items.isEmpty()) {

                Logger.warn(TAG, "loadNextFeed3 [queryMore] page=${pageIndex}, no items ... $userVisibleHint")

                if (userVisibleHint && parentFragment is PostCubePresenter<*, *>) {

                    (parentFragment as PostCubePresenter<*, *>).notifyNoMoreVideos()
                }

            } else if (pendingPosition != null) {

                Logger.info(TAG, "loadNextFeed4 [queryMore] page=${pageIndex}, load next feed when ready.")
                loadNextFeed2()

            } else if (currentPost == null) {

                Logger.info(TAG, "loadNextFeed5 [queryMore] page=${pageIndex}, load current feed for initial query: ${position}")
                loadFeed(getPostAt(position))

            } else {

                Logger.info(TAG, "loadNextFeed6 mCurrentFeed $currentPost")
            }
        }
    }

    /**
     * Opens the engagements page on tab 1 for the current post after logging; nothing opens
     * without a post.
     */
    private fun onRepostsClick() {

        Logger.info(TAG, "onRepostsClick")

        if (currentPost?.cmpStatus == Campaign.STATUS_ACTIVE)
            Analytics.logEvent("AdPost_Reposts_Click")
        else
            Analytics.logEvent("Post_Reposts_Click")

        if (currentPost != null) {

            EngagementsPage.launch(this, currentPost!!, 1, getProfileUser())
        }
    }

    private fun onSeeDescriptionTranslationClick() {

        Logger.info(TAG, "onSeeDescriptionTranslationClick")
        toggleDescriptionTranslation()
    }

    /**
     * Same as onRepostsClick but on tab 0, from the views and likes labels.
     */
    private fun onViewsAndLikesLayoutClick() {

        Logger.info(TAG, "onViewsAndLikesLayoutClick")

        if (currentPost?.cmpStatus == Campaign.STATUS_ACTIVE)
            Analytics.logEvent("AdPost_ViewsLikes_Click")
        else
            Analytics.logEvent("Post_ViewsLikes_Click")

        if (currentPost != null) {

            EngagementsPage.launch(this, currentPost!!, 0, getProfileUser())
        }
    }

    /**
     * After the chat layout closes, the video controller may play again.
     */
    fun onChatLayoutClosed(view: View?) {

        videoController.setPlayable(true)
        videoController.setActive(true)
    }

    /**
     * Cancels a queued hideLoadingRunnable before hiding, so the loading view does not reappear.
     */
    fun hideLoadingView() {

        Logger.verbose(TAG, "***** hideLoadingView($pageIndex) *****")
        removeCallbacks(hideLoadingRunnable)
        requireView().findViewById<View>(R.id.loadingView).visibility = View.GONE
    }

    /**
     * Passes the real duration to the progress indicator.
     */
    fun setDuration(duration: Long) {

        Logger.info(TAG, "setDuration: $duration")
        progressIndicator?.setCurrentPostRealDuration(duration)
    }

    /**
     * Shows the cover photo and hides the video texture; showTextureView2 does the reverse.
     */
    fun hideTextureView() {

        textureView.visibility = View.INVISIBLE
        photoImageView.visibility = View.VISIBLE
        Logger.verbose(TAG, "***** hideTextureView($pageIndex) *****")
    }

    fun setPendingIndex(index: Int?) {

        lastAdPositionForProfile = index
    }

    fun setOnPageIndexListener(l: ((Int) -> Unit)?) {

        onNextPosition = l
    }

    fun setOnPageScrollListener(l: ((Int) -> Unit)?) {

        onPageScrollListener = l
    }

    /**
     * Empty text returns at once; otherwise the overload taking the text before the line count
     * runs on the main dispatcher.
     */
    open fun setMaxLineWithSeeMore(targetTextView: RichTextView, postDescriptionMaxLines: Int, originalText: String) {

        if (originalText.isEmpty()) return

        GlobalScope.launch (Dispatchers.Main) { this@PostPage.setMaxLineWithSeeMore(targetTextView, originalText, postDescriptionMaxLines) }
    }

    fun setPageSize(pageLimit: Int) {

        this.pageLimit = pageLimit
    }

    /**
     * Sets feedCount, the lowest position that getPostAt and loadPreviousFeed accept.
     */
    fun setFeedPosition(position: Int) {

        this.feedCount = position
    }

    /**
     * Sets feedRemovedListener, run after batches load and after the current post is removed.
     */
    fun setPageListener(listener: Callback) {

        feedRemovedListener = listener
    }

    /**
     * Enabling with no bound post loads the post at position; either way the header's headshot,
     * uid and follow controls follow enabled.
     */
    fun setOpenNewPagesEnabled(enabled: Boolean) {

        if (enabled && currentPost == null) {

            refreshCurrentPost()
        }

        Logger.info(TAG, "setOpenNewPagesEnabled: $enabled")
        thumbnailImageView.isEnabled = enabled
        uidTextView.isEnabled = enabled
        followButton.isEnabled = enabled
    }

    fun setOnPageEndListener(l: ((Int) -> Unit)?) {

        this.onPageChangedCallback = l
    }

    /**
     * Back-press order: an open comment sheet collapses and consumes the press; then a geoinfo
     * view that minimises consumes it; otherwise the page broadcasts a showroom change if
     * hasFocus, drops touch listeners, detaches the player and closes through onClosePage.
     */
    override fun onBackPressed(): Boolean {

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        Logger.warn(TAG, "onBackPressed: $parentFragment")

        commentView?.let {

            if (it.isShown) {

                it.scrollToState(0)

                return true
            }
        }

        if (GeoinfoView.minimize(this)) return true

        if (hasFocus) {

            LocalBroadcast.send(context, Intent("ev.ShowroomChanged"))
        }

        rootView?.setOnTouchListener(null)
        viewPost?.setOnTouchListener(null)
        postBottomView?.setOnTouchListener(null)
        suggestion1?.setOnTouchListener(null)
        suggestion2?.setOnTouchListener(null)
        suggestion3?.setOnTouchListener(null)

        TalratoPlayers.getInstance().player.detach(rootView)

        return onClosePage()
    }

    fun setOnPageDoneListener(l: ((Int) -> Unit)?) {

        pageChangeListener = l
    }

    /**
     * Sets isVisibleToUser, which other methods read as the end of the list having been reached.
     */
    fun setQueryComplete() {

        Logger.info(TAG, "setQueryComplete")

        isVisibleToUser = true
    }

    fun setFeedLoader(strategy: PostsLoader<PageType>) {

        feedLoader = strategy
    }

    /**
     * Calls the loader directly, without the isQuerying guard or the duplicate filter of
     * queryMore; the callback gets the raw batch.
     */
    fun loadFeed(callback: (List<Post>) -> Unit) {

        feedLoader?.loadPosts(feedSource, callback)
    }

    /**
     * Fetches a fresh copy of the bound post, reloads its cover and copies needReload and
     * cmpStatus onto the post held at call time, even if another post is bound by the time the
     * fetch returns.
     */
    fun reloadFeedCollector() {

        currentPost?.let { post ->

            PostApi.fetchPost(post.id, post.cmpId).then(object : ApiCallback<Post>() {
                override fun onCompleted(targetPost: Post) {

                loadPhoto(targetPost)

                post.needReload = targetPost.needReload
                post.cmpStatus = targetPost.cmpStatus
                }
            })
        }
    }

    /**
     * requireArguments throws when the page has no arguments.
     */
    fun getShowroomSource(): ShowroomInfo? {

        return Parcels.unwrap<ShowroomInfo>(requireArguments().getParcelable("profile_showroom_source"))
    }

    fun openHashtag(hashtag: String) {

        Logger.info(TAG, "openHashtagPage @ ${Integer.toHexString(this.hashCode())}:$hashtag")
        videoController.pauseVideo()
        HashtagPage.launch(this, hashtag, HashtagPage.Source.Post, null)
    }

    /**
     * Null when the profile user is the current post's owner, so callers only see a profile user
     * who differs from it.
     */
    fun getProfileUser(): User? {

        val profileSource = requireArguments().getSerializable("profile_user_source") as User?

        return if (currentPost?.owner == profileSource) null else profileSource
    }

    /**
     * An empty uid opens nothing; the profile's callback loops the video unless it reports a URL.
     */
    fun openProfile(user: User) {

        if (user.uid.isNotEmpty()) {

            ProfilePageNew.openUser(this, user, currentPost?.cmpId, currentPost?.adId, currentPost?.placement, object : Consumer<Boolean> {

                override fun accept(isUrl: Boolean) { videoController.setLooping(!isUrl) }

            }, true)
        }
    }

    /**
     * Reloads only the cover image of the bound post.
     */
    fun reloadCurrentPost() {

        loadPhoto(currentPost)
    }

    fun setLoadingDialog(loadingDialog: ConfirmDialog?) {

        this.loadingDialog = loadingDialog
    }

    fun setPendingScroll(pendingScroll: Boolean) {

        this.isCommentOpen = pendingScroll
    }

    /**
     * Routes a rich-text click. Checks run in order and the first match wins: hashtag, user tag,
     * share link, content types 4, 5 and 6, the app feed link, and otherwise opening the text in
     * InsightWebActivity.
     */
    fun handleRichContentClick(text: String, contentType: Int) {

        Logger.info(TAG, "handleOnRichContentClick $text $contentType")

        if (text.isHashTag()) {

            if (!NetworkUtils.isConnected(context)) return

            Analytics.logEvent("Post_HashtagClick")
            videoController.pauseVideo()
            // substring(1) drops the first character before the hashtag page opens; without a
            // network connection nothing happens.
            openHashtag(text.substring(1))

        } else if (text.isUserTag()) {

            val textTag = text.substring(1)
            videoController.pauseVideo()
            ProfilePageNew.openByUid(this, textTag, currentPost?.cmpId, currentPost?.adId, currentPost?.placement, object : Consumer<Boolean> {

                override fun accept(isUrl: Boolean) {

                    videoController.resumeVideo()
                    // On return the video resumes; looping stays on when the result is not a URL
                    // or while the expanded-description mask shows.
                    videoController.setLooping(!isUrl or (requireView().findViewById<View>(R.id.maskView).visibility == View.VISIBLE))
                }

            }, true)

        } else if (text.contains("sharehost.example/p/")) {

            // Everything after the share-link prefix is passed on as the post path. Example: the
            // prefix followed by 'abc123' opens 'abc123'.
            val url = text.substring(text.indexOf("sharehost.example/p/") + "sharehost.example/p/".length)

            FeedUtils.openPostFromUrl(this, url, object : Consumer<Boolean> {

                override fun accept(isUrl: Boolean) {

                    videoController.resumeVideo()
                    videoController.setLooping(!isUrl)
                }
            })

        } else if (contentType == 4) {

            // Type 4 logs see-more only while collapsed, then toggles the description. Types 5 and
            // 6 toggle the translation and then the description.
            val maskView = requireView().findViewById<View>(R.id.maskView)

            if (maskView.visibility != View.VISIBLE)
                if (currentPost?.cmpStatus == Campaign.STATUS_ACTIVE)
                    Analytics.logEvent("AdPost_Caption_SeeMore")
                else
                    Analytics.logEvent("Post_Caption_SeeMore")

            onDescriptionClick()

        } else if (contentType == 5) {

            toggleDescriptionTranslation()
            onDescriptionClick()

        } else if (contentType == 6) {

            toggleDescriptionTranslation()
            onDescriptionClick()

        } else if (text.contains("http://sharehost.example/app.html#/feed/")) {

            // Same as the share link, with the app feed-link prefix.
            val url = text.substring(text.indexOf("http://sharehost.example/app.html#/feed/") + "http://sharehost.example/app.html#/feed/".length)

            FeedUtils.openPostFromUrl(this, url, object : Consumer<Boolean> {

                override fun accept(isUrl: Boolean) {

                    videoController.resumeVideo()
                    videoController.setLooping(!isUrl)
                }
            })

        } else
            InsightWebActivity.launch(requireActivity(), text, "")
    }

    /**
     * Sets up layout and listeners once the view exists: tablet letterboxing, the initially hidden
     * header, click handlers, gesture helpers for post and bottom panel, the texture listener, the
     * showroom source, the chat callback and broadcast registration.
     */
    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        baseTopMargin = 0
        // On tablets the video is scaled to the screen width; when the screen is taller, padding
        // centres video plus function bar and the bar gets its own background.
        if (DisplayUtils.isTablet()) {
            val windowManager = activity?.application?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            if (windowManager != null) {
                val outSize = Point()
                windowManager.defaultDisplay.getSize(outSize)
                val widthPixels = outSize.x
                val heightPixels = outSize.y

                val originalVideoHeight = resources.getInteger(R.integer.video_height)
                val originalVideoWidth = resources.getInteger(R.integer.video_width)
                // Example: width 1200 with a 720 × 1280 video gives ratio 1.667 and a scaled
                // height of 2133; a 150 px bar makes 2283.
                val ratio = widthPixels.toFloat() / originalVideoWidth
                val scaledVideoHeight = (originalVideoHeight.toFloat() * ratio).toInt()

                val functionHeight = resources.getDimensionPixelOffset(R.dimen.post_page_functions_height)
                val scaledVideoHeightWithBar = scaledVideoHeight + functionHeight    // video plus function menu

                Logger.d(TAG, "scaleTexture widthPixels:$widthPixels heightPixels:$heightPixels ratio:$ratio scaledVideoHeight:$scaledVideoHeight")
                if (heightPixels > scaledVideoHeight) {
                    // Example: height 2560 leaves (2560 - 2283) / 2 = 138 px above and below.
                    val topPadding = (heightPixels - scaledVideoHeightWithBar) / 2
                    // When that is less than the status bar, the top padding becomes the
                    // status-bar height and the bottom takes what remains of both paddings.
                    // Example: topPadding 100 and status bar 150 give top 150 and bottom max(0,
                    // 200 - 150) = 50.
                    if (topPadding < DisplayUtils.getStatusBarHeight()) {
                        view.setPadding(view.paddingLeft, DisplayUtils.getStatusBarHeight(), view.paddingRight, maxOf(0, topPadding + topPadding - DisplayUtils.getStatusBarHeight()))
                    } else {
                        view.setPadding(view.paddingLeft, topPadding, view.paddingRight, topPadding)
                    }
                    // baseTopMargin becomes the status-bar height, which invalidateFeedContent
                    // subtracts when it shifts the suggestion overlay.
                    baseTopMargin = DisplayUtils.getStatusBarHeight()

                    // layout: photoImageView, textureView, textAdsView and bottom gradient end above the function bar
                    (requireView().findViewById<ImageView>(R.id.photoImageView)?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = functionHeight
                    (requireView().findViewById<TextureView>(R.id.textureView)?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = functionHeight
                    (requireView().findViewById<FrameLayout>(R.id.textAdsView)?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = functionHeight
                    (requireView().findViewById<GradientView>(R.id.bottomGridientView)?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        bottomMargin = functionHeight
                        height = height - functionHeight
                    }

                    val color = resources.getColor(R.color.backgrounds_dark_b1)

                    // function bar
                    requireView().findViewById<FrameLayout>(R.id.functionsLayout)?.let {
                        // layout: function bar. make function bar with background
                        it.setBackgroundColor(color)
                        // The bar moves down by half the bottom padding.
                        it.translationY = it.translationY + view.paddingBottom/2
                    }

                    // CTA and uploading footer
                    requireView().findViewById<LinearLayout>(R.id.ctaLayout)?.setBackgroundColor(color)
                    requireView().findViewById<FrameLayout>(R.id.uploadingLayout)?.setBackgroundColor(color)
                }
            }
        }

        // dismiss the notification board on touch
        requireView().findViewById<MyFrameLayout>(R.id.viewPost).setOnTouchListener { v, event ->
            this.findRepostTipBoard()?.hide()
            false
        }

        // With duration 0 the margin jumps to baseTopMargin, and the end listener then sets both
        // margins to 0.
        animateTopMargin(baseTopMargin, 0)

        // Header, follow and close start hidden until a post is bound.
        hideLoadingView()
        requireView().findViewById<View>(R.id.headerView).visibility = View.INVISIBLE
        requireView().findViewById<ImageButton>(R.id.followButton).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            Analytics.logEvent("Post_Close")
            onBackPressed()
        }

        requireView().findViewById<ImageButton>(R.id.closeButton).visibility = View.GONE

        requireView().findViewById<View>(R.id.maskView).setOnClickListener { onMaskViewClick() }
        requireView().findViewById<View>(R.id.maskClickView).setOnClickListener { onMaskViewClick() }
        requireView().findViewById<AppTextView>(R.id.seeDescriptionTranslationTextView).setOnClickListener { onSeeDescriptionTranslationClick() }
        requireView().findViewById<AppTextView>(R.id.viewsCountTextView).setOnClickListener { onViewsAndLikesLayoutClick() }
        requireView().findViewById<DotPrefixTextView>(R.id.likesCountTextView).setOnClickListener { onViewsAndLikesLayoutClick() }
        requireView().findViewById<DotPrefixTextView>(R.id.repostsCountTextView).setOnClickListener { onRepostsClick() }
        requireView().findViewById<RichTextView>(R.id.descriptionTextView).setOnTextClickListener { view, type, text ->
            handleRichContentClick(text, type)
        }
        requireView().findViewById<RichTextView>(R.id.descriptionTextView).setScrollEnable(false)
        // The post container's gesture helper is attached only when getCallbackFragment returns a
        // fragment.
        if (getCallbackFragment() != null) {
            val gestureHelper = GestureHelper(requireContext(), postContainer, false)
            gestureHelper.setListener(gestureHandler)
            postContainer.setOnTouchListener { _, event -> gestureHelper.onTouchEvent(event) }
        }

        // The bottom panel gets its own helper, which handles only swipes; locks, drags and
        // scrolls return false.
        val bottomGestureHandler = GestureHelper(requireContext(), requireView().findViewById(R.id.postBottomView), false)
        bottomGestureHandler.setListener(object: GestureHelper.GestureListener {
            override fun onLockVertical(locked: Boolean): Boolean {
                return false
            }

            override fun onLockHorizontal(locked: Boolean): Boolean {
                return false
            }

            override fun onDrag(startY: Int, endY: Int, state: Int): Boolean {
                return false
            }

            override fun onScroll(forward: Boolean): Boolean {
                return false
            }

            override fun onSwipe(startY: Int, endY: Int, direction: Int): Boolean {
                // With direction 3, a downward swipe longer than 64 dp closes the page. A shorter one
                // snaps the page back over 300 ms.
                if (direction == 3) {
                    // a long enough swipe closes the page
                    if (endY - startY > DisplayUtils.dpToPx(64)) {
                        (parentFragment as? PostCubePresenter<*, *>)?.setSwipeEnabled(false)
                        return onBackPressed()
                    }
                    // ensure position scrolled back
                    animateTopMargin(0, 300)
                } else if (direction == 1) {
                    ClickLock.tryLock(object : com.talrato.app.function.Callback {
                        override fun call() {
                            // currentPost is forced non-null here. Campaign posts not owned by the
                            // current user launch the ad action, and other posts open comments
                            // unless they are suggested-user posts.
                            if (this@PostPage.currentPost!!.campaign.inCampaign() && currentPost!!.owner != UserConfig.getUser()) {
                                currentPost?.apply {
                                    val geo = this.geo
                                    val biz = geo.biz
                                    EventApi2.trackEvent(biz.id, "325", this.id, geo.place.id, this.cmpId, if (this.geo.biz.isFollowing) 1 else 0, this.adId, this.placement)

                                    Analytics.logEvent("AdPost_CTASwipeUp")
                                    Analytics.logEvent("AdPost_CTA")

                                    AdsActionLauncher.launch(requireContext(), this@PostPage, this)
                                    when (this.campaign.assetSource) {
                                        Campaign.ASSET_SOURCE_PIC_ADS -> Analytics.logEvent("AdPost_PhotoSponsored_Lead")
                                        Campaign.ASSET_SOURCE_TEXT_ADS -> Analytics.logEvent("AdPost_TextSponsored_Lead")
                                        else -> Analytics.logEvent("AdPost_VideoSponsored_Lead")
                                    }

                                    if (this@PostPage is PostListPage<*>) {
                                        val pageInfo = this@PostPage.viewSource
                                        when (pageInfo) {
                                            "poi" -> {
                                                val defaultPage = this@PostPage.arguments?.getInt("default_page", -1) ?: -1
                                                if (this@PostPage.pageIndex != defaultPage) {
                                                    Analytics.logEvent("HomeMap_AdISTR_CTA")
                                                }
                                            }
                                            "profile_all_videos" -> {
                                                val position = this@PostPage.arguments?.getInt("position", -1) ?: -1
                                                if (this@PostPage.position != position) {
                                                    Analytics.logEvent("OthersProfile_AdISTR_CTA")
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (!this@PostPage.currentPost!!.isSuggestUserPost) {
                                Analytics.logEvent("Post_CommentSwipeUp")
                                openCommentsPageSimple(currentPost!!, false)
                            }
                        }
                    })
                }

                // Unlike gestureHandler, this resume does not clear isPauseRequested.
                videoController.resumeVideo()
                return false
            }

        })
        requireView().findViewById<ConstraintLayout>(R.id.postBottomView).setOnTouchListener { _, event -> bottomGestureHandler.onTouchEvent(event) }

        val textureView = requireView().findViewById<TextureView>(R.id.textureView)
        // The video controller receives the texture's surface events.
        textureView.surfaceTextureListener = videoController

        showroomInfo = getShowroomSource()

        // Removed again in onDestroyView.
        ChitChatLayoutManager.addCallback(this)

        // Every listed broadcast action goes to broadcastReceiver.
        registerAlwaysReceiver(broadcastReceiver, "ev.FeedUpdated", "ev.FeedUploading", "ev.FollowStatusChanged", "ev.PostNotFound", "ev.GeoinfoClaimed",
                "ev.GeoinfoUnclaimed", "ev.GeoinfoUnclaimedAll", "ev.ViewHierarchyChanged", "ev.ShowroomChanged",
                "ev.ShowroomPostChanged", "video_progress_completed", "ev_SetPostLooping", "ev.PostCommented",
                "ev.PostCommentFail", "chatroom_dismiss", "chatroom_show")
    }

    /**
     * Leaving view calls onPause directly, which stops video and progress, then goes full screen,
     * saves the current screen as feedKey and sets hasHint for the next onFragmentVisible.
     */
    override fun onFragmentInvisible() {
        super.onFragmentInvisible()

        Logger.i(TAG, "onFragmentInvisible { page: $pagePosition }")

        onPause()

        // hide the status bar
        activity?.let { DisplayUtils.setFullScreen(it, true) }

        // remember the current screen as the feed key
        Analytics.currentScreen?.let {
            this.feedKey = it
        }

        hasHint = true
    }

    override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.deliverResult(requestCode, resultCode, data)

        // 4098 is the save request from collectPost; 4099 is answered with the unsave toast. Both
        // turn looping off first.
        when (requestCode) {
            4098 -> {
                videoController.setLooping(false)
                if (Activity.RESULT_OK == resultCode) {
                    // On success marks the bound post collected and, for an active campaign post,
                    // tracks an event coded '244'.
                    currentPost?.let { post ->
                        if (!post.isCollect) {
                            post.isCollect = true
                        }

                        if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
                            post.geo.let { geo ->
                                EventApi2.trackEvent(geo.biz.id, "244", post.id, geo.place.id, post.cmpId, 0, post.adId, post.placement)
                            }
                        }
                    }

                    // The showroom name from 'srmN' is HTML-escaped and bolded in the toast.
                    // Example: 'Tom & Jerry' becomes 'Tom &amp; Jerry', so it shows literally.
                    val showroomName = data?.getString("srmN", "")
                    context?.let {
                        val toast = AppToast.make(activity, Html.fromHtml(getString(R.string.post_collected_to_toast, "<b>" + showroomName?.let { name -> TextUtils.htmlEncode(name) } + "</b>")))
                        toast.setIcon(R.drawable.add_talrato_to_album_dia_icon)
                        toast.show()
                        LocalBroadcast.send(it, Intent("ev.ShowroomChanged"))
                    }

                    reloadFeedCollector()
                }
            }
            4099 -> {
                videoController.setLooping(false)
                if (Activity.RESULT_OK == resultCode) {
                    // hasFocus makes the next onBackPressed broadcast a showroom change.
                    hasFocus = true
                    val toast = AppToast.make(activity, R.string.post_uncollected_toast)
                    toast.setIcon(R.drawable.add_talrato_to_album_dia_icon)
                    toast.show()

                    // Refreshes the post only when the result reports that all were cleared.
                    if (data?.getBoolean("RESULT_CLEAR_ALL") == true) {
                        reloadFeedCollector()
                    }
                }
            }
        }
    }

    /**
     * Looping stays on if geoinfo is expanded or a loading dialog is set. When no item was chosen
     * and nothing loops, the player pool is rebound to the post container. The closed-menu intent
     * sent last fires any action queued by registerContextMenuClosedReceiver.
     */
    override fun onContextMenuClosed(menu: Menu) {
        super.onContextMenuClosed(menu)

        attachToActivity()

        videoController.setLooping(GeoinfoView.isExpanded(this) || loadingDialog != null)
        if (contextMenuUsed || videoController.isLooping) {
            contextMenuUsed = false
        } else {
            TalratoPlayers.getInstance().getPlayerPool().bindContainer(postContainer)
        }
        startActivitySafely(Intent("context_menu_closed"))
    }

    /**
     * Logs watched and total seconds for the post when progress is positive. Example: progress
     * 4500 of 12000 logs 4.5 and 12.0. The asset source is sent only for another user's campaign
     * post.
     */
    protected fun addViewPostInsight(post: Post?) {
        val progress = progressObserver.progress
        Logger.verbose(TAG, "addViewPostInsight: $progress, cmpStatus ${post?.cmpStatus}")
        if (progress > 0 && post != null) {
            EventApi2.logInsight(post.owner.id, "403",
                    post.id, post.geo.place.id,
                    post.cmpId, if (post.owner.isFollowing) 1 else 0,
                    post.adId, post.placement,
                    null,
                    (progress / 1000.0).toFloat(),
                    (progressObserver.duration / 1000.0).toFloat(),
                    if (post.campaign.inCampaign() && post.owner != UserConfig.getUser()) "${post.campaign.assetSource}" else null,
                    post.pool
            )
        }

    }

    /**
     * Becoming visible tells the player singleton this page index, runs onResume directly, keeps
     * the screen on and, after an earlier hide, logs feedKey as the screen.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()

        TalratoPlayers.getInstance().pageIndex = pageIndex
        Logger.info(TAG, "onFragmentVisible { page: $pageIndex, items: ${posts.size}, player_position: ${TalratoPlayers.getInstance().playerPosition} }")
        onResume()

        DisplayUtils.setKeepScreenOn(requireActivity(), true)
        if (hasHint) {
            Analytics.logScreen(activity, feedKey)
        }
    }

    /**
     * Shows the video over the cover and resets the translation state.
     */
    fun showTextureView2() {
        Logger.warn(TAG, "***** showTextureView($pageIndex) *****")

        requireView().findViewById<TextureView>(R.id.textureView).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.photoImageView).visibility = View.INVISIBLE
        currentPageIndex = initialPage
    }

    /**
     * Advances to the next post. An empty list shows loading and queries. A next index within
     * min(posts.size, pageLimit) - 1 resets playback, detaches the surface, shows the cover,
     * releases players, loads the post, notifies listeners and queries when near the end. Past the
     * end it closes or hands off to the cube once the query is complete, else waits with the
     * loading indicator; only that finished case returns false.
     */
    fun loadNextFeed2() : Boolean {
        // Example: 10 posts, limit 20, position 6 give endPos 9, newPos 7 and preload limit 7.
        // Position moves to 7 and, since 8 is at least 7, another query starts.
        val endPos = Math.min(posts.size, pageLimit) - 1
        val newPos = position + 1
        val preload_limit = posts.size - 3
        hasStarted = true

        Logger.debug(TAG, "loadNextFeed { page: $pageIndex, " +
                "pos: $position, new_pos: $newPos, end_pos: $endPos, size: ${posts.size}, preload_limit: $preload_limit, no_more_items: $isVisibleToUser " +
                "parentFragment:$parentFragment getTopFragment:$topFragment rootFragment:${getRootFragment()} " +
                "lastAdPositionForProfile:${lastAdPositionForProfile} }")


        // Leaving a suggestion post adds a request code for this position on the parent layer.
        if (currentPost != null) {
            if (currentPost!!.isSuggestUserPost) {
                (parentFragment as? LayerFragment)?.addRequestCode(true, position)
             }
        }

        // Reaching the marked profile position requests in-stream items starting at the next
        // position, at most six, and clears the mark.
        if (currentPost != null && position + 1 == lastAdPositionForProfile) {
            (getCallbackFragment() as? ProfilePageNew)?.getInstreamsFromServer(position + 1, (posts.size - position - 2).coerceAtMost(6))
            lastAdPositionForProfile = null
        }

        if (posts.isEmpty()) {
            Logger.info(TAG, "loadNextFeed: no items. waiting for querying...")
            postToHandler(Runnable { showLoadingView2() })
            queryMore()

        } else if (newPos <= endPos) {
            position = newPos
            hasStarted = false

            // Playback stops and the cover shows before the new post loads.
            resetPlayback()

            TalratoPlayers.getInstance().getCurrentPlayer().detachSurface(null)

            hideTextureView()
            TalratoPlayers.getInstance().release()

            Logger.info(TAG, "loadNextFeed: load feed at $position")

            refreshCurrentPost()

            onNextPosition?.invoke(position)

            if (position + 1 <= endPos) {
                onPageChangedCallback?.invoke(position + 1)
            }

            if (position + 1 >= preload_limit) {
                Logger.info(TAG, "loadNextFeed: no enough items. waiting for querying...")
                queryMore()
            }

        // reach max item
        } else {
            // Once the query is complete, a cube parent is told there are no more videos after the
            // cover reloads, and a lone page closes. Before that, the shared indicator shows while
            // the open query finishes.
            if (isVisibleToUser) {
                Logger.info(TAG, "loadNextFeed: notify no more videos ... $parentFragment")
                if (parentFragment is PostCubePresenter<*, *>) {
                    Logger.info(TAG, "loadNextFeed: notify no more videos ...")
                    loadPhoto(currentPost)
                    val presenter = parentFragment as PostCubePresenter<*, *>
                    presenter.notifyNoMoreVideos()
                } else {
                    Logger.info(TAG, "loadNextFeed: no more items. dismiss immediately.")
                    closeImmediately()
                }
                return false
            } else {
                context?.let { LoadingIndicator.show(it) }
            }
        }

        return true
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    /**
     * Steps back one post. In a cube on any page after the first, a step below feedCount asks the
     * cube to switch to the previous page's last item and returns its result. Otherwise position
     * drops by one, clamped at feedCount, and the post reloads.
     */
    fun loadPreviousFeed(): Boolean {
        val newPos = position - 1
        Logger.debug(TAG, "loadPreviousFeed { page: $pageIndex, " +
                "pos:$position, new_pos: $newPos " +
                "parentFragment:$parentFragment " +
                "lastAdPositionForProfile:${lastAdPositionForProfile} }")

        // pass loadPreviousFeed request to base page
        return if (parentFragment is PostCubePresenter<*, *> && pageIndex > 0 && newPos < feedCount) {
            val presenter = parentFragment as PostCubePresenter<*, *>
            presenter.notifySwitchToLastItem()

        } else {
            resetPlayback()

            if (currentPost != null) {
                if (currentPost!!.isSuggestUserPost) {
                    (parentFragment as? LayerFragment)?.addRequestCode(true, position)
                }
            }

            // protect user from scroll up over first item
            position = Math.max(feedCount, newPos)

            TalratoPlayers.getInstance().getCurrentPlayer().detachSurface(null)

            hideTextureView()
            TalratoPlayers.getInstance().pauseAll()

            refreshCurrentPost()

            // Listeners get the requested index even when it was clamped. Example: feedCount 0 at
            // position 0 reloads position 0 and reports -1, with no page-change call since -2 is
            // negative.
            onPageScrollListener?.invoke(newPos)
            if (newPos - 1 >= 0) {
                pageChangeListener?.invoke(newPos - 1)
            }
            true
        }
    }

    fun showLoadingView2() {
        Logger.warn(TAG, "***** showLoadingView($pageIndex) *****")

        requireView().findViewById<RelativeLayout>(R.id.loadingView).visibility = View.VISIBLE
    }

    /**
     * After rotation, waits for a layout pass where both width and height changed, then fits the
     * texture to the current video inside the new root bounds; until then the listener stays
     * registered.
     */
    override fun onLayoutRotated(isLandscape: Boolean) {
        super.onLayoutRotated(isLandscape)

        val w = rootView.width
        val h = rootView.height

        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (rootView.height != h && rootView.width != w) {
                    rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // resize video view
                    val player = TalratoPlayers.getInstance().currentPlayer
                    val containerRect = Rect(0, 0, rootView.width, rootView.height)
                    val videoRect = Rect(0, 0, player.videoWidth, player.videoHeight)
                    Logger.info("ViewResizer", "resize for video display rotated. container:$containerRect video:$videoRect")

                    val parent = requireView().findViewById<TextureView>(R.id.textureView)
                    ViewResizer.resize(parent, videoRect, containerRect)
                }
            }
        })

    }

    /**
     * Logs the place's lorvilioType name and the watched time as 's_' plus whole seconds rounded
     * up. Example: 2300 ms gives 's_3'.
     */
    protected fun logViewVideo(post: Post?) {
        if (post == null) return

        Logger.verbose(TAG, "logViewVideo: ${post.id}, ${progressObserver.progress}, cmpStatus ${post.cmpStatus}")

        val pairs = arrayOf(
                "location_type" to post.geo.place.lorvilioType.name,
                "duration" to "s_" + Math.ceil(progressObserver.progress / 1000.0).toInt())

        Analytics.logEvent("view_video", bundleOf(*pairs))
    }

    /**
     * Acts only while the geoinfo panel is expanded: shows parentLayer through its own fragment
     * manager or the host's, makes the presenter's destruction resume this page, forwards the
     * action to the panel and reattaches the player surface.
     */
    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        val view = GeoinfoView.findView(this)

        Logger.debug(TAG, "onClosePresenter: ${presenter}, $viewSource, $view, ${view?.isPanelExpanded}, $isHidden")
        if (view != null && view.isPanelExpanded) {
            if (parentLayer.getFragmentManager() != null) {
                parentLayer.requireFragmentManager().beginTransaction()
                        .show(parentLayer)
                        .commit()
            } else {
                hostFragmentManager.beginTransaction()
                        .show(parentLayer)
                        .commit()
            }

            if (presenter != null) {
                presenter.setViewCallback(object : LayerFragment.ViewListener {
                    override fun onFragmentDestroyed(fragment: LayerFragment) {
                        onResume()
                    }

                    override fun onFragmentCreated(fragment: LayerFragment, savedState: Bundle?) {

                    }
                })
            }
            view.onPostAction(presenter, viewSource, data)

            TalratoPlayers.getInstance().getCurrentPlayer().attachSurface(rootView)

        }
    }

    /**
     * Closing order: analytics and view log, playback reset and stop, finishing parentLayer,
     * reattaching the surface, then shutting down the TAG + 'stack' caching. Always returns true.
     */
    open fun onClosePage(): Boolean {
        Logger.debug(TAG, "onClosePage { this: $this, parent: $parentFragment, feed: $currentPost }")
        Analytics.logEvent("Post", "Close")
        logViewVideo(currentPost)

        resetPlayback()
        videoController.stopVideo()

        parentLayer.finish()
        TalratoPlayers.getInstance().getCurrentPlayer().attachSurface(rootView)

        context?.let { VideoCacheUtils.shutdownCaching(it, "${TAG}stack") }

        return true
    }

    /**
     * Waits until added, collapses the comment sheet, reattaches the surface and closes.
     */
    fun closeImmediately() {
        Logger.debug(TAG, "closeImmediately ...")

        runWhenAdded {
            val ev: ExploreBaseView? = commentView
            ev?.scrollToState(0)
            TalratoPlayers.getInstance().getCurrentPlayer().attachSurface(rootView)
            onClosePage()
        }
    }

    /**
     * A followed user or the signed-in user gets an INVISIBLE, disabled follow button that keeps
     * its space; others get a visible, enabled one at full alpha. Selected mirrors isFollowing.
     */
    fun decorateFollowingButton(user: User) {
        val isFollowingOrME = user.isFollowing || user.isMe

        Logger.debug(TAG, "decorateFollowingButton { isFollowing: ${user.isFollowing}, isMe ${user.isMe}, user: $user }")
        var v = requireView().findViewById<ImageButton>(R.id.followButton)
        v.isSelected = user.isFollowing
        v.visibility = if (isFollowingOrME) View.INVISIBLE else View.VISIBLE
        v.isEnabled = !isFollowingOrME
        v.alpha = 1f
    }

    /**
     * Only a not-yet-followed user on a post with a campaign id logs the event coded '407'. The
     * animation and UserUtils.followUser run in every case.
     */
    fun followUser(v: ImageView, user: User) {
        if (!user.isFollowing) {
            val post = currentPost
            // report the follow as a campaign event
            if (post != null && !TextUtils.isEmpty(post.cmpId)) {
                EventApi2.logEvent(post.owner.id, "407",
                        post.id, post.geo.place.id,
                        post.cmpId, if (post.owner.isFollowing) 1 else 0,
                        post.adId, post.placement)
            }
        }
        animateFollowButton(v, user)
        UserUtils.followUser(context, user, null)
    }

    /**
     * Only the bound post is handled. An emptied list broadcasts 'remove_poi' and closes.
     * Otherwise position steps back one, so loadNextFeed2 loads the post that moved into the
     * removed index. Example: [A, B, C] at 1 without B leaves [A, C], position 0, then 1, showing
     * C.
     */
    fun onFeedRemoved(post: Post) {
        Logger.debug(TAG, "onFeedRemoved { current: $currentPost, feed: $post }")
        if (post == currentPost) {
            LoadingIndicator.hide()
            posts.remove(post)
            feedRemovedListener?.run()
            if (posts.isEmpty()) {
                val intent = Intent("remove_poi").putExtra("data", Parcels.wrap(post))
                LocalBroadcast.send(context, intent)
                closeImmediately()
            } else {
                videoController.release()
                requireView().findViewById<VideoProgressIndicator>(R.id.progressIndicator).clearId(post.id)
                position--
                loadNextFeed2()
            }
        }
    }

    /**
     * Plays or stops the like animation.
     */
    fun toggleLike() {
        // When the button reports liked, the frame animation plays in place of the button and its
        // finish listener restores the button; otherwise the animation stops and the button shows
        // at once.
        val liked = (findViewCached(R.id.likeButton) as NewLikeButton).isLiked()
        Logger.log(TAG, "toggleLike: $liked")
        if (liked) {
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).setOnFinishedListener(object : android.support.rastermill.FrameSequenceDrawable.OnFinishedListener {
                override fun onFinished(drawable: android.support.rastermill.FrameSequenceDrawable?) {
                    (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView?)?.visibility = View.GONE
                    (findViewCached(R.id.likeButton) as NewLikeButton?)?.visibility = View.VISIBLE
                    (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView?)?.stopAnimation()
                    (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView?)?.clearAnimation()
                }
            })
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).visibility = View.VISIBLE
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).startAnimation()
            (findViewCached(R.id.likeButton) as NewLikeButton).visibility = View.INVISIBLE
        } else {
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).stopAnimation()
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).clearAnimation()
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).visibility = View.GONE
            (findViewCached(R.id.likeButton) as NewLikeButton).visibility = View.VISIBLE
        }
    }

    /**
     * Handles feed updated events.
     */
    fun onFeedUpdated(action: String?, post: Post) {
        // 'refresh' replaces the matching list entry and, for the bound post, updates location,
        // counts and owner row, then returns. Any other action applies only to the bound post:
        // 'modify' replaces and rebinds it, reply actions update the comment hint, and every such
        // action ends by refetching the post.
        Logger.log(TAG, "onFeedUpdated:" + action + ":" + post)
        when (action) {
            "refresh" -> {
                Logger.log(TAG, "PostActionREFRESH")
                val index: Int = posts.indexOf(post)
                Logger.log(TAG, "PostActionREFRESH index:" + index)
                if (index >= 0)
                    posts.set(index, post)
                if (currentPost == post) {
                    Logger.log(TAG, "PostActionREFRESH mCurrentPost == post")
                    // Equal by Post equality but possibly a new instance, so this swaps in the
                    // updated object.
                    currentPost = post
                    updateLocation(post)
                    invalidateCounts()
                    invalidateFeedOwner(post)
                    return
                }
            }
        }
        val currentPost = currentPost ?: return
        if (currentPost != post) {
            return
        }
        when (action) {
            "modify" -> {
                val index: Int = posts.indexOf(currentPost)
                if (index >= 0)
                    posts.set(index, post)
                val prevPost = this.currentPost
                this.currentPost = post
                invalidateFeedContent(post)

                // A page opened from a journey closes when the modification changed the post's
                // geo.
                if (fromJourney) {
                    if (prevPost?.geo != post.geo) {
                        // exit this page if location is modified
                        onBackPressed()
                    }
                }
            }
            "add_reply", "remove_reply" -> {
                updateCommentHint(post)
            }
        }
        reloadFeedCollector()
    }

    /**
     * Updates the description text of the current post.
     */
    /** Shows text (a translation or the error) in place of the description; the toggle then offers the original. */
    private fun updateTextView(appended: Boolean, text: String) {
        // Moves the translation to state 2, with feedLoading on, so updateDescription shows text.
        descriptionOverride = text
        feedLoading = true
        currentPageIndex = cubeFaceNext
        updateDescription(appended)
        view?.findViewById<AppTextView>(R.id.seeDescriptionTranslationTextView)?.setText(R.string.see_original)
    }

    /**
     * Picks the description text: the override while feedLoading, the campaign message for another
     * user's campaign post, otherwise the description; text-ad posts hide it. appended false sets
     * visibility and the two-line see-more form; true shows the whole text plus a newline, as when
     * expanded.
     */
    fun updateDescription(appended: Boolean) {
        var text: String
        if (currentPost != null && !currentPost!!.campaign.isTextAds()) {
            text = when {
                feedLoading -> descriptionOverride!!
                currentPost!!.campaign.inCampaign() && currentPost?.owner != UserConfig.getUser() -> currentPost!!.msg
                else -> currentPost!!.description!!
            }
            if (!appended) {
                (findViewCached(R.id.descriptionTextView) as RichTextView).visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
                setMaxLineWithSeeMore(findViewCached(R.id.descriptionTextView) as RichTextView, 2, text)
            } else {
                (findViewCached(R.id.descriptionTextView) as RichTextView).setRichText("$text\n")
            }
        } else {
            (findViewCached(R.id.descriptionTextView) as RichTextView).visibility = View.GONE
        }
    }

    /**
     * Subclasses may override; the base only runs feedRemovedListener.
     */
    open fun onItemsLoaded(items: List<Post>) {
        feedRemovedListener?.run()
    }

    /**
     * contextMenuUsed is set first, so onContextMenuClosed does not rebind the player pool. Only
     * items of this page's group are handled, and only when connected and actively resumed; the
     * menu anchors are unregistered before acting.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        contextMenuUsed = true
        if (item.groupId == TAG_DEFAULT_GROUP && NetworkUtils.isConnected(context) && this.isActivelyResumed()) {
            unregisterForContextMenu((findViewCached(R.id.moreButtonLayout) as AppImageView))
            (findViewCached(R.id.uploadFailedMoreBtn) as AppImageView?)?.let { unregisterForContextMenu(it) }
            when (item.itemId) {
                MENU_DELETE -> {
                    Analytics.logEvent("Post_More_Delete")
                    // Scheduled or active campaign posts cannot be deleted or edited: a dialog
                    // explains this and resumes the player on dismiss. Otherwise delete waits for
                    // the menu to close.
                    if (currentPost!!.cmpStatus == Campaign.STATUS_IN_SCHEDULE || currentPost!!.cmpStatus == Campaign.STATUS_ACTIVE) {
                        val builder = ConfirmDialog.ConfirmDialogBuilder(requireContext()).apply {
                            setMessage(getString(R.string.disable_edit_post_for_boosted_post))
                            setMessageColor(R.color.label_l1)
                            setPositiveButton(getString(R.string.ok))
                            setCancelable(false)
                            setOnDismissListener(object : ConfirmDialog.OnDismissListener {
                                override fun onDismiss() {
                                    TalratoPlayers.getInstance().player.resume(rootView)
                                }
                            })
                        }
                        builder.show()
                        setScreenName("Post_CurrentlyBoosted_PopUpView")
                        Analytics.logEvent("Post_CurrentlyBoosted_PopUpMain")
                    } else {
                        Analytics.logScreen(activity, "Post_More_DeleteView")
                        Analytics.logEvent("Post_More_DeleteMain")
                        registerContextMenuClosedReceiver(DeleteAction(this))
                    }
                    return true
                }
                MENU_UNCOLLECT -> {
                    Analytics.logEvent(if (currentPost!!.cmpStatus == Campaign.STATUS_ACTIVE) "AdPost_More_Uncollect" else "Post_More_Uncollect")
                    registerContextMenuClosedReceiver(UncollectAction(this))
                    return true
                }
                MENU_DOWNLOAD -> {
                    Analytics.logEvent(if (currentPost!!.cmpStatus == Campaign.STATUS_ACTIVE) "AdPost_More_Download" else "Post_More_Download")
                    registerContextMenuClosedReceiver(SaveToAlbumAction(this))
                    return true
                }
                MENU_EDIT -> {
                    Analytics.logEvent("Post_More_Edit")
                    if (currentPost!!.cmpStatus == Campaign.STATUS_IN_SCHEDULE || currentPost!!.cmpStatus == Campaign.STATUS_ACTIVE) {
                        val builder = ConfirmDialog.ConfirmDialogBuilder(requireContext()).apply {
                            setMessage(getString(R.string.disable_edit_post_for_boosted_post))
                            setMessageColor(R.color.label_l1)
                            setPositiveButton(getString(R.string.ok))
                            setCancelable(false)
                            setOnDismissListener(object : ConfirmDialog.OnDismissListener {
                                override fun onDismiss() {
                                    TalratoPlayers.getInstance().player.resume(rootView)
                                }
                            })
                        }
                        builder.show()
                        setScreenName("Post_CurrentlyBoosted_PopUpView")
                        Analytics.logEvent("Post_CurrentlyBoosted_PopUpMain")
                    } else {
                        setScreenName("Post_More_EditView")
                        Analytics.logEvent("Post_More_EditMain")
                        PostUtils.openEditPage(this, currentPost!!)
                        TalratoPlayers.getInstance().player.resume(rootView)
                    }
                    return true
                }
                MENU_COLLECT -> {
                    // Without accepted terms the dialog shows, and accepting runs this same item
                    // again through the callback.
                    if (!checkLoginTermsOk({
                                onContextItemSelected(item)
                            })) {
                        Logger.log(TAG, "checkLoginTerms false")
                        return true
                    }
                    Analytics.logEvent(if (currentPost!!.cmpStatus == Campaign.STATUS_ACTIVE) "AdPost_More_Collect" else "Post_More_Collect")
                    // Without a bound post the player just resumes.
                    currentPost?.let { collectPost(it) } ?: TalratoPlayers.getInstance().player.resume(rootView)
                    return true
                }
                MENU_REPORT -> {
                    Analytics.logEvent(if (currentPost!!.cmpStatus == Campaign.STATUS_ACTIVE) "AdPost_MoreReport" else "Post_More_Report")
                    Analytics.logScreen(activity, "PostReportView")
                    registerContextMenuClosedReceiver(ReportAction(this))
                    return true
                }
                else -> {
                    TalratoPlayers.getInstance().player.resume(rootView)
                    return super.onContextItemSelected(item)
                }
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Reads arguments and restored state, then creates progressObserver and binds the video
     * controller; both must exist before onResume reaches loadFeed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A cube parent closes as a whole; a lone page closes itself.
        parentLayer = parentFragment as? PostCubePresenter<*, *> ?: this
        Analytics.logEvent("Geoinfo_Display")
        arguments?.let {
            pageIndex = it.getInt("page_position")
            position = it.getInt("position")
            if (it.containsKey("max_videos")) {
                pageLimit = it.getInt("max_videos")
            }
            if (it.getBoolean("query_complete")) {
                setQueryComplete()
            }
            if (it.containsKey("view_source") && it.getString("view_source") == "journey") {
                fromJourney = true
            }
            if (it.containsKey("view_source") && it.getString("view_source") == "newsfeed_trending") {
                setScreenName("Trending_VideoView")
            }
        }
        savedInstanceState?.let {
            if (!isCommentOpen) {
                Logger.log(TAG, "restored_items(check) { page: $pageIndex, items:${posts.size} > ${posts.map { it.id }} }")
                // Restored posts replace the list only when the counts differ, so a list of the
                // same size is kept as is. The whole restore is skipped while isCommentOpen is
                // set.
                it.getParcelableArrayList<Parcelable>("items")?.takeIf { posts.size != it.size }?.apply {
                    posts.clear()
                    posts.addAll(map { org.parceler.Parcels.unwrap<Any>(it) as Post })
                    Logger.log(TAG, "restored_items { page: $pageIndex, items:${posts.size} > ${posts.map { it.id }} }")
                }
                position = it.getInt("item_position")
                Logger.log(TAG, "- restored_items { page: $pageIndex, position: $position }")
                if (it.containsKey("popin_hint")) {
                    popinHint = it.getString("popin_hint")
                    Logger.log(TAG, "- restored_items: popin_hint: $popinHint")
                }
            }
        }
        progressObserver = VideoProgressObserver(this)
        videoController.bind(this, pageIndex)
    }

    /**
     * Prepares the context menu.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        Logger.log(TAG, "onCreateContextMenu@ " + Integer.toHexString(hashCode()))
        super.onCreateContextMenu(menu, v, menuInfo)
        // Own posts: download; edit without a publish task; save when there is no publish task,
        // the page is added and visible and the post is not in a campaign; unsave if collected;
        // delete. Others: save unless in a campaign, unsave if collected, report. Looping stays on
        // while the menu is open.
        currentPost?.let { post ->
            val owner = if (post.owner.isMe) UserConfig.getUser() else post.owner
            val isPrivate = owner.isPrivate
            val canBoost = !post.isPrivate && !isPrivate && post.campaign.inCampaign() && !post.campaign.uploadFromWeb() &&
                    !post.campaign.isTextAds() && !post.campaign.isPicAds()
            when {
                post.owner.isMe -> {
                    menu.add(TAG_DEFAULT_GROUP, MENU_DOWNLOAD, 0, getString(R.string.download))
                    if (!Publisher.getInstance(requireContext()).hasTask(post.id)) {
                        menu.add(TAG_DEFAULT_GROUP, MENU_EDIT, 0, getString(R.string.edit))
                    }
                    // 假如正在發佈中，則等待發佈完成後再執行儲存
                    if (currentPost != null && Publisher.getInstance(requireContext()).getTask(currentPost!!.id) == null && isAdded && isVisible && post.campaign.inCampaign().not()) {
                        menu.add(TAG_DEFAULT_GROUP, MENU_COLLECT, 0, R.string.save)
                    }
                    if (post.isCollect) {
                        menu.add(TAG_DEFAULT_GROUP, MENU_UNCOLLECT, 0, R.string.unsave)
                    }
                    menu.add(TAG_DEFAULT_GROUP, MENU_DELETE, 0, getString(R.string.delete))
                }
                else -> {
                    if (post.campaign.inCampaign().not()) {
                        menu.add(TAG_DEFAULT_GROUP, MENU_COLLECT, 0, R.string.save)
                    }
                    if (post.isCollect) {
                        menu.add(TAG_DEFAULT_GROUP, MENU_UNCOLLECT, 0, R.string.unsave)
                    }
                    menu.add(TAG_DEFAULT_GROUP, MENU_REPORT, 0, getString(R.string.report))
                }
            }
            videoController.setLooping(true)
        }
        // registerWithActivity runs even with no bound post.
        registerWithActivity()
    }

    override val layoutResId: Int
        get() = R.layout.post_page

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every 'view_count:' entry, so the five-report limit per post starts over after any
        // PostPage is destroyed.
        DataCache.getInstance().removeWithPrefix("view_count:")
    }

    override fun onDestroyView() {
        // clean up
        descriptionLayoutListener?.let { descriptionTextView.viewTreeObserver.removeOnGlobalLayoutListener(it) }

        // A suggestion post still at position makes a cube parent reload the user posts for this
        // page.
        currentItem?.let { post ->
            (parentFragment as? PostCubePresenter<*, *>)?.let { it ->
                if (post.isSuggestUserPost) {
                    it.loadUserPosts(pageIndex)
                }
            }
        }

        ChitChatLayoutManager.removeCallback(this)

        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()

        // Releases the video and drops the loader, after which queryMore and loadFeed(callback) do
        // nothing.
        videoController.release()
        feedLoader = null
    }

    override fun onPause() {
        super.onPause()

        Logger.debug(TAG, "onPause { page: $pageIndex, focus: ${TalratoPlayers.getInstance().getFocus()} }")

        // Pauses child views and geoinfo, stops progress and video, and reloads the cover so a
        // still image shows.
        PostInfoView.pauseChildren(this)
        GeoinfoView.pauseGeoInfo(this)

        if (this::progressObserver.isInitialized) progressObserver.stop()
        videoController.stopVideo()
        loadPhoto(currentPost)
    }

    override fun onResume() {
        super.onResume()

        Logger.debug(TAG, "onResume { page: $pageIndex, resumed: ${isActivelyResumed()}, items: ${posts.size} }")
        // Children and geoinfo resume only when actively resumed. loadPosts runs its first-load
        // step once; with posts the current post reloads when actively resumed, and with none, a
        // finished query on a user-visible cube page moves to the next page.
        if (isActivelyResumed()) {
            PostInfoView.resumeChildren(this)
            GeoinfoView.resumeGeoInfo(this)
        }

        val initialFeeds = loadPosts()
        Logger.debug(TAG, "onResume initialFeeds: $initialFeeds")
        if (initialFeeds > 0) {
            if (isActivelyResumed()) {
                refreshCurrentPost()
            }
        } else if (isVisibleToUser && userVisibleHint && parentFragment is PostCubePresenter<*, *>) {
            // no videos for this page. move to next.
            Logger.debug(TAG, "! no videos for this page#$pageIndex. move to next page.")
            (parentFragment as PostCubePresenter<*, *>).notifyNoMoreVideos()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Logger.info(TAG, "restored_items (save) (${posts.size}) ${posts.map { it.id }}")
        // Posts are saved wrapped, with position as 'item_position'; onCreate reads both back.
        outState.putParcelableArrayList("items", ArrayList(posts.map { Parcels.wrap(it) }))
        outState.putInt("item_position", position)
        popinHint?.let {
            outState.putString("popin_hint", it)
        }
    }

    override fun onStart() {
        super.onStart()
        PostInfoView.startChildren(this)
        // While started, the soft input resizes the window and stays hidden; onStop switches it to
        // adjust-nothing.
        GeoinfoView.suspendView(this)

        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
    }

    override fun onStop() {
        super.onStop()

        PostInfoView.stopChildren(this)
        GeoinfoView.restoreView(this)

        Logger.info(TAG, "onStop:: ${Integer.toHexString(hashCode())}, page: $pageIndex, parent: $parentFragment")
        // The shared player pauses only if this page holds its focus.
        if (pageIndex == TalratoPlayers.getInstance().getFocusedPage()) {
            TalratoPlayers.getInstance().getPlayer().pause()
        }

        // progressObserver is used here without an initialisation check.
        progressObserver.stop()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    /**
     * Clears the loading text and hides the loading view.
     */
    fun showLoading() {
        loadingTextView.text = ""
        hideLoadingView()
    }

    fun parentLayer(): LayerFragment {
        return parentLayer
    }

    fun onPageReadyCallback(): ((Int) -> Unit)? {
        return onNextPosition
    }

    fun pageLimit(): Int {
        return pageLimit
    }

    fun pageIndex(): Int {
        return pageIndex
    }

    fun position(): Int {
        return position
    }

    fun getGestureHelper(): GestureHelper.GestureListener {
        return gestureHelper
    }

    override fun onInteractionEnd(view: View?) {
        videoController.isPauseRequested = false
        videoController.resumeVideo()
    }

    fun onPageChangedCallback(): ((Int) -> Unit)? {
        return onPageChangedCallback
    }

    /**
     * Builds a new comment view on each call, pauses the player by tag, shows it at state 1 and
     * reloads comments. Its state hook opens the input once at the first state 1 when showKeyBoard
     * is set, pauses on any nonzero state and, at state 0, resumes and removes itself.
     */
    fun openCommentsPage(post: Post, replyId: Long, parentId: Long, showKeyBoard: Boolean) {
        commentView = NewCommentView.create(this, post, replyId, parentId, post.geo)
        Logger.info(TAG, "openCommentsPage $replyId $parentId $commentView")

        TalratoPlayers.getInstance().getPlayer().pauseBy(getTagName())

        Analytics.logEvent("Comment_list")
        // Shared by the hook across state changes, so the input opens only once per sheet.
        var firstTime = true
        commentView!!.visibility = View.VISIBLE
        commentView!!.setCommentPageVisible(true)

        // open the input once, the first time the view settles in state 1
        val openInputOnce = { state: Int ->
            if (showKeyBoard && state == 1 && firstTime) {
                commentView?.onUserInputButtonClick()
                firstTime = false
            }
        }
        commentView!!.state
        // The comment view has one state hook, so it carries both the input opener and the
        // player pause/resume.
        commentView!!.onViewStateChangeCallback = { state: Int ->
            openInputOnce(state)
            if (state == 0) {
                TalratoPlayers.getInstance().getPlayer().resumeBy(getTagName())
                commentView!!.onViewStateChangeCallback = null
            } else {
                TalratoPlayers.getInstance().getPlayer().pauseBy(getTagName())
            }
        }
        commentView!!.scrollToState(1)
        commentView!!.reloadComments()
    }

    fun getCommentsPageCallback(): ((Int) -> Unit)? {
        return pageChangeListener
    }

    fun onPostChanged(post: Post) {

    }

    /**
     * Opens comments with no comment or reply time.
     */
    fun openCommentsPageSimple(post: Post, withInputDialog: Boolean) {
        openCommentsPage(post, 0, 0, withInputDialog)
    }

    /** Clears a held pause and stops progress tracking, before another post plays or the page closes. */
    private fun resetPlayback() {
        videoController.isPauseRequested = false
        if (this::progressObserver.isInitialized) progressObserver.stop()
    }

    /**
     * Hooks for subclasses; onDrag calls them only when there is no cube parent.
     */
    open fun onPageEnter() {}

    open fun onPageExit() {}

    /**
     * The fields here are shared by every PostPage in the process.
     */
    companion object {
        val TAG: String = PostPage::class.java.simpleName

        val tag: String get() = TAG

        /**
         * Repost-tip flag: once the two-second task sets it, no page tries the tip again in this
         * process.
         */
        var isEnabled: Boolean = false

        @JvmField
        var staticIndex: Int = 0

        /**
         * Incremented on each start event in trackFeedEvents.
         */
        @JvmField
        var impressionCount = 0

        private val DEFAULT_LIMIT = 20

        /**
         * Group id for this page's menu items; onContextItemSelected leaves items of other groups
         * to the superclass.
         */
        private val TAG_DEFAULT_GROUP: Int = TAG.hashCode()

        private const val MENU_DOWNLOAD = 11
        private const val MENU_EDIT = 13
        private const val MENU_DELETE = 14
        private const val MENU_REPORT = 15
        private const val MENU_COLLECT = 16
        private const val MENU_UNCOLLECT = 17

        /**
         * Opens [post] full screen over [host]. A campaign id plays it as that campaign's post;
         * comment/reply times open its comments at that comment; seekTime starts the video there.
         */
        @JvmStatic
        @JvmOverloads
        fun openPost(host: LayerFragment, post: Post, cmpId: String? = null, placeId: String? = null, commentAt: Long = 0L,
                     replyAt: Long = 0L, eventTime: Long = 0L, seekTime: Long = 0L, showComment: Boolean = false) {
            // A non-empty cmpId overwrites the post's own, on the caller's object.
            if (!cmpId.isNullOrEmpty()) post.cmpId = cmpId
            // The single-post list has 'query_complete' set, so moving past it ends the page
            // instead of waiting for a query, and with no 'feeds_provided' key loadPosts loads it
            // at position 0.
            val page = PostListPage<String>()
            page.posts = arrayListOf(post)
            host.startFragment(page, bundleOf(
                "position" to 0, "place_id" to placeId, "comment_cAt" to commentAt, "reply_cAt" to replyAt,
                "event_time" to eventTime, "seek_time" to seekTime, "show_comment" to showComment, "query_complete" to true))
        }

        /** Opens the post with id [postId] once it has been fetched. */
        @JvmStatic
        fun openPostById(host: LayerFragment, postId: String) {
            // Opens only after a successful fetch, and only once host is added.
            PostApi.fetchPost(postId, null).then(object : ApiCallback<Post>() {
                override fun onCompleted(post: Post) {
                    host.runWhenAdded { openPost(host, post) }
                }
            })
        }
    }
}
