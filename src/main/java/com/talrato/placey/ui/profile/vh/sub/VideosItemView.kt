/*
 * Shows a user's posts as a two-column grid and autoplays short previews of the videos on screen.
 * setupContent builds the grid once; its scroll listener watches for the grid to stop, and if the
 * visible range no longer matches visibleVideos it reports and releases the current preview,
 * resets the counters and calls showPreview. showPreview collects up to previewCount visible
 * VideoItems and starts the first one through playNextPreview. Each later onPreviewRequested from
 * a VideoItem logs analytics, reports the finished play once and moves on to the next collected
 * video. Scrolling also drives the enclosing StickyNestedLayout and the bottom navigation, and
 * reaching the bottom asks the fragment for more posts while hasMore is true.
 */
package com.talrato.placey.ui.profile.vh.sub

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.ViewPager
import com.talrato.app.log.Logger
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.profile.showroom.view.VideoItem
import com.talrato.placey.ui.profile.view.StickyNestedLayout
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.placey.widget.ScrollEnableGridLayoutManager
import com.talrato.placey.widget.easyview.FreeLayout
import com.talrato.sdk.api.EventApi2
import com.google.common.collect.Lists

/**
 * The listeners below cast fragment to ProfilePageNew without checking it, so this view assumes it
 * is hosted by that page.
 */
@SuppressLint("ViewConstructor")
class VideosItemView(fragment: LayerFragment, title: String, user: User, items: List<Post>) :
  BaseItemView<Post>(fragment, title, user, items) {

  /**
   * Null until setupContent runs, and refreshItemAt, refreshVideo and invalidateVideos dereference
   * it with !!, so they must only be called after setupContent.
   */
  var gridRecyclerView: RecyclerView? = null
  /**
   * Built from a copy of items, so later changes to items reach the grid only through
   * invalidateVideos.
   */
  var adapter: ProfilePostAdapter? = null

  /**
   * Sends event "403" with the playback position and duration divided by 1000, so 4500 becomes
   * 4.5, and the follow state sent as 1 or 0.
   */
  fun reportVideoPlay(post: Post, videoView: ScaleTypeVideoView, position: Long) {
    EventApi2.postEvent(post.owner.id, "403", post.id, post.geo.place.id, post.cmpId, if (post.owner.isFollowing) 1 else 0, null, "28", null, position / 1000f, videoView.duration / 1000f, null, post.pool)
  }

  override fun setupContent() {
    (findViewById<FreeLayout>(R.id.itemLayout).layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
    // Keeps the section at least screen height minus 184dp tall, for example 2400px minus 552px at
    // 3x density, which gives 1848px.
    findViewById<FreeLayout>(R.id.itemLayout).minimumHeight = DisplayUtils.getScreenHeight() - DisplayUtils.dpToPx(184f)
    // Returns only when the grid exists and is still attached, so repeated calls don't add a
    // second grid, while a detached grid is built again.
    if (gridRecyclerView != null && gridRecyclerView!!.parent != null) {
      return
    }
    // One listener instance is shared by every VideoItem the adapter creates.
    videoStatusListener = object: VideoStatusListener {
      override fun onPreviewRequested() {
        if (user.isMe) Analytics.track(if (user.isBiz) "BP_VideoPreview" else "Profile_VideoPreview")
        else Analytics.track(if (user.isBiz) "OBP_VideoPreview" else "OthersProfile_VideoPreview")
        // previewShown keeps a preview from being reported twice; playNextPreview clears it when a
        // new video starts.
        if ((currentPlayingVideo?.post != null) && !previewShown) {
          reportVideoPlay(currentPlayingVideo!!.post!!, currentPlayingVideo!!.findViewById<ScaleTypeVideoView>(R.id.video_view), currentPlayingVideo!!.findViewById<ScaleTypeVideoView>(R.id.video_view).currentPosition.toLong())
          previewShown = true
        }
        playNextPreview()
      }
    }
    adapter = ProfilePostAdapter(fragment, user, Lists.newArrayList(items), videoStatusListener!!)
    gridRecyclerView = RecyclerView(context)
    gridLayoutManager = ScrollEnableGridLayoutManager(context, 2);
    gridRecyclerView!!.layoutManager = gridLayoutManager
    (gridRecyclerView!!.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
    gridRecyclerView!!.addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(2, DisplayUtils.dpToPx(1.5f), false))
    gridRecyclerView!!.setAdapter(adapter)
    gridRecyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // Any non-idle state (dragging or settling) hides the page popups.
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
          (fragment as ProfilePageNew).hidePopups()
          scrolling = true
        }
        else {
          Logger.debug(TAG, "onScrollStateChanged SCROLL_STATE_IDLE")
          scrolling = false
          if (gridLayoutManager == null) {
            gridLayoutManager = recyclerView.layoutManager as ScrollEnableGridLayoutManager
          }
          // Nothing is started when the grid is empty, or when no previews are tracked and the
          // page does not allow previews.
          if ((gridLayoutManager!!.itemCount == 0) || (visibleVideos.isEmpty() && !(fragment as ProfilePageNew).canPreview())) {
            return
          }
          var first = gridLayoutManager!!.findFirstVisibleItemPosition()
          var end = gridLayoutManager!!.findLastVisibleItemPosition()
          // The recorded range is the adapter positions of the first and last tracked videos. For
          // example, if 0..3 were tracked and the grid now shows 2..5, the range differs and the
          // preview cycle restarts.
          if (visibleVideos.isEmpty() || (visibleVideos[0].second != first) || (visibleVideos[visibleVideos.size-1].second != end)) {
            if ((currentPlayingVideo?.post != null) && !previewShown) {
              reportVideoPlay(currentPlayingVideo!!.post!!, currentPlayingVideo!!.findViewById<ScaleTypeVideoView>(R.id.video_view), currentPlayingVideo!!.findViewById<ScaleTypeVideoView>(R.id.video_view).currentPosition.toLong())
              previewShown = true
            }
            // Releasing the video and zeroing previewCount makes showPreview compute a fresh count
            // for the new range.
            currentPlayingVideo?.releaseVideo()
            currentPlayingVideo = null
            previewCount = 0
            previewIndex = 0
            if((fragment as ProfilePageNew).canPreview()) {
              showPreview()
            }
          }
        }
        val ppn = fragment as ProfilePageNew
        // atBottom is true when the grid cannot scroll any further down.
        atBottom = !recyclerView.canScrollVertically(1)
      }

      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if(fragment is ProfilePageNew) {
          (fragment.findViewCached(R.id.viewpager) as ViewPager).getGlobalVisibleRect(rect)
          (fragment.findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanAnimateScroll(true)

          // While the pager's top is still below 84dp plus the status bar, a downward scroll is
          // undone by scrolling up ten screen heights. RecyclerView clamps this at its top, so the
          // grid stays pinned until the header collapses.
          if(rect.top > (DisplayUtils.dpToPx(84) + DisplayUtils.getStatusBarHeight())) {
            if (dy > 0) {
              recyclerView.scrollBy(0, -DisplayUtils.getScreenHeight() * 10)
              if((fragment as ProfilePageNew).activity is MainActivity) {
                ((fragment as ProfilePageNew).activity as MainActivity).bottomNavigationView?.animateBackground(false)
              }
            }
          }
          else if(dy < 0) {
            // Only at the first row may the sticky layout animate. A fast upward move (dy below
            // -100) is forwarded as a fling of dy times 1000, so -150 becomes a velocity of
            // -150000.
            if(gridLayoutManager!!.findFirstVisibleItemPosition() == 0) {
              (fragment.findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanAnimateScroll(true)
              if(dy < -100) {
                (fragment.findViewCached(R.id.nestedLayout) as StickyNestedLayout).onNestedFling(recyclerView, 0f, (dy*1000f), true)
              }
            }
            else {
              (fragment.findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanAnimateScroll(false)
            }

            if((fragment as ProfilePageNew).activity is MainActivity) {
              ((fragment as ProfilePageNew).activity as MainActivity).bottomNavigationView?.animateBackground(true)
            }
          }
          else if(dy > 0) {
            if((fragment as ProfilePageNew).activity is MainActivity) {
              ((fragment as ProfilePageNew).activity as MainActivity).bottomNavigationView?.animateBackground(false)
            }
          }
        }
      }
    })
    // Each time the bottom is reached, the page refreshes only while hasMore is true, so setting
    // hasMore to false stops further loading.
    RecyclerViewKit.addScrollToBottomListener(
      gridRecyclerView!!,
      object : RecyclerViewKit.OnScrollToBottomListener {
        override fun onReachBottom() {
          if (!hasMore) {
            return
          }
          (fragment as ProfilePageNew).refreshRecycler()
        }
      }, 2)
    // Adding the grid gives it a parent, which is what the guard at the start of setupContent
    // checks.
    findViewById<FreeLayout>(R.id.itemLayout).addView(
      gridRecyclerView, RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT
      )
    )
  }

  /**
   * Posted and skipped while the grid computes layout, because RecyclerView throws when notified
   * during layout. A skipped update is dropped, not retried.
   */
  fun refreshItemAt(idx: Int) {
    gridRecyclerView!!.post {
      if (gridRecyclerView!!.isComputingLayout) {
      } else {
        adapter!!.notifyItemChanged(idx)
      }
    }
  }

  /**
   * Same deferral as refreshItemAt; the adapter removes this post and notifies the grid.
   */
  fun refreshVideo(video: Post) {
    gridRecyclerView!!.post {
      if (gridRecyclerView!!.isComputingLayout) {
      } else {
        adapter!!.removeItemAndNotify(video)
      }
    }
  }

  /** Removes the post at the given grid position. */
  fun removeItem(index: Int) {
    // Uses a safe call, so this does nothing before setupContent has built the adapter.
    adapter?.removeItemAt(index)
  }

  /**
   * Resyncs the adapter with items and shows the empty-state view when items is empty.
   */
  fun invalidateVideos() {
    Logger.debug(TAG, "invalidateVideos")
    hideEmptyContent()
    gridRecyclerView!!.post {
      Logger.info(TAG, "gridRecyclerView!!.isComputingLayout=" + gridRecyclerView!!.isComputingLayout)
      if (gridRecyclerView!!.isComputingLayout) {
      } else {
        // The adapter's list is replaced inside the posted block, so the grid sees the new
        // contents only after it runs, and not at all if layout is in progress then.
        adapter!!.items.clear()
        adapter!!.items.addAll(items)
        adapter!!.notifyDataSetChanged()
      }
    }
    if (gridRecyclerView!!.visibility != VISIBLE) {
      gridRecyclerView!!.visibility = VISIBLE
    }
    if (items.isEmpty()) {
      // The flag passed is true only when this section's title equals the activity string.
      showEmptyContent(this.title == context.resources.getString(R.string.activity))
    }
  }


  /**
   * Binding reads from posts, while click handling looks posts up in this.items.
   */
  class ProfilePostAdapter(val fragment: LayerFragment, val user: User, private val posts: List<Post>, private val videoStatusListener: VideoStatusListener) : AppRecyclerView.ObjectListAdapter<Post, AppRecyclerView.ItemViewHolder>(fragment.requireContext(), posts)  {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
      // Every cell is a new VideoItem wired to the shared preview listener.
      val item = VideoItem(context, videoStatusListener)
      return AppRecyclerView.ItemViewHolder(item)
    }
    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
      val item = holder.itemView as VideoItem
      val post = posts[position]
      item.setVisitedPlace(user, post)
      item.findViewById<AppImageView>(R.id.iconRepost).visibility = if(post.repost.showRepostIcon) RelativeLayout.VISIBLE else RelativeLayout.GONE
      if(post.owner.isMe && post.repost.isRepostedByMe!!) {
      }

      // On the user's own profile the cell shows repost state; on other profiles the campaign view
      // is hidden.
      if(user.isMe) {
        item.updateRepostVisibility(post)
      }
      else {
        item.campaignView.visibility = View.GONE
      }

      if (AppConfig.getInstance(context).isDebugEnabled) {
        item.findViewById<TextView>(R.id.debugTextView).apply {
          text = "pool:" + post.pool
          visibility = View.VISIBLE
        }
      }

      // The index is looked up at click time, so it reflects removals made after binding; a post
      // no longer in items gives -1.
      fun openVideoPage() = run {
        (fragment as ProfilePageNew).openPostAt(this.items.indexOf(post))
      }
      item.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          val currentItem = v as VideoItem
          if (AppConfig.getInstance(context).isDebugEnabled) {
            // In debug mode, the first tap on a different post opens the debug overlay and stops
            // there; a tap on the post already shown falls through to normal handling.
            if (MainActivity.debugPost != post) {
              MainActivity.debugLayout?.visibility = View.VISIBLE
              MainActivity.debugInfoText?.text = "post:" + post.geo.place.name + '\n' +
                      "pool:" + post.pool + '\n' +
                      "interest_scores:" + post.interest_scores
              MainActivity.debugInfoText?.visibility = View.VISIBLE
              MainActivity.debugInfoLayout?.visibility = View.VISIBLE
              MainActivity.debugIconLeft?.visibility = View.VISIBLE
              MainActivity.debugIconRight?.visibility = View.VISIBLE
              MainActivity.showDebugPost(post)
              return
            }
          }
          if (!user.isMe) {
            openVideoPage()
          } else if (!currentItem.isUploading && currentItem.hasFailedUpload()) {
            // Collects every failed task that is not uploading and republishes all of them, not
            // just the tapped post's task, then rebinds the cell on the page.
            var failedTasks: MutableList<PublishTask> = ArrayList()
            for (task in Publisher.getInstance(context).listTasks()) {
              if (task!!.isFailed && !task!!.isUploading) {
                failedTasks.add(task)
              }
            }
            for(task in failedTasks) {
              Publisher.getInstance(context).publish(task)
            }
            (fragment as ProfilePageNew).postAction { currentItem.setPost(post) }
          }
          else {
            openVideoPage()
          }
        }
      })
      setHolderItem(holder, post)
    }
  }


  /**
   * Plays visibleVideos[previewIndex] while the index is below both previewCount and the list
   * size, and clears currentPlayingVideo otherwise. The index always advances, so a slot that was
   * skipped is not retried. For example, with previewCount 4 and 3 videos collected, indexes 0 to
   * 2 can play and index 3 ends the cycle.
   */
  private fun playNextPreview() {
    if((previewIndex < previewCount) && visibleVideos.isNotEmpty() && (previewIndex < visibleVideos.size)) {
      val video = visibleVideos[previewIndex].first
      val isPlayingPreview = currentPlayingVideo?.isPlaying() ?: false
      // suppress next preview if the video is playing or preview another video
      if(!(video.isPlaying() || isPlayingPreview )) {
        previewShown = false
        currentPlayingVideo = video
        video.playVideo()
      }
    }
    else {
      currentPlayingVideo = null
    }
    previewIndex++
  }

  /**
   * When topItem is true, the row below the visible range is not considered.
   */
  fun showPreview(topItem: Boolean = false) {
    Logger.debug(TAG, "showPreview")
    if(gridLayoutManager == null) {
      gridLayoutManager = (gridRecyclerView!!.layoutManager as ScrollEnableGridLayoutManager)
    }
    var total = gridLayoutManager!!.itemCount
    if(total == 0) return
    // Estimated cell height is half the screen width minus 1.5, times 1.37. A 1080px width gives
    // about 737.7px.
    val tobeShowed = (DisplayUtils.getScreenWidth() / 2 - 1.5f) * 1.37f
    var first = gridLayoutManager!!.findFirstVisibleItemPosition()
    var end = gridLayoutManager!!.findLastVisibleItemPosition()
    val s = Math.min(first, end)
    // Set only while zero and capped at 4 from the first visible position; with 10 items and first
    // at 8 it becomes 2.
    if(previewCount == 0) {
      previewCount = if((total-s) >= 4) 4 else total - s
    }
    visibleVideos.clear()
    previewIndex = 0
    if(!topItem) {
      if(end < (total-1)) {
        val nextVideoItem = gridRecyclerView!!.findViewHolderForAdapterPosition(end + 1)?.itemView as VideoItem?
        if(nextVideoItem != null) {
          val rect = Rect()
          nextVideoItem.getGlobalVisibleRect(rect)
          // take in the next row when it is mostly visible
          if ((rect.bottom - rect.top) > (0.75 * tobeShowed)) {
            if ((total - 1 - end) >= 2) end += 2 else end++
          }
        }
      }
    }
    if(first <= end) {
      // Only positions with a bound holder are collected, each paired with its adapter position
      // for the range check in the scroll listener.
      for (i in first..end) {
        val item = gridRecyclerView!!.findViewHolderForAdapterPosition(i)?.itemView as VideoItem?
        if (item != null) {
          visibleVideos.add(Pair(item, i))
        }
      }
    }
    playNextPreview()
  }

  /**
   * Filled lazily by showPreview or the scroll listener when it is still null.
   */
  private var gridLayoutManager: ScrollEnableGridLayoutManager? = null
  ////////////////////////////////////////////////////////////////////////////////////
  //support video preview, only for profile page
  ////////////////////////////////////////////////////////////////////////////////////
  private var previewCount = 0
  /**
   * Index into visibleVideos of the next video playNextPreview will try.
   */
  private var previewIndex = 0
  var currentPlayingVideo: VideoItem? = null
  private var scrolling = false
  private var atBottom = false
  private var videoStatusListener: VideoStatusListener? = null
  /**
   * True once the current preview has been reported through reportVideoPlay.
   */
  private var previewShown = false
  var hasMore: Boolean = true
  interface VideoStatusListener {
    fun onPreviewRequested()
  }

  /**
   * Reused by onScrolled, so no new Rect is allocated on each scroll event.
   */
  val rect = Rect()
  /**
   * Videos collected by showPreview in screen order, each paired with its adapter position.
   */
  private var visibleVideos: MutableList<Pair<VideoItem, Int>> = ArrayList()
  companion object {
    private val TAG: String = VideosItemView::class.java.simpleName
  }
}
