/*
 * Scroll and layout behavior for the news feed list inside the coordinator layout. It trims or
 * blocks scroll deltas before the parent scrolls, and it pins the header icons to the visible top
 * after each parent scroll. It also lays the list out below the DM list whenever that list moves.
 * onPreScroll and onParentScrolled schedule delayed work on feedPage with token objects, clearing
 * the parentLock and scrollLock tokens before each repost so that work runs only once scrolling
 * pauses. Header icon fading runs on scrollHintTimer, and onScrollIntervalChanged sets its
 * direction from the accumulated scroll distance.
 */
package com.talrato.placey.ui.newsfeed

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.ui.newsfeed.vh.FeedPlaceViewHolder
import com.talrato.placey.ui.newsfeed.vh.FeedUserViewHolder
import com.talrato.placey.ui.newsfeed.vh.NewBaseViewHolder
import com.talrato.placey.ui.newsfeed.vh.NewFeedAdsViewHolder
import com.talrato.placey.ui.newsfeed.vh.NewFeedHashtagViewHolder
import com.talrato.placey.ui.newsfeed.vh.NewFeedSuggestViewHolder
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppCoordinatorLayout
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.SponsorInfoView

class NewsFeedScrollBehavior(
  internal val feedPage: NewNewsFeedPage,
  private val directMessageParams: CoordinatorLayout.LayoutParams
) : AppCoordinatorLayout.Behavior<View>() {

  /**
   * Signed sum of dy since the last fade trigger; reset to 0 on each trigger and whenever the DM
   * list is on screen.
   */
  private var scrollInterval: Int = 0
  /**
   * Token for the 2000 ms delayed action; both scroll callbacks clear it before posting, so only
   * the most recent of their two actions stays pending.
   */
  private val scrollLock = Any()
  /**
   * Token for previewRunnable, cleared before every repost so the sponsor check runs after the
   * last scroll event.
   */
  private val parentLock = Any()
  /**
   * Kept as one instance so every post and removal under parentLock refers to the same action.
   */
  private val previewRunnable: () -> Unit = { checkSponsorInfoViews() }
  private val checkSuggestionLock = Any()
  private val checkUserSuggestionShowRunnable = CheckUserSuggestionVisibility(this)

  /**
   * Fade timer for the header icon backgrounds; isFadeIn picks the direction, and the timer is
   * cancelled and restarted when that direction changes.
   */
  private val scrollHintTimer = AvatarFadeTimer(this, 200, 40)

  /**
   * Expands the sponsor info on each attached feed item that shows a sponsor tag once the item is
   * almost fully on screen; detached items are never visited.
   */
  internal fun checkSponsorInfoViews() {
    for (i in 0 until feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).childCount) {
      val itemView = feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).getChildAt(i)
      val bottom = itemView.bottom - DisplayUtils.dpToPx(60f)
      // visibleHeight is the list height minus how far the list's top sits below the viewport top;
      // e.g. height 2000, y 600 and scrollY 200 give 1600, and an item bottom of 1500 with 60 dp
      // as 180 px gives 1320 < 1600, so the item qualifies.
      val visibleHeight =
        feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).height - (feedPage.requireView().findViewById<AppRecyclerView>(
          R.id.recyclerView
        ).y - feedPage.requireView().findViewById<AppCoordinatorLayout>(R.id.coordinatorLayout).scrollY)
      if (bottom < visibleHeight) {
        val vh = feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).getChildViewHolder(itemView)
        // Only these holder types are checked; each is cast to NewBaseViewHolder to look up its
        // video holder in feedAdapter, and a null result skips the item.
        if (vh is FeedUserViewHolder || vh is FeedPlaceViewHolder || vh is NewFeedSuggestViewHolder
          || vh is NewFeedAdsViewHolder || vh is NewFeedHashtagViewHolder
        ) {
          val holder = feedPage.feedAdapter.getVideoViewHolder(vh as NewBaseViewHolder<*>)
          holder?.itemView?.let {
            val sponsorTag = it.findViewById<View>(R.id.sponsor_tag)
            // A missing or hidden sponsor tag leaves the item untouched.
            if (sponsorTag != null && sponsorTag.visibility == View.VISIBLE) {
              val sponsorInfo =
                it.findViewById<SponsorInfoView>(R.id.sponsor_info_view)
              sponsorInfo.showBigSponsor()
            }
          }
        }
      }
    }
  }

  /**
   * Runs before the coordinator applies a scroll; it edits dy in place and records the part the
   * parent takes in consumed[1]. It returns false when the list still has its own scroll offset to
   * use up, and true otherwise.
   */
  override fun onPreScroll(
    parent: CoordinatorLayout,
    dx: IntArray,
    dy: IntArray,
    consumed: IntArray
  ): Boolean {
    Logger.log(NewNewsFeedPage.TAG, "letParentConsumeScrolling")
    // While more items load, both deltas are zeroed so nothing scrolls, but the sponsor and
    // suggestion checks are still scheduled.
    if (feedPage.isLoadingMore) {
      dx[0] = 0
      dy[0] = 0
      if (feedPage.isLoadingMore) {
        feedPage.removeCallbacksAndMessages(parentLock)
        feedPage.postDelayedActionWithToken(previewRunnable, parentLock, 100.toLong())

        if (!feedPage.isRefreshing) {
          feedPage.postDelayedActionWithToken(checkUserSuggestionShowRunnable, checkSuggestionLock, 100.toLong())
        }
      }

      return true
    }

    feedPage.removeCallbacksAndMessages(parentLock)
    feedPage.postDelayedActionWithToken(previewRunnable, parentLock, 20.toLong())

    if (!feedPage.isRefreshing) {
      feedPage.postDelayedActionWithToken(checkUserSuggestionShowRunnable, checkSuggestionLock, 100.toLong())
    }

    feedPage.removeCallbacksAndMessages(scrollLock)
    // Replaces any action pending under scrollLock, including one posted by onParentScrolled, so
    // it runs only after 2 s without further scroll events.
    feedPage.postDelayedActionWithToken(ConsumeScrollingIfVisible(this), scrollLock, 2000.toLong())

    onScrollIntervalChanged(dy[0])
    val topOfRecyclerView = feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).computeVerticalScrollOffset()
    // True when the content would be fully at its top after this delta; e.g. list offset 0,
    // scrollY 30 and dy -40 give -10, so arriveTop is true.
    val arriveTop = topOfRecyclerView + parent.scrollY + dy[0] <= 0

    // Pull-to-refresh is enabled only at the top, and the setter is called only when the state
    // changes.
    if (arriveTop != feedPage.requireView().findViewById<FeedAppSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled) {
      feedPage.requireView().findViewById<FeedAppSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = arriveTop
    }

    // Keep sticky box on top
    if (feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).y - parent.scrollY > 0) {
      // While the header is still partly visible, this clamps the delta so the parent stops
      // exactly where the list reaches the top; e.g. y 500, scrollY 450 and dy 80 give 530 > 500,
      // so dy and consumed[1] become 50.
      if (parent.scrollY + dy[0] > feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).y) {
        dy[0] = feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).y.toInt() - parent.scrollY
        consumed[1] = dy[0]
      } else {
        // The parent can take the whole delta here, but false is returned while the list has an
        // internal offset.
        if (topOfRecyclerView > 0) {
          return false
        }
      }
    } else {
      // With the header scrolled off, an upward scroll larger than the list's own offset leaves
      // only the excess for the parent; e.g. offset 30 and dy -50 give dy -20.
      if (dy[0] < 0 && dy[0] + topOfRecyclerView < 0) {
        dy[0] += topOfRecyclerView
        consumed[1] = dy[0]
      } else if (dy[0] >= 0 || topOfRecyclerView > 0) {
        return false
      }
    }
    return true
  }

  /**
   * Runs after the parent has scrolled. It moves the header icons, backgrounds and dots to stay at
   * the visible top, reschedules the delayed checks and passes the net distance to
   * onScrollIntervalChanged.
   */
  override fun onParentScrolled(
    dxConsumed: Int,
    dyConsumed: Int,
    dxUnconsumed: Int,
    dyUnconsumed: Int
  ) {
    Logger.log(NewNewsFeedPage.TAG, "onParentScrolled")
    val clickLayout = feedPage.requireView().findViewById<FrameLayout>(R.id.userIconClickLayout)
    val scrollY = feedPage.requireView().findViewById<AppCoordinatorLayout>(R.id.coordinatorLayout).scrollY
    // Setting y to scrollY keeps the click layout at the viewport top while the coordinator
    // content scrolls.
    clickLayout.y = scrollY.toFloat()

    val userIconBg = feedPage.requireView().findViewById<ImageView>(R.id.userIconBg)
    // Centers the background in the click layout's padded area; e.g. y 200, paddings 10 and 10,
    // height 60 and background height 48 give 200 + 10 + 20 - 24 = 206.
    userIconBg.y = (
      feedPage.requireView().findViewById<FrameLayout>(
        R.id.userIconClickLayout
      ).y + feedPage.requireView().findViewById<FrameLayout>(R.id.userIconClickLayout).paddingTop +
        (feedPage.requireView().findViewById<FrameLayout>(R.id.userIconClickLayout).height - feedPage.requireView().findViewById<FrameLayout>(
            R.id.userIconClickLayout
          ).paddingTop - feedPage.requireView().findViewById<FrameLayout>(R.id.userIconClickLayout).paddingBottom) / 2 -
        feedPage.requireView().findViewById<ImageView>(R.id.userIconBg).height / 2
      ).toFloat()
    // The background shows only once the DM list has scrolled out of view, and its alpha is capped
    // at the icon's alpha so it is never more opaque than the icon.
    if (feedPage.requireView().findViewById<AppRecyclerView>(
        R.id.recyclerViewDm
      ).bottom < feedPage.requireView().findViewById<AppCoordinatorLayout>(
        R.id.coordinatorLayout
      ).scrollY
    ) {
      feedPage.requireView().findViewById<ImageView>(
        R.id.userIconBg
      ).alpha = feedPage.computeDmProgress().coerceAtMost(feedPage.requireView().findViewById<CircleImageView>(
          R.id.userIcon
        ).alpha)
    } else {
      feedPage.requireView().findViewById<ImageView>(R.id.userIconBg).alpha = 0f
    }

    val userIcon = feedPage.requireView().findViewById<CircleImageView>(R.id.userIcon)
    // Puts the dot at the icon's top-right corner, inset 1 dp from the right and top edges.
    feedPage.requireView().findViewById<ImageView>(R.id.userIconDot).x =
      (
        feedPage.requireView().findViewById<FrameLayout>(R.id.userIconClickLayout).x + feedPage.requireView().findViewById<FrameLayout>(R.id.userIconClickLayout).paddingStart + userIcon.width) -
        feedPage.requireView().findViewById<ImageView>(
          R.id.userIconDot
        ).width - DisplayUtils.dpToPx(1)
    feedPage.requireView().findViewById<ImageView>(R.id.userIconDot).y = (feedPage.requireView().findViewById<FrameLayout>(
        R.id.userIconClickLayout
      ).y + feedPage.requireView().findViewById<FrameLayout>(R.id.userIconClickLayout).paddingTop) + DisplayUtils.dpToPx(1)

    val directMessageBtn = feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn)
    // Uses the same pinning as the click layout, offset by the button's top margin.
    directMessageBtn.y = feedPage.requireView().findViewById<AppCoordinatorLayout>(R.id.coordinatorLayout).scrollY.toFloat() + directMessageParams.topMargin

    // Centers the background on the button, so it needs the button's new y set just above.
    feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).y =
      (
        (feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).y + feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).height / 2) -
          (feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).height / 2)
        ).toFloat()

    feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnDot).x =
      (
        feedPage.requireView().findViewById<ImageView>(
          R.id.directMessageBtn
        ).x + feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).width) - feedPage.requireView().findViewById<ImageView>(
        R.id.directMessageBtnDot
      ).width - DisplayUtils.dpToPx(1)
    feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnDot).y = feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).y + DisplayUtils.dpToPx(1)

    // Uses the same visibility rule as userIconBg, capped by the button's alpha.
    if (feedPage.requireView().findViewById<AppRecyclerView>(
        R.id.recyclerViewDm
      ).bottom < feedPage.requireView().findViewById<AppCoordinatorLayout>(
        R.id.coordinatorLayout
      ).scrollY
    ) {
      feedPage.requireView().findViewById<ImageView>(
        R.id.directMessageBtnBg
      ).alpha = feedPage.computeDmProgress().coerceAtMost(feedPage.requireView().findViewById<ImageView>(
          R.id.directMessageBtn
        ).alpha) // when directMessageBtn alpha comes in, will have alpha
    } else {
      feedPage.requireView().findViewById<ImageView>(
        R.id.directMessageBtnBg
      ).alpha = 0f
    }

    // The search icon copies the DM button's position and background alpha, so these lines must
    // stay after the DM button updates.
    feedPage.requireView().findViewById<ImageView>(
      R.id.searchImageView
    ).y = feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).y
    feedPage.requireView().findViewById<ImageView>(
      R.id.searchImageViewBg
    ).y = feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).y
    feedPage.requireView().findViewById<ImageView>(
      R.id.searchImageViewBg
    ).alpha = feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).alpha

    // Keeps the mask spacing2x above the list, the same offset RecyclerOffsetListener applies
    // during animation.
    feedPage.requireView().findViewById<View>(
      R.id.recyclerViewDmMask
    ).y = feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).y - feedPage.spacing2x

    feedPage.removeCallbacksAndMessages(parentLock)
    feedPage.postDelayedActionWithToken(previewRunnable, parentLock, 100.toLong())

    if (!feedPage.isRefreshing) {
      feedPage.postDelayedActionWithToken(checkUserSuggestionShowRunnable, checkSuggestionLock, 100.toLong())
    }

    feedPage.removeCallbacksAndMessages(scrollLock)
    // Replaces the ConsumeScrollingIfVisible that onPreScroll may have left pending under the
    // shared scrollLock token.
    feedPage.postDelayedActionWithToken(HandleParentScrolledIfVisible(this), scrollLock, 2000.toLong())

    onScrollIntervalChanged(dyConsumed - dyUnconsumed)
  }

  /**
   * Ties this behavior only to recyclerViewDm, so onDependentViewChanged runs when that view
   * changes.
   */
  override fun layoutDependsOn(
    parent: CoordinatorLayout,
    child: View,
    dependency: View
  ): Boolean {
    return dependency.id == R.id.recyclerViewDm
  }

  /**
   * Moves the child just below the DM list when it overlaps that list or when the list's bottom is
   * above the mask. This is skipped while loading more, and it returns true only when the child
   * moved.
   */
  override fun onDependentViewChanged(
    parent: CoordinatorLayout,
    child: View,
    dependency: View
  ): Boolean {
    var isLayoutChanged = false
    if (!feedPage.isLoadingMore) {
      if (dependency.y + feedPage.dmListHeight > child.y || // recyclerView is on recyclerViewDm
        dependency.y + feedPage.dmListHeight < feedPage.requireView().findViewById<View>(R.id.recyclerViewDmMask).y
      ) {
        // appearOnBottom
        child.layoutParams.height = parent.height
        // The list's bottom is taken as its y plus dmListHeight; e.g. y 0, dmListHeight 300,
        // bottom margin 16 and recyclerTopMargin 8 give a child y of 324.
        child.y = dependency.y + feedPage.dmListHeight + ((
          dependency.layoutParams as? ViewGroup.MarginLayoutParams
        )?.bottomMargin ?: 0) + feedPage.recyclerTopMargin
        isLayoutChanged = true
      }
    }
    return isLayoutChanged
  }

  /**
   * Accepts every nested scroll, whatever its axes or type.
   */
  override fun onStartNestedScroll(
    coordinatorLayout: CoordinatorLayout,
    child: View,
    directTargetChild: View,
    target: View,
    axes: Int,
    type: Int
  ): Boolean {
    return true
  }

  /**
   * Accumulates scroll distance while the DM list is off screen and flips the fade direction once
   * the total passes 4 dp either way, so small jitters don't toggle the icons.
   */
  private fun onScrollIntervalChanged(dy: Int) {
    val triggerPx = DisplayUtils.dpToPx(4)

    if (feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerViewDm).bottom < feedPage.requireView().findViewById<AppCoordinatorLayout>(R.id.coordinatorLayout).scrollY) {
      Logger.log(NewNewsFeedPage.TAG, "recyclerView onParentScrolled t: " + dy + " scrollInterval:" + scrollInterval)

      // E.g. if 4 dp is 12 px, dy values of 5, 5 and 5 sum to 15 ≥ 12 and trigger a fade out; the
      // timer restarts only when the direction actually changes.
      scrollInterval += dy
      if (scrollInterval >= triggerPx) {
        // Scroll down
        scrollInterval = 0
        if (scrollHintTimer.isFadeIn) {
          scrollHintTimer.isFadeIn = false
          scrollHintTimer.cancel()
          scrollHintTimer.start()
        }
      } else if (scrollInterval <= -triggerPx) {
        // Scroll up
        scrollInterval = 0
        if (!scrollHintTimer.isFadeIn) {
          scrollHintTimer.isFadeIn = true
          scrollHintTimer.cancel()
          scrollHintTimer.start()
        }
      }
    } else {
      // With the DM list on screen, counting stops, and the icons fade back in if they were
      // dimmed.
      scrollInterval = 0
      scrollHintTimer.cancel()

      if (feedPage.requireView().findViewById<ImageView>(R.id.userIconBg).alpha > 0 ||
        feedPage.requireView().findViewById<CircleImageView>(R.id.userIcon).alpha < 1
      ) {
        scrollHintTimer.isFadeIn = true
        scrollHintTimer.start()
      }
    }
  }
}
