/*
 * Binds the header row of a profile list: the headshot image or video, the post, location,
 * follower and following counts, and a row of action buttons whose labels, colors and click
 * targets depend on whether the user is the viewer, blocked, follow-requested or followed.
 * onBindViewHolder takes the current UserProfile from the adapter's profileView, calls
 * bindHeadshot, then fills the texts and routes every click to the adapter's actionDelegate. The
 * headshot loads once per bound cycle, because the bound flag blocks repeats until resetState
 * clears it. The blocked flag is read from the fragment at construction and can be replaced
 * through setBlocked before the next bind.
 */
package com.talrato.placey.ui.profile.vh

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talrato.bitblast.Action
import com.talrato.placey.R
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.ui.profile.view.ProfileView
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.ProgressWheel
import com.talrato.placey.widget.ScaleTypeVideoView
import me.grantland.widget.AutofitTextView

class HeaderViewHolder(adapter: ProfileAdapter, parent: ViewGroup, view: View) : BaseViewHolder<User>(adapter, parent, view) {

  companion object {
    private val TAG = HeaderViewHolder::class.java.simpleName

    fun getTAG(): String {
      return TAG
    }
  }
  /**
   * Set by uploadCallback after each headshot load and by setUploadSuccess, cleared by resetState,
   * and read through getUploadSuccess.
   */
  private var uploadSuccess: Boolean = false
  private var bound = false
  private var isBlocked = false

  /**
   * Passed to both headshot load calls in bindHeadshot, so uploadSuccess reflects whichever load
   * finished last.
   */
  private val uploadCallback = object : Action.Callback {
    override fun onSuccess() {
      uploadSuccess = true
    }

    override fun onError() {
      uploadSuccess = false
    }
  }
  /**
   * These three are assigned at the start of every onBindViewHolder. bindHeadshot and
   * isBizInfoEmpty read them, so calling either before the first bind throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var userProfile: UserProfile
  private lateinit var user: User
  private lateinit var profile: Profile
  /**
   * Makes the OBP_CTAShow event fire at most once for the life of this holder, even across
   * rebinds.
   */
  private var isFirstCtaShow = true
  /**
   * blankUser keeps the hType from the last headshot bind, which bindHeadshot compares against to
   * decide whether to start the video. resetState overwrites it.
   */
  private val blankUser = User()
  private val blankProfile = Profile()

  /**
   * The expand icons start disabled at half alpha. Only a bind for another user's profile with
   * suggested users present enables them through setExpandIconsEnabled.
   */
  init {
    isBlocked = (getFragment() as ProfileView).isUserBlocked
    itemView.findViewById<RelativeLayout>(R.id.expandIconView).isEnabled = false
    itemView.findViewById<RelativeLayout>(R.id.expandIconView).alpha = 0.5f
    itemView.findViewById<RelativeLayout>(R.id.expandIconSecondView).isEnabled = false
    itemView.findViewById<RelativeLayout>(R.id.expandIconSecondView).alpha = 0.5f
    resetState()
    val geoInfos = (getFragment() as ProfileView).geoInfos
    if (geoInfos.isNotEmpty()) {
      val geoInfo = geoInfos[0]
    }
  }

  /**
   * Kotlin binds && tighter than ||, so the result is true when actionType is "6", or when email,
   * phone and web are all null or empty. onBindViewHolder may have already rewritten actionType to
   * "6" before this runs.
   */
  private fun isBizInfoEmpty(user: User): Boolean {
    return profile.bizInfo.actionType == "6" || profile.bizInfo.email.isNullOrEmpty() &&
            profile.bizInfo.phone.isNullOrEmpty() && profile.bizInfo.web.isNullOrEmpty()
  }

  /**
   * Returns early while bound is true, so repeated binds don't reload the image or restart the
   * video until resetState clears the flag.
   */
  private fun bindHeadshot() {
    if (bound)
      return

    itemView.findViewById<ImageView>(R.id.imageOfficial).visibility = if (user.isShowBizIcon) View.VISIBLE else View.GONE

    itemView.findViewById<CircleImageView>(R.id.headshotImageVIew).visibility = View.VISIBLE

    itemView.findViewById<CircleImageView>(R.id.headshotImageVIew).setBackgroundResource(R.drawable.circle_gray)
    // With hType "0" the video view is hidden and only the image loads. Any other hType loads the
    // image and may also play the video over it.
    if ("0" == user.hType) {
      getHeadshotVideoView().visibility = View.INVISIBLE
      UserUtils.loadHeadshotWithCallback(getAdapter().context, user, itemView.findViewById<CircleImageView>(R.id.headshotImageVIew), uploadCallback)
    } else {
      UserUtils.loadHeadshotWithCallback(getAdapter().context, user, itemView.findViewById<CircleImageView>(R.id.headshotImageVIew), uploadCallback)
      // Right after resetState, blankUser.hType holds the value resetState wrote, so the video
      // plays unless the user's hType equals that same value.
      if (!TextUtils.equals(blankUser.hType, user.hType)) {
        UserUtils.playUserVideo(getAdapter().context, user, getHeadshotVideoView(), true)
      }
    }

    // The camera hint shows only on the viewer's own profile and only until the onboarding
    // preference says it was shown.
    val showOnboarding = !UserPrefs.getInstance(getContext()).isOnboardingShown()
    itemView.findViewById<ImageView>(R.id.imageCamera).visibility = if (user.isMe && showOnboarding) View.VISIBLE else View.GONE

    // This records the bound hType for the comparison above on a later cycle.
    blankUser.hType = user.hType
    blankProfile.bizInfo.setCType(profile.bizInfo.getCType())

    bound = true
  }

  fun getUploadSuccess(): Boolean {
    return uploadSuccess
  }

  fun getHeadshotVideoView(): ScaleTypeVideoView {
    return itemView.findViewById<ScaleTypeVideoView>(R.id.headshotVideoView)
  }

  fun isHeadshotUploading(): Boolean {
    return itemView.findViewById<View>(R.id.headshotUploadingView).isShown
  }

  /**
   * The visible texts and branch flags below use the user argument, while the headshot uses the
   * user from adapter.profileView.userProfile.
   */
  override fun onBindViewHolder(adapter: ProfileAdapter, user: User) {
    userProfile = adapter.profileView.userProfile
    this.user = adapter.profileView.userProfile.user
    profile = adapter.profileView.userProfile.profile
    bindHeadshot()
    val actionDelegate = adapter.actionDelegate
    // Sums three following counts. For example, 10 users + 2 locations + 3 hashtags gives 15,
    // which feeds both the count text and the enabled state of followingsView.
    val followings = userProfile.count.followingCount + userProfile.count.followingLocationCount + userProfile.count.followingHashtag
    itemView.findViewById<TextView>(R.id.textNickName).text = user.name
    itemView.findViewById<TextView>(R.id.textUid).text = user.uid
    itemView.findViewById<AutofitTextView>(R.id.videosTitleTextView).setSizeToFit()
    itemView.findViewById<TextView>(R.id.videosCountTextView).text = if (isBlocked) "0" else formatCompactNumber(userProfile.count.postCount)
    itemView.findViewById<LinearLayout>(R.id.locationsView).visibility = if (user.isBiz && !isBlocked) View.VISIBLE else View.GONE
    itemView.findViewById<TextView>(R.id.locationsCountTextView).text = if (isBlocked) "0" else formatCompactNumber((getFragment() as ProfileView).geoInfos.size)
    // A blocked user is treated as a count of 1, so the singular string shows next to "0".
    // Otherwise any size other than 1, including 0, picks the plural.
    itemView.findViewById<AutofitTextView>(R.id.locationsTitleTextView).setText(if ((if (isBlocked) 1 else (getFragment() as ProfileView).geoInfos.size) != 1) R.string.locations else R.string.location)

    // A post count of 1 or a blocked user gives R.string.talrato.
    itemView.findViewById<AutofitTextView>(R.id.videosTitleTextView).setText(if (userProfile.count.postCount != 1 && !isBlocked) R.string.videos else R.string.talrato)
    itemView.findViewById<AutofitTextView>(R.id.videosTitleTextView).requestLayout()
    itemView.findViewById<AutofitTextView>(R.id.followersTitleTextView).setText(if (userProfile.count.followerCount != 1) R.string.followers else R.string.follower)
    itemView.findViewById<TextView>(R.id.followersCountTextView).text = if (isBlocked) "0" else formatCompactNumber(userProfile.count.followerCount)
    itemView.findViewById<TextView>(R.id.followingsCountTextView).text = if (isBlocked) "0" else formatCompactNumber(followings)
    // Each count view is clickable only when the user isn't blocked and its count is above zero.
    itemView.findViewById<LinearLayout>(R.id.followersView).isEnabled = !isBlocked && userProfile.count.followerCount > 0
    itemView.findViewById<LinearLayout>(R.id.followingsView).isEnabled = !isBlocked && followings > 0

    itemView.findViewById<TextView>(R.id.followText).tag = user

    // The viewer's own profile replaces the follow and message actions with the ads builder
    // (business accounts only) and edit profile, and hides the expand icons.
    if (user.isMe) {
      itemView.findViewById<TextView>(R.id.followText).visibility = if (user.isBiz) View.VISIBLE else View.GONE
      itemView.findViewById<TextView>(R.id.followText).setText(if (user.isBiz) R.string.ads_builder else R.string.follow)

      itemView.findViewById<RelativeLayout>(R.id.secondActionView).visibility = View.GONE
      itemView.findViewById<TextView>(R.id.messageText).setTextColor(Color.BLACK)
      itemView.findViewById<TextView>(R.id.messageText).setText(R.string.edit_profile)
      itemView.findViewById<View>(R.id.messageFrontSpace).visibility = if (user.isBiz) View.VISIBLE else View.GONE

      itemView.findViewById<RelativeLayout>(R.id.messageView).setOnClickListener { actionDelegate.onReportClick() }

      itemView.findViewById<View>(R.id.expandFrontSpace).visibility = View.GONE
      itemView.findViewById<RelativeLayout>(R.id.expandIconView).visibility = View.GONE

      // The uid tap calls onTabSelected(1) and the nickname tap calls onTabSelected(2). These
      // handlers are set only in this branch.
      itemView.findViewById<TextView>(R.id.textUid).setOnClickListener { actionDelegate.onTabSelected(1) }
      itemView.findViewById<TextView>(R.id.textNickName).setOnClickListener { actionDelegate.onTabSelected(2) }

      itemView.findViewById<RelativeLayout>(R.id.secondActionView).visibility = View.GONE
    } else {
      // For business users, actionType is normalized before it is used as a 1-based index into
      // action_types. An empty value becomes "6" or "1" depending on bizInfo.isEmpty(), and a
      // value above the array size becomes "6".
      val actionTypes = getContext().resources.getStringArray(R.array.action_types)
      if (user.isBiz) {
        if (profile.bizInfo.actionType == "") {
          if (profile.bizInfo.isEmpty()) {
            profile.bizInfo.actionType = "6"
          } else {
            profile.bizInfo.actionType = "1"
          }
        } else {
          if (profile.bizInfo.actionType != "") {
            if (profile.bizInfo.actionType.toInt() > actionTypes.size) {
              profile.bizInfo.actionType = "6"
            }
          }
        }
        // For example, actionType "3" gives index 2. A value that isn't a decimal integer makes
        // toInt throw NumberFormatException.
        val stringIndex = profile.bizInfo.actionType.toInt() - 1
        itemView.findViewById<TextView>(R.id.ctsText).text = actionTypes[stringIndex]
      }

      // Blocked, follow-requested and everything else are exclusive states, checked in that order,
      // so blocking wins over a pending request.
      if (isBlocked) {
        itemView.findViewById<TextView>(R.id.messageText).setText(R.string.unblock)
        itemView.findViewById<RelativeLayout>(R.id.messageView).visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.messageText).setTextColor(Color.WHITE)
        // In the blocked state the message button turns into a white-on-primary unblock button
        // whose click calls onVideoClick. The follow button, second action and expand icons are
        // all hidden.
        itemView.findViewById<RelativeLayout>(R.id.messageView).background = itemView.findViewById<TextView>(R.id.messageText).context.getDrawable(R.drawable.round_corner_primary_bg_6)
        itemView.findViewById<RelativeLayout>(R.id.messageView).setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View) {
            actionDelegate.onVideoClick()
          }
        })
        itemView.findViewById<View>(R.id.expandFrontSpace).visibility = View.GONE
        itemView.findViewById<RelativeLayout>(R.id.expandIconView).visibility = View.GONE
        itemView.findViewById<RelativeLayout>(R.id.secondActionView).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.followText).visibility = View.GONE
        itemView.findViewById<View>(R.id.messageFrontSpace).visibility = View.GONE
      } else if (user.isFollowRequested) {
        itemView.findViewById<TextView>(R.id.followText).isSelected = true
        itemView.findViewById<TextView>(R.id.followText).setTextColor(Color.BLACK)
        itemView.findViewById<TextView>(R.id.followText).setText(R.string.requested)
        itemView.findViewById<TextView>(R.id.followText).background = itemView.findViewById<TextView>(R.id.followText).context.getDrawable(R.drawable.round_corner_grey_bg_6)
        // The second action view and the expand icon never show together: a business user with
        // contact info or a non-"6" action gets the second action, and everyone else gets the
        // expand icon.
        if (user.isBiz && !isBizInfoEmpty(user) && !isBlocked) {
          itemView.findViewById<RelativeLayout>(R.id.secondActionView).visibility = View.VISIBLE
          itemView.findViewById<View>(R.id.expandFrontSpace).visibility = View.GONE
          itemView.findViewById<RelativeLayout>(R.id.expandIconView).visibility = View.GONE
        } else {
          itemView.findViewById<RelativeLayout>(R.id.secondActionView).visibility = View.GONE
          itemView.findViewById<View>(R.id.expandFrontSpace).visibility = View.VISIBLE
          itemView.findViewById<RelativeLayout>(R.id.expandIconView).visibility = View.VISIBLE
        }
        itemView.findViewById<RelativeLayout>(R.id.messageView).visibility = View.GONE
        itemView.findViewById<View>(R.id.messageFrontSpace).visibility = View.GONE
      } else {
        itemView.findViewById<TextView>(R.id.followText).visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.followText).setText(if (user.isFollowing) R.string.following else R.string.follow)
        itemView.findViewById<TextView>(R.id.followText).setTextColor(if (user.isFollowing) Color.BLACK else Color.WHITE)
        itemView.findViewById<TextView>(R.id.followText).background = if (user.isFollowing) itemView.findViewById<TextView>(R.id.followText).context.getDrawable(R.drawable.round_corner_grey_bg_6) else itemView.findViewById<TextView>(R.id.followText).context.getDrawable(R.drawable.round_corner_primary_bg_6)
        if (user.isBiz && !isBizInfoEmpty(user) && !isBlocked) {
          itemView.findViewById<RelativeLayout>(R.id.secondActionView).visibility = View.VISIBLE
          itemView.findViewById<View>(R.id.expandFrontSpace).visibility = View.GONE
          itemView.findViewById<RelativeLayout>(R.id.expandIconView).visibility = View.GONE
          // The flag stays false after the first log, so later binds of the same holder don't log
          // the CTA again.
          if (isFirstCtaShow) {
            Analytics.logEvent("OBP_CTAShow")
            isFirstCtaShow = false
          }
        } else {
          itemView.findViewById<RelativeLayout>(R.id.secondActionView).visibility = View.GONE
          itemView.findViewById<View>(R.id.expandFrontSpace).visibility = View.VISIBLE
          itemView.findViewById<RelativeLayout>(R.id.expandIconView).visibility = View.VISIBLE
        }
        itemView.findViewById<TextView>(R.id.messageText).setText(R.string.message)
        itemView.findViewById<TextView>(R.id.messageText).setTextColor(Color.BLACK)
        // A private account the viewer doesn't follow hides the message button along with its
        // spacer.
        if (!user.isFollowing && user.isPrivate) {
          itemView.findViewById<RelativeLayout>(R.id.messageView).visibility = View.GONE
          itemView.findViewById<View>(R.id.messageFrontSpace).visibility = View.GONE
        } else {
          itemView.findViewById<RelativeLayout>(R.id.messageView).visibility = View.VISIBLE
          itemView.findViewById<View>(R.id.messageFrontSpace).visibility = View.VISIBLE
        }
        itemView.findViewById<RelativeLayout>(R.id.messageView).background = itemView.findViewById<TextView>(R.id.messageText).context.getDrawable(R.drawable.round_corner_grey_bg_6)

        itemView.findViewById<RelativeLayout>(R.id.messageView).setOnClickListener { actionDelegate.onSettingsClick() }
      }
      // The expand icons are enabled only when the fragment has at least one suggested user.
      val suggestedUsers = (getFragment() as ProfileView).suggestedUsers
      if (suggestedUsers.isEmpty()) {
        setExpandIconsEnabled(false)
      } else {
        setExpandIconsEnabled(true)
      }

      itemView.findViewById<RelativeLayout>(R.id.expandIconView).isSelected = user.isFollowing || user.isFollowRequested
      itemView.findViewById<RelativeLayout>(R.id.expandIconSecondView).isSelected = user.isFollowing || user.isFollowRequested

      // The last write wins, so the icons' selected state ends up following suggestedUsersVisible.
      itemView.findViewById<RelativeLayout>(R.id.expandIconView).isSelected = (getFragment() as ProfileView).suggestedUsersVisible
      itemView.findViewById<RelativeLayout>(R.id.expandIconSecondView).isSelected = (getFragment() as ProfileView).suggestedUsersVisible
    }

    // All listeners are set again on every bind, replacing the previous ones, so they capture the
    // current actionDelegate and user.
    itemView.findViewById<RelativeLayout>(R.id.headshotLayout).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // isHeadshotUploading uses isShown, which is true only while the overlay and all of its
        // ancestors are visible.
        actionDelegate.onToggleChanged((getFragment() as ProfileView).hasContent(), isHeadshotUploading())
      }
    })


    itemView.findViewById<TextView>(R.id.ctsText).setOnClickListener { actionDelegate.onLoadMore() }

    itemView.findViewById<RelativeLayout>(R.id.expandIconView).setOnClickListener { actionDelegate.onPromptClick() }
    itemView.findViewById<RelativeLayout>(R.id.expandIconSecondView).setOnClickListener { actionDelegate.onPromptClick() }
    // The user captured here is the bind argument, so the handler choice follows that user's isMe
    // at bind time.
    itemView.findViewById<TextView>(R.id.followText).setOnClickListener { if (user.isMe) actionDelegate.onFollowClick() else actionDelegate.onFollowedByClick() }

    itemView.findViewById<LinearLayout>(R.id.locationsView).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // isBlocked is read when the click happens, so a later setBlocked affects this handler
        // without a rebind.
        if (!isBlocked)
          actionDelegate.onEditProfileClick()
      }
    })

    itemView.findViewById<LinearLayout>(R.id.videosView).setOnClickListener { actionDelegate.onSuggestionClick() }
    itemView.findViewById<LinearLayout>(R.id.followersView).setOnClickListener { actionDelegate.onAvatarClick() }
    itemView.findViewById<LinearLayout>(R.id.followingsView).setOnClickListener { actionDelegate.onMessageClick() }

  }

  /**
   * Must run before a holder shows a different headshot. It clears bound so the next bind reloads,
   * hides the upload overlay and camera hint, and releases the video view.
   */
  fun resetState() {
    bound = false
    uploadSuccess = false
    itemView.findViewById<ImageView>(R.id.imageCamera).visibility = View.GONE
    itemView.findViewById<View>(R.id.headshotUploadingView).visibility = View.GONE
    itemView.findViewById<ProgressWheel>(R.id.headshotProgressWheel).visibility = View.GONE

    blankUser.hType = "-1"

    getHeadshotVideoView().release()
  }

  /**
   * Disabled icons drop to half alpha, and enabled ones return to full.
   */
  fun setExpandIconsEnabled(isEnabled: Boolean) {
    itemView.findViewById<RelativeLayout>(R.id.expandIconView).isEnabled = isEnabled
    itemView.findViewById<RelativeLayout>(R.id.expandIconView).alpha = if (isEnabled) 1f else 0.5f
    itemView.findViewById<RelativeLayout>(R.id.expandIconSecondView).isEnabled = isEnabled
    itemView.findViewById<RelativeLayout>(R.id.expandIconSecondView).alpha = if (isEnabled) 1f else 0.5f
  }

  /** While the profile list is being edited, the expand icons are disabled. */
  fun setEditing(editing: Boolean) = setExpandIconsEnabled(!editing)

  /**
   * Overrides whatever the upload callback last recorded. resetState clears it again.
   */
  fun setUploadSuccess(uploadSuccess: Boolean) {

    this.uploadSuccess = uploadSuccess
  }

  /**
   * Shows the upload overlay and wheel and hides the camera hint. resetState hides them again. For
   * example, 50 percent sets the wheel to 180.
   */
  fun showUploadProgress(progress: Int) {
    itemView.findViewById<View>(R.id.headshotUploadingView).visibility = View.VISIBLE
    itemView.findViewById<ProgressWheel>(R.id.headshotProgressWheel).visibility = View.VISIBLE
    itemView.findViewById<ImageView>(R.id.imageCamera).visibility = View.GONE
    // progress is a percentage, the wheel takes degrees
    itemView.findViewById<ProgressWheel>(R.id.headshotProgressWheel).progress = (progress * 3.6f).toInt()
  }

  /**
   * Changes only the flag. The counts and buttons reflect it after the next onBindViewHolder.
   */
  fun setBlocked(isBlocked: Boolean) {
    this.isBlocked = isBlocked
  }

  /**
   * Toggles the edit-profile alert image between visible and gone.
   */
  fun setEditProfileAlertVisible(visible: Boolean) {
    itemView.findViewById<ImageView>(R.id.editProfileAlertImage).visibility = if (visible) View.VISIBLE else View.GONE
  }
}
