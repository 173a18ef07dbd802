package com.talrato.placey.ui.profile

import android.graphics.Rect
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talrato.placey.MainActivity
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.Event
import com.talrato.placey.model.FollowRequestStatus
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.service.core.AccountManager
import com.talrato.placey.service.core.EventManager
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.notification.NotificationPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.profile.vh.sub.BaseItemView
import com.talrato.placey.ui.profile.vh.sub.VideosItemView
import com.talrato.placey.ui.profile.view.StickyNestedLayout
import com.talrato.placey.ui.profile.view.ViewPagerTableLayout
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DensityUtils
import com.talrato.placey.widget.ProgressWheel
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.placey.widget.shadow.AppShadowLayout
import com.talrato.placey.widget.styled.NotificationBoard
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.R
import com.talrato.app.AppLogger
import com.talrato.placey.service.core.ServiceRegistry
import java.util.Objects

class ProfilePageNew : LayerFragment(), PostCubePresenter.OnPostActionListener {

    interface PostsCallback {
        fun onPostsLoaded(posts: List<Post>)
    }

    private lateinit var prefs: UserPrefs
    private var isBusy = false
    private var isPreviewShown = false
    private var bigUpgradeShown = false
    private var isAtBottom = false
    private var isReady = false
    private var lastUpdateTime = 0L
    private var isHeadshotUpdating = false
    private var canOpenOtherProfile = false
    private var stickyLayout: StickyNestedLayout? = null
    private var canFollow = false
    private var user: User = userProfile.user
    private var profile: Profile = userProfile.profile
    private var isEditing = false
    private val currentUser: User
    private var stories: List<UserStory>? = null
    private var itemViews: List<BaseItemView<Post>> = ArrayList()
    private var videosCursor: String? = null
    private var hasMoreVideos = false
    private var sortOrder: String? = null

    @JvmField
    val allVideos: MutableList<Post> = ArrayList()

    @JvmField
    var geoInfos: List<GeoInfo>? = null

    private fun updateUpgradeCardLayout() {
        stickyLayout = findViewById(R.id.stickyLayout) as StickyNestedLayout?

        (findViewCached(R.id.nestedLayout) as StickyNestedLayout).visibility = View.VISIBLE


        updateUpgradeHeader()
        setupHeadshotVideo()
        bindAboutMe()

        val tableLayout = findViewCached(R.id.tableLayout) as ViewPagerTableLayout
        tableLayout.setParentView(findViewCached(R.id.nestedLayout) as StickyNestedLayout)

        // The upload tip is still initialized below even when it is hidden here.
        if (MainActivity.uploadTipDisabled) {
            (findViewCached(R.id.uploadTipLayout) as AppShadowLayout).visibility = View.GONE
        }
        val uploadTip = findViewCached(R.id.uploadTip) as NotificationBoard
        // The shadow layout is attached only when it exists in this layout.
        if (findViewCached(R.id.uploadTipLayout) != null) {
            uploadTip.setShadowLayout(findViewCached(R.id.uploadTipLayout) as AppShadowLayout)
        }
        uploadTip.initialize(false)
        val bizDetailTipText = uploadTip.findChildView(R.id.goTipText) as TextView
        // The posted block runs after the text change is laid out. It refreshes the shadow for the
        // new size and then leaves the tip hidden until it is opened.
        bizDetailTipText.text = getString(R.string.hint_post_your_first_video)
        (uploadTip.findChildView(R.id.goTipText) as TextView).post {
            (findViewCached(R.id.uploadTipLayout) as AppShadowLayout?)?.refreshShadow()
            (findViewCached(R.id.uploadTipLayout) as AppShadowLayout?)?.alpha = 0f
            (findViewCached(R.id.uploadTipLayout) as AppShadowLayout?)?.visibility = View.GONE
        }

        // canFollow is true only for another user who is not blocked and who has neither a pending
        // follow request nor an existing follow.
        canFollow = !user.isMe() && !user.isBlock && !user.isFollowRequested() && !user.isFollowing()

        // scroll changed handling
        stickyLayout?.viewTreeObserver?.addOnScrollChangedListener {
            // Any exception while handling a scroll change is printed here and not rethrown.
            try {
                // Only a real drag or a running scroll of the sticky layout refreshes the visible
                // panel and dismisses the open upload tip. Other scroll changes in the view tree
                // skip this.
                if (stickyLayout != null && (stickyLayout!!.mDragging || stickyLayout!!.mScrolling)) {
                    val comment = getPanelView()
                    if (comment?.isShown == true) {
                        updateViews(isClear = false)
                    }
                    if ((findViewCached(R.id.uploadTip) as NotificationBoard?)?.isOpen() == true) {
                        (findViewCached(R.id.uploadTip) as NotificationBoard?)?.dismiss()
                    }
                }

                // handle actionBar title
                val rect = Rect()
                // The uid becomes the title once the header's on-screen bottom is at or above
                // 240dp, for example 720px at density 3. If the header is not found, the rect
                // stays at 0, so the title is shown.
                findViewCached(R.id.headerLayout)?.getGlobalVisibleRect(rect)
                (findViewCached(R.id.actionBar) as HapticActionBar?)?.setTitle(if (rect.bottom <= DensityUtils.dpToPx(240)) getProfileUser().uid else "")

                if (isShowing) {
                    // show actionBar button
                    val actionViewRect = Rect()
                    (findViewCached(R.id.actionView) as LinearLayout?)?.getGlobalVisibleRect(actionViewRect)
                    val actionBar = findViewCached(R.id.actionBar) as HapticActionBar?
                    actionBar?.let { bar ->
                        if (actionViewRect.bottom <= DensityUtils.dpToPx(72)) {
                            // show the follow text button
                            bar.setButtonVisible(4, false)
                            // The fade-in starts only when the button is not already visible, so
                            // repeated scroll events do not restart it. Visibility is set after
                            // the 200ms animation.
                            if (bar.getButton(5)!!.visibility != View.VISIBLE) {
                                bar.getButton(5)?.startAnimation(AnimationUtils.loadAnimation(bar.context, R.anim.fade_in))
                                bar.postDelayed({ bar.setButtonVisible(5, true) }, (200).toLong())
                            } else {
                                bar.setButtonVisible(5, true)
                            }
                        } else {
                            // show the more button
                            bar.setButtonVisible(5, false)
                            if (bar.getButton(4)!!.visibility != View.VISIBLE) {
                                bar.getButton(4)?.startAnimation(AnimationUtils.loadAnimation(bar.context, R.anim.fade_in))
                                bar.postDelayed({ bar.setButtonVisible(4, true) }, (200).toLong())
                            } else {
                                bar.setButtonVisible(4, true)
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // On scroll listener
        (findViewCached(R.id.nestedLayout) as StickyNestedLayout?)?.setOnScrollListener(object : StickyNestedLayout.OnScrollListener {
            override fun onScroll(isBottom: Boolean) {
                // This only applies when the host is MainActivity. At the bottom the navigation
                // background animation is turned off, and the open upload tip is dismissed on any
                // scroll.
                if (activity is MainActivity) {
                    (activity as MainActivity).bottomNavigationView?.animateBackground(!isBottom)
                    if ((findViewCached(R.id.uploadTip) as NotificationBoard?)?.isOpen() == true) {
                        (findViewCached(R.id.uploadTip) as NotificationBoard?)?.dismiss()
                    }

                    if ((findViewCached(R.id.viewCompleteAccountDetail) as FrameLayout?)?.visibility == View.VISIBLE) {
                        setLoadingFlag(false)
                    }
                }
            }
        })

        (findViewCached(R.id.actionBar) as HapticActionBar?)?.let { actionBar ->
            // back
            actionBar.setButtonClickListener(0, object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }
            })
            // notification
            actionBar.setButtonClickListener(3, object : View.OnClickListener {
                override fun onClick(v: View) {
                    Analytics.logEvent(if (getProfileUser().isBiz()) "BP_NotificationsClick" else "Profile_NotificationsClick")
                    NotificationPage.open(this@ProfilePageNew)
                }
            })
            // Your own profile gets the menu (2) and notification (3) buttons. Other profiles get
            // more (4) and the follow text button (5).
            if (user.isMe()) {
                actionBar.setImageButton(2, true, R.drawable.icon_profile_menu, ContextCompat.getColor(actionBar.context, R.color.label_l1))
                actionBar.setImageButton(3, true, R.drawable.icon_tab_notification_s, ContextCompat.getColor(actionBar.context, R.color.label_l1))

                // hamburger
                actionBar.setButtonClickListener(2, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Analytics.logEvent(if (getProfileUser().isBiz()) "BP_HamburgerClick" else "Profile_HamburgerClick")
                        ProfileMoreFunctionsPage.open(this@ProfilePageNew, geoInfos, getProfileUser())
                    }
                })
            } else {
                actionBar.setImageButton(4, true, R.drawable.icon_general_more_vertical, ContextCompat.getColor(actionBar.context, R.color.label_l1))
                // more
                actionBar.setButtonClickListener(4, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Analytics.logEvent(if (getProfileUser().isBiz()) "OBP_MoreClick" else "OthersProfile_More")
                        openMoreMenu(v)
                    }
                })

                // follow
                actionBar.setTextButton(false, (findViewCached(R.id.followText) as TextView).text.toString(), getFollowButtonColor())
                actionBar.setButtonClickListener(5, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Taps do nothing once the user is followed or a request is pending. Only
                        // other users' taps are logged.
                        if (!getProfileUser().isFollowing() && !getProfileUser().isFollowRequested()) {
                            if (!getProfileUser().isMe()) {
                                Analytics.logEvent(if (getProfileUser().isBiz()) "OBP_FollowTextClick" else "OthersProfile_FollowTextClick")
                            }
                            callOpenRedirectPage()
                        }
                    }
                })
            }
        }
        // Loading is marked complete before user data is queried. The isMe flag is passed to that
        // query.
        setLoadCompleted(true)
        queryUserData(user.isMe())
    }

    private fun refreshUidModified() {
        // The edit alert stays visible until the uid has been modified.
        setEditAlertVisible(!profile.privateInfo.uidModified)
    }

    private fun resetHeadshotUpload() {
        canOpenOtherProfile = false
        isHeadshotUpdating = false
        (findViewCached(R.id.imageCamera) as ImageView).visibility = View.GONE
        findViewCached(R.id.headshotUploadingView)!!.visibility = View.GONE
        (findViewCached(R.id.headshotProgressWheel) as ProgressWheel).visibility = View.GONE
        currentUser.hType = "-1"
        (findViewCached(R.id.headshotVideoView) as ScaleTypeVideoView).release()
        setHeadShot()
    }

    private fun checkNotificationStatus() {
        // the first event newer than the last one seen turns on the red point
        val requested = kotlin.collections.k.S(
                ServiceRegistry.getInstance(context).eventStore.getEvents(),
                EventManager.getLocalEvents())
        // Only the first event newer than lastUpdateTime is taken, and the loop stops there. For
        // example, with lastUpdateTime 100 and events 150 then 200, it becomes 150, and the next
        // call lights the red point again for 200.
        for (item in requested) {
            val event = item as Event
            if (event.createdAt > lastUpdateTime) {
                lastUpdateTime = event.createdAt
                (findViewCached(R.id.actionBar) as HapticActionBar).setRedPointVisible(3, true)
                break
            }
        }
        // Private accounts also light the red point when the follow-request status is newer than
        // the stored last-view time. With no stored time it defaults to 0, so any positive
        // timestamp counts. This method only turns the point on.
        if (user.isPrivate) {
            ServiceRegistry.getInstance(context).followRequestStore.queryStatus { status: FollowRequestStatus ->
                val tsLastView = prefs.getLong("notification_follow_request_view:timestamp", 0L)
                if (status.timestamp > tsLastView) {
                    (findViewCached(R.id.actionBar) as HapticActionBar).setRedPointVisible(3, true)
                }
            }
        }
    }

    private fun hideUpgradeCard(autoHide: Boolean) {
        // The counters change only while the card is visible. For example, dismiss count 2 becomes
        // 3 and the show count goes back to 0.
        if (findViewCached(R.id.upgradeAccountLayout)!!.visibility == View.VISIBLE) {
            prefs.setUpgradeCardDismissCount(prefs.getUpgradeCardDismissCount() + 1)
            prefs.setUpgradeCardShowCount(0)
            if (bigUpgradeShown) {
                bigUpgradeShown = false
            }
            MainActivity.upgradeCardPending = false

            // autoHide hides the card and its divider after 500ms. Otherwise invalidateUpgradeCard
            // redraws it with autoHide false.
            if (autoHide) {
                postDelayedAction({
                    findViewCached(R.id.upgradeAccountLayout)!!.visibility = View.GONE
                    findViewCached(R.id.upgradeAccountBottomDivider)!!.visibility =  View.GONE
                }, 500)
            } else {
                invalidateUpgradeCard(autoHide)
            }
        }
    }

    private fun queryVideos(isReload: Boolean) {
        // The counts are logged before a reload changes the lists.
        AppLogger.debug(TAG, "queryVideos: isReload=$isReload, allVideos=${allVideos.size}, profileVideos=${AccountManager.getProfileVideos().size}")
        if (isReload) {
            // A reload restarts paging from an empty cursor and assumes more videos until a
            // response says otherwise.
            videosCursor = ""
            hasMoreVideos = true
            if (user.isMe()) {
                runWhenAdded { onReloadOwnVideos() }
                // Cached profile videos are shown at once only when the list is empty and no
                // publish task is queued.
                if (allVideos.size == 0 && !AccountManager.getProfileVideos().isEmpty()) {
                    if (Publisher.getInstance(requireContext()).listTasks().isEmpty()) {
                        allVideos.addAll(AccountManager.getProfileVideos())
                        loadPendingPosts()
                        invalidateAllVideos()
                    }
                }
            } else if (!user.isMe() && user.isPrivate && !user.isFollowing()) {
                runWhenAdded(reloadVideosCallback(this))
                return
            }
        }

        showVideosItem()

        loadPosts(true, sortOrder)

        if (!user.isMe()) {
            // The opposite sort is also queried for other users: "time" maps to "interests", and
            // anything else, including null, maps to "time".
            queryOtherSortVideos(true, if (Objects.equals(sortOrder, "time")) "interests" else "time")
        }
    }

    private fun invalidateAllVideos() {
        AppLogger.debug(TAG, "invalidateAllVideos")
        if (!itemViews.isEmpty() && itemViews.size > 0) {
            // The first item view is expected to be the VideosItemView, and it takes the current
            // hasMoreVideos flag.
            val video = itemViews[0] as VideosItemView
            video.setHasMore(hasMoreVideos)
            runWhenAdded(invalidateAllVideosAction(video))
        }
    }

    companion object {
        private val TAG = ProfilePageNew::class.java.simpleName
    }
}
