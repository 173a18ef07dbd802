/*
 * Shows a horizontally scrolling strip of suggestion cards for users, stories, hashtags and
 * following-feed suggestion cards, and reports swipes, follows and clicks to Analytics depending
 * on the hosting fragment. setSuggestedUsers defers its setup through the fragment's postAction,
 * copies the source list, then gives the inflated RecyclerView a swipe listener, the layout
 * manager built in the constructor and an anonymous adapter. The adapter sends each item by
 * runtime type to bindUser or bindHashtag, which fill the same card layout and switch between the
 * user and hashtag icon layouts. On a ProfilePageNew, a per-card touch listener decides between
 * scrolling the list and scrolling the page's StickyNestedLayout, and it writes clickEnabled,
 * which the user card's click listener reads.
 */
package com.talrato.placey.widget.styled

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.FollowingFeedSuggestCard
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.newsfeed.NewNewsFeedPage
import com.talrato.placey.ui.newsfeed.manager.ScrollEnableLayoutManager
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.profile.view.StickyNestedLayout
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.UserIconView
import com.talrato.placey.widget.color.BizColorIcon
import com.talrato.placey.widget.rounded.RoundedImageView
import kotlin.math.abs

class SuggestionBoardList : FrameLayout {

  /**
   * Built once per view by the constructor and reused on every setSuggestedUsers call, so the
   * touch handler can turn horizontal scrolling of the whole list on or off through this one
   * instance.
   */
  var mLayoutManager: ScrollEnableLayoutManager
  /**
   * Assigned in bindUser the first time a user card is bound on a ProfilePageNew; only the touch
   * handler reads it, always casting it to StickyNestedLayout.
   */
  lateinit var parentView: View
  /**
   * Read once, when setSuggestedUsers configures nested scrolling; the profile touch handler
   * writes it on later gestures.
   */
  var canScrollVertically: Boolean = false
  /**
   * One flag shared by every card: ACTION_UP on a profile page sets it, binding a user card on any
   * other page sets it true, and the user card click listener reads it.
   */
  private var clickEnabled: Boolean = false

  companion object {
    val TAG = SuggestionBoardList::class.java.simpleName
  }

  /**
   * All three constructors do the same work: inflate the board layout into this view, force full
   * width and wrapped height, and create a left-to-right horizontal layout manager.
   */
  constructor (context: Context) : super(context) {
    Logger.log(TAG, "init")
    View.inflate(context, R.layout.suggestion_board_list, this)
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    mLayoutManager = ScrollEnableLayoutManager(context, RecyclerView.HORIZONTAL, false)
  }

  constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
    Logger.log(TAG, "init")
    View.inflate(context, R.layout.suggestion_board_list, this)
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    mLayoutManager = ScrollEnableLayoutManager(context, RecyclerView.HORIZONTAL, false)
  }

  constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    Logger.log(TAG, "init")
    View.inflate(context, R.layout.suggestion_board_list, this)
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    mLayoutManager = ScrollEnableLayoutManager(context, RecyclerView.HORIZONTAL, false)
  }

  /**
   * The source may mix UserStory, HashtagInfo and FollowingFeedSuggestCard items. isNewStyle is
   * only passed on to setAsFollowButton.
   */
  fun setSuggestedUsers(fragment: LayerFragment, source: List<Any>, isNewStyle: Boolean = false) {
    Logger.log(TAG, "setSuggestedUsers")

    fragment.postAction {
      // The list is a copy, so later changes to the caller's source list don't reach the adapter.
      val userList = ArrayList<Any?>()
      userList.addAll(source)

      findViewById<AppRecyclerView>(R.id.users_recyclerView)?.run {
        // Adds up horizontal scroll deltas and logs one swipe event each time their absolute sum
        // reaches one board width. For example, with a 300 px threshold, three scrolls of 120 px
        // total 360, which logs one event and resets the sum. Fragments of any other type log
        // nothing.
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
          private var totalScrollX = 0
          private val threshold = context.resources.getDimensionPixelOffset(R.dimen.suggestion_board_width)

          override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            totalScrollX += dx
            if (abs(totalScrollX) >= threshold) {
              Logger.log(TAG, "totalX:$totalScrollX threshold:$threshold")
              when (fragment) {
                is NewNewsFeedPage -> {
                  Analytics.logEvent("NewsFeed_UserSuggestionSwipe")
                }
                is HashtagPage -> {
                  Analytics.logEvent("Hashtag_SuggestionSwipe")
                }
                is ProfilePageNew -> {
                  Analytics.logEvent(if (fragment.user.isBiz) "OBP_UserSuggestion_Swipe" else "OthersProfile_UserSuggestion_Swipe")
                }
              }
              totalScrollX = 0
            }
          }
        })

        val layoutManager = mLayoutManager.apply {
          scrollEnabled = true
        }

        setLayoutManager(layoutManager)
        setHorizontalScrollBarEnabled(false)
        // Uses the field's value at the moment this deferred block runs.
        this.isNestedScrollingEnabled = canScrollVertically
        itemAnimator = object : DefaultItemAnimator() {}
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
          override fun getItemCount(): Int {
            return userList.size
          }

          override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            Logger.log(TAG, "onBindViewHolder")
            // Items of any other type are not bound.
            val item = userList[position]
            when {
              item is UserStory -> bindStory(holder, position, userList[position] as UserStory)
              item is HashtagInfo -> bindHashtag(holder, position, userList[position] as HashtagInfo)
              item is FollowingFeedSuggestCard -> {
                val data = userList[position] as FollowingFeedSuggestCard
                // A hashtag card with a null hashtag, or a user suggestion with a null user, binds
                // nothing.
                when (data.card_type) {
                  FollowingFeedSuggestCard.CARD_TYPE_HASHTAG -> {
                    data.hashtag?.let {
                      bindHashtag(holder, position, it)
                    }
                  }
                  else -> { // suggest
                    data.user?.let {
                      bindUser(holder, position, it.user, it.post)
                    }
                  }
                }
              }
            }
          }

          // Every item uses the same suggestion_board layout, so bindUser and bindHashtag must
          // both reset the icon layouts they share.
          override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            Logger.log(TAG, "onCreateViewHolder")
            return object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.suggestion_board, parent, false)) {}
          }

          private fun bindStory(holder: RecyclerView.ViewHolder, position: Int, story: UserStory) {
            Logger.log(TAG, "setUser $story")
            // A story without a user is bound with a newly built User.
            bindUser(holder, position, story.user ?: User(), story.latestPost)
          }

          // If the latest post is in a brand-awareness campaign, the card shows the campaign owner
          // instead of the suggested user, and the button becomes a call-to-action with no follow
          // callback.
          private fun bindUser(holder: RecyclerView.ViewHolder, position: Int, suggestedUser: User, latestPost: Post) {
            var user = suggestedUser

            if (latestPost.campaign.inCampaign() && latestPost.campaign.isBrandAwareness()) {
              user = latestPost.campaign.cmp_owner
            }

            // The check is repeated here because it now also selects the button mode. Every name,
            // icon and click below uses the possibly replaced user.
            if (latestPost.campaign.inCampaign() && latestPost.campaign.isBrandAwareness()) {
              holder.itemView.findViewById<Button>(R.id.statusTextView).apply {
                setAsCTAButton(fragment, latestPost)
              }
              holder.itemView.findViewById<Button>(R.id.statusTextView).onFollowClickCallback = null
            } else {
              holder.itemView.findViewById<Button>(R.id.statusTextView).apply {
                setAsFollowButton(user.isFollowing, isNewStyle, fragment = fragment, user = user)
              }
              // Reads user.isFollowing when the callback fires. On the news feed it logs only when
              // isFollowing is true. On ProfilePageNew it picks Follow or Unfollow, with the event
              // prefix set by whether the profile's user is a business. Every other combination
              // logs nothing.
              holder.itemView.findViewById<Button>(R.id.statusTextView).onFollowClickCallback = Callback {
                // landing page analytics
                if (user.isFollowing && fragment is NewNewsFeedPage) {
                  Analytics.logEvent("NewsFeed_UserSuggestionFollow")
                } // others profile page analytics
                else {
                  when (fragment) {
                    is ProfilePageNew -> {
                      if (fragment.user.isBiz) {
                        Analytics.logEvent(if (user.isFollowing) "OBP_UserSuggestion_Follow" else "OBP_UserSuggestion_Unfollow")
                      } else {
                        Analytics.logEvent(if (user.isFollowing) "OthersProfile_UserSuggestion_Follow" else "OthersProfile_UserSuggestion_Unfollow")
                      }
                    }
                  }
                }
              }
            }

            // A post with an empty id loads no cover.
            if (!TextUtils.isEmpty(latestPost.id)) {
              FeedUtils.loadVideoCover(context, latestPost.displayResources, latestPost.id, holder.itemView.findViewById<RoundedImageView>(R.id.userPostBackground), null)
            }

            holder.itemView.findViewById<FrameLayout>(R.id.userIconLayout).visibility = View.VISIBLE
            holder.itemView.findViewById<FrameLayout>(R.id.hashtagIconLayout).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.userPostBackgroundColor).setImageResource(R.drawable.rectangle_2107)
            holder.itemView.findViewById<UserIconView>(R.id.userIconView).setUser(user)
            holder.itemView.findViewById<BizColorIcon>(R.id.bizColorIcon).setUser(user, R.drawable.ic_verified_f_profile, false)
            holder.itemView.findViewById<TextView>(R.id.uidTextView).text = user.uid
            holder.itemView.findViewById<TextView>(R.id.nickNameTextView).text = user.name
            (holder.itemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
              // The outer cards get the wider spacing. With three items, position 0 gets
              // spacing_2x before and spacing_0_5x after, and position 2 gets the reverse. A
              // single item gets spacing_2x on both sides.
              marginStart =
                  if (position == 0) resources.getDimensionPixelSize(R.dimen.spacing_2x)
                  else resources.getDimensionPixelSize(R.dimen.spacing_0_5x)

              marginEnd =
                  if (position == userList.size - 1) resources.getDimensionPixelSize(R.dimen.spacing_2x)
                  else resources.getDimensionPixelSize(R.dimen.spacing_0_5x)
            }


            // user with post list view touch logic
            // Can't scroll horizontally while vertically scrolling, and vice versa.
            if (fragment is ProfilePageNew) {
              // The page's nested layout is looked up once and then reused for every later card.
              if (!this@SuggestionBoardList::parentView.isInitialized) {
                parentView = fragment.requireView().findViewById<StickyNestedLayout>(R.id.nestedLayout)
              }
              // These locals are captured fresh on each bind, so each binding keeps its own
              // gesture state between touch events. The local canScrollVertically hides the class
              // field, which is reached through this@SuggestionBoardList.
              var touchX = 0f
              var touchY = 0f
              var diffX = 0f
              var diffY = 0f
              var canScrollVertically = false
              var canScrollHorizontally = false

              holder.itemView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                  when (event.action) {
                    // Records the raw start point, clears the per-gesture flags and passes the
                    // down event to the parent layout so it can follow the gesture from its start.
                    MotionEvent.ACTION_DOWN -> {
                      touchY = event.rawY
                      touchX = event.rawX
                      diffY = 0f
                      diffX = 0f
                      canScrollHorizontally = false
                      canScrollVertically = false
                      (parentView as StickyNestedLayout).onTouchEvent(event)
                    }
                    MotionEvent.ACTION_UP -> {
                      canScrollVertically = false
                      canScrollHorizontally = false

                      // A tap counts as a click only if the finger moved less than 4 dp on both
                      // axes. A 2 dp drift is a click; a 10 dp drag is not.
                      clickEnabled = when {
                        abs(event.rawX - touchX) < DisplayUtils.dpToPx(4) && abs(event.rawY - touchY) < DisplayUtils.dpToPx(4) -> true
                        else -> false
                      }

                      (parentView as StickyNestedLayout).setCanScroll(true)
                      mLayoutManager.setScrollEnabled(true)
                      this@SuggestionBoardList.canScrollVertically = true
                    }
                    // The direction is chosen only while the local canScrollVertically is false.
                    // Once it is set to true, later moves in the gesture skip this block.
                    MotionEvent.ACTION_MOVE -> {
                      diffY = event.rawY - touchY
                      diffX = event.rawX - touchX

                      if (!canScrollVertically) {
                        canScrollVertically = true

                        when {
                          // Vertical movement dominates, for example dy 30 against dx 10. The list
                          // stops scrolling sideways, the parent may scroll and receives the
                          // event. Because the local flag is cleared again, each further move is
                          // checked once more and forwarded to the parent.
                          abs(diffY) > abs(diffX) -> {
                            canScrollHorizontally = true
                            canScrollVertically = false
                            (parentView as StickyNestedLayout).setCanScroll(true)
                            mLayoutManager.setScrollEnabled(false)
                            this@SuggestionBoardList.canScrollVertically = false
                            (parentView as StickyNestedLayout).onTouchEvent(event)
                          }
                          // Reached only after vertical mode was picked, when a move no longer
                          // favours the vertical axis. It forwards the move to the parent and
                          // leaves the local flag set, so later moves skip the check.
                          canScrollHorizontally -> {
                            (parentView as StickyNestedLayout).onTouchEvent(event)
                          }
                          else -> {
                            (parentView as StickyNestedLayout).setCanScroll(false)
                            // Horizontal movement wins, or the deltas are equal. The parent is
                            // blocked, the list scrolls, and the local flag stays set for the rest
                            // of the gesture.
                            mLayoutManager.setScrollEnabled(true)
                            this@SuggestionBoardList.canScrollVertically = true
                          }
                        }
                      }
                    }
                  }

                  // Returning false lets the item's own touch handling go on, so the click
                  // listener below still fires after ACTION_UP.
                  return false
                }
              })
            } else {
              // Without the profile touch logic there is no drag to filter out, so every tap
              // counts as a click.
              clickEnabled = true
            }

            // analytics
            holder.itemView.setOnClickListener {
              // Drags on a profile page end here without logging or opening anything.
              if (!clickEnabled) {
                return@setOnClickListener
              }

              if (fragment is ProfilePageNew) {
                Analytics.logEvent(when {
                  fragment.user.isBiz -> "OBP_UserSuggestion_Click"
                  else -> "OthersProfile_UserSuggestion_Click"
                })
              }

              if (fragment is NewNewsFeedPage) {
                Analytics.logEvent("NewsFeed_UserSuggestionClick")
              }

              // Runs on every accepted click, whatever the fragment type. The analytics above are
              // logged only for profile and news-feed hosts.
              ProfilePageNew.openUser(fragment, user)
            }
          }

          private fun bindHashtag(holder: RecyclerView.ViewHolder, position: Int, info: HashtagInfo) {
            // handle follow/unfollow behavior
            holder.itemView.findViewById<Button>(R.id.statusTextView).apply {
              val isFollowingHashtag = info.isFollowing
              setAsFollowButton(isFollowingHashtag, isNewStyle, fragment, null, info)
            }

            // Picks the event name by info.isFollowing when the callback fires. On ProfilePageNew
            // an unfollow logs nothing, and so does any follow or unfollow from another fragment
            // type.
            holder.itemView.findViewById<Button>(R.id.statusTextView).onFollowClickCallback = Callback {
              // analytics
              if (info.isFollowing) {
                // For ProfilePageNew the first matching branch is used, which logs
                // OBP_UserSuggestion_Follow for business profiles and
                // OthersProfile_UserSuggestion_Follow for the rest.
                when (fragment) {
                  is NewNewsFeedPage -> {
                    Analytics.logEvent("NewsFeed_UserSuggestionFollow")
                  }
                  is HashtagPage -> {
                    Analytics.logEvent("Hashtag_SuggestedHashtagFollow")
                  }
                  is ProfilePageNew -> {
                    if (fragment.user.isBiz) {
                      Analytics.logEvent("OBP_UserSuggestion_Follow")
                    } else {
                      Analytics.logEvent("OthersProfile_UserSuggestion_Follow")
                    }
                  }
                  is ProfilePageNew -> {
                    Analytics.logEvent(if (fragment.user.isBiz) "OBP_RecommendFrds_Follow" else "OthersProfile_UserSuggestion_Follow")
                  }
                }
              } else {
                when (fragment) {
                  is NewNewsFeedPage -> {
                    Analytics.logEvent("NewsFeed_UserSuggestionUnfollow")
                  }
                  is HashtagPage -> {
                    Analytics.logEvent("Hashtag_SuggestedHashtagUnfollow")
                  }
                  else -> {
                  }
                }
              }
            }

            // handle video
            if (!TextUtils.isEmpty(info.post.id)) {
              // Same cover handling as user cards: the cover loads only when the hashtag's post
              // has a non-empty id.
              FeedUtils.loadVideoCover(context, info.post.displayResources, info.post.id, holder.itemView.findViewById<RoundedImageView>(R.id.userPostBackground), null)
            }

            // handle views
            holder.itemView.findViewById<ImageView>(R.id.userPostBackgroundColor).setImageResource(R.drawable.rectangle_2107)
            // Hides the user icon a recycled user card may have shown, and shows the hashtag icon
            // instead.
            holder.itemView.findViewById<FrameLayout>(R.id.userIconLayout).visibility = View.GONE
            holder.itemView.findViewById<FrameLayout>(R.id.hashtagIconLayout).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.uidTextView).text = info.getHashText()
            // The second line shows the compact post count followed by the localized word for
            // posts, in place of a nickname.
            holder.itemView.findViewById<TextView>(R.id.nickNameTextView).text = "${formatCompactNumber(info.hashtagCount.postCount)} ${resources.getString(R.string.posts)}" // post count
            (holder.itemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
              marginStart =
                  if (position == 0) resources.getDimensionPixelSize(R.dimen.spacing_2x)
                  else resources.getDimensionPixelSize(R.dimen.spacing_0_5x)

              marginEnd =
                  if (position == userList.size - 1) resources.getDimensionPixelSize(R.dimen.spacing_2x)
                  else resources.getDimensionPixelSize(R.dimen.spacing_0_5x)
            }

            // Unlike user cards, hashtag clicks don't check clickEnabled. They always open the
            // hashtag page first and then log only for news-feed and hashtag hosts.
            holder.itemView.setOnClickListener {
              HashtagPage.launch(fragment, info.text, HashtagPage.Source.Suggest, null)

              when (fragment) {
                is NewNewsFeedPage -> {
                  Analytics.logEvent("NewsFeed_UserSuggestionClick")
                }
                is HashtagPage -> {
                  Analytics.logEvent("Hashtag_SuggestedHashtagClick")
                }
                else -> {
                }
              }
            }
          }
        }
      }
    }
  }
}
