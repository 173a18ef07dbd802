package com.talrato.placey.ui.post

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Menu
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.talrato.app.util.AppLogger
import com.talrato.app.util.HandlerUtils
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.post.PostTrackers.TalratoPlayers
import com.talrato.placey.ui.post.utils.GestureHelper
import com.talrato.placey.ui.post.widget.MyFrameLayout
import com.talrato.placey.util.AdsActionLauncher
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AppSettings
import com.talrato.placey.util.DensityUtils
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.AppToast
import com.talrato.placey.widget.DotPrefixTextView
import com.talrato.placey.widget.RichTextView
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.gradient.GradientView
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2

open class PostPage<PageType : Any> internal constructor() : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {
    private var isVisibleToUser: Boolean = false
    private var hasHint: Boolean = false
    private var contextMenuUsed: Boolean = false
    private var hasFocus: Boolean = false
    private var baseTopMargin: Int = 0
    private var loadingDialog: ConfirmDialog? = null
    @JvmField
    val videoController: PostVideoController<PageType>

    private var positionListener: ((Int) -> Unit)? = null
    private var currentPost: Post? = null
    private var pagePosition: Int = 0

    private var feedKey = ""

    interface Callback {
        fun run()
    }

    interface PostsCallback<PageType> {
        fun onPostsLoaded(page: Pagination<PageType>?, newPosts: List<Post>)
    }

    interface PostsLoader<PageType> {
        fun loadPosts(page: Pagination<PageType>, callback: (List<Post>) -> Unit)
    }

    private val gestureHandler: GestureHelper.GestureListener
    private val broadcastReceiver: BroadcastReceiver

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        baseTopMargin = 0
        if (AppSettings.isTablet(context)) {
            // Without a window manager, the tablet layout is skipped entirely.
            val windowManager = activity?.application?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            if (windowManager != null) {
                val outSize = Point()
                windowManager.defaultDisplay.getSize(outSize)
                val widthPixels = outSize.x
                val heightPixels = outSize.y

                val originalVideoHeight = resources.getInteger(R.integer.video_height)
                val originalVideoWidth = resources.getInteger(R.integer.video_width)
                // Scales the video's nominal size to the screen width. For example, a 1080 px wide
                // screen and a 540x960 video give a ratio of 2.0 and a scaled height of 1920.
                val ratio = widthPixels.toFloat() / originalVideoWidth
                val scaledVideoHeight = (originalVideoHeight.toFloat() * ratio).toInt()

                val functionHeight = resources.getDimensionPixelOffset(R.dimen.post_page_functions_height)
                // The function bar height is included so the centring padding leaves room for the
                // bar below the video.
                val scaledVideoHeightWithBar = scaledVideoHeight + functionHeight    // video plus function menu

                AppLogger.d(TAG, "scaleTexture widthPixels:$widthPixels heightPixels:$heightPixels ratio:$ratio scaledVideoHeight:$scaledVideoHeight")
                // Padding, margins and bar colours change only when the screen is taller than the
                // scaled video. Otherwise baseTopMargin stays 0.
                if (heightPixels > scaledVideoHeight) {
                    val topPadding = (heightPixels - scaledVideoHeightWithBar) / 2
                    if (topPadding < DisplayUtils.statusBarHeight()) {
                        // When the centring padding is thinner than the status bar, the top is
                        // raised to the status bar height and the rest of the total slack (2 ×
                        // topPadding) goes to the bottom, floored at 0. For example, topPadding 30
                        // and a 60 px status bar give top 60 and bottom 0.
                        view.setPadding(view.paddingLeft, DisplayUtils.statusBarHeight(), view.paddingRight, maxOf(0, topPadding + topPadding - DisplayUtils.statusBarHeight()))
                    } else {
                        view.setPadding(view.paddingLeft, topPadding, view.paddingRight, topPadding)
                    }
                    baseTopMargin = DisplayUtils.statusBarHeight()

                    // layout: photoImageView, textureView, textAdsView and bottom gradient end above the function bar
                    (requireView().findViewById<ImageView>(R.id.photoImageView)?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = functionHeight
                    (requireView().findViewById<TextureView>(R.id.textureView)?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = functionHeight
                    (requireView().findViewById<FrameLayout>(R.id.textAdsView)?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = functionHeight
                    (requireView().findViewById<GradientView>(R.id.bottomGridientView)?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        bottomMargin = functionHeight
                        // Shrinks the gradient by the same amount its bottom margin grows, so its
                        // top edge stays where it was.
                        height = height - functionHeight
                    }

                    val color = resources.getColor(R.color.backgrounds_dark_b1)

                    // function bar
                    requireView().findViewById<FrameLayout>(R.id.functionsLayout)?.let {
                        // layout: function bar. make function bar with background
                        it.setBackgroundColor(color)
                        // Moves the bar down by half the bottom padding just applied. For example,
                        // a padding of 30 shifts it 15 px.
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
            this.getNotificationBoard()?.hide()
            // Returning false leaves the touch unconsumed, so hiding the notification board is
            // only a side effect.
            false
        }

        // This is 0 on phones or when no tablet padding was applied, and the status bar height
        // otherwise.
        applyTopMargin(baseTopMargin)

        hideLoadingView()
        requireView().findViewById<View>(R.id.headerView).visibility = View.INVISIBLE
        requireView().findViewById<ImageButton>(R.id.followButton).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            Analytics.logEvent("Post_Close")
            onBackPressed()
        }

        requireView().findViewById<ImageButton>(R.id.closeButton).visibility = View.GONE

        requireView().findViewById<View>(R.id.maskView).setOnClickListener { notifyNoMoreVideos() }
        requireView().findViewById<View>(R.id.maskClickView).setOnClickListener { notifyNoMoreVideos() }
        requireView().findViewById<AppTextView>(R.id.seeDescriptionTranslationTextView).setOnClickListener { applyDragAlpha() }
        requireView().findViewById<AppTextView>(R.id.viewsCountTextView).setOnClickListener { setPreloadEnabled() }
        requireView().findViewById<DotPrefixTextView>(R.id.likesCountTextView).setOnClickListener { setPreloadEnabled() }
        requireView().findViewById<DotPrefixTextView>(R.id.repostsCountTextView).setOnClickListener { loadUserPosts() }
        requireView().findViewById<RichTextView>(R.id.descriptionTextView).setOnTextClickListener { view, start, text ->
            handleRichContentClick(text, start)
        }
        requireView().findViewById<RichTextView>(R.id.descriptionTextView).setScrollEnable(false)
        // The post-container gesture helper is attached only when a callback fragment is set.
        if (callbackFragment != null) {
            val gestureHelper = GestureHelper(requireContext(), postContainer, false)
            gestureHelper.setListener(gestureHandler)
            postContainer.setOnTouchListener { _, event -> gestureHelper.onTouchEvent(event) }
        }

        val bottomGestureHandler = GestureHelper(requireContext(), requireView().findViewById(R.id.postBottomView), false)
        bottomGestureHandler.setListener(object: GestureHelper.GestureListener {
            override fun onLockVertical(locked: Boolean): Boolean {
                return false
            }

            override fun onLockHorizontal(locked: Boolean): Boolean {
                return false
            }

            override fun onDrag(deltaX: Int, deltaY: Int, duration: Int): Boolean {
                return false
            }

            override fun onScroll(forward: Boolean): Boolean {
                return false
            }

            override fun onSwipe(startY: Int, endY: Int, force: Int): Boolean {
                // With force 3, a downward swipe longer than 64 dp closes the page. A shorter one
                // snaps the page back over 300 ms.
                if (force == 3) {
                    // a long enough swipe closes the page
                    if (endY - startY > DensityUtils.dpToPx(64)) {
                        (parentFragment as? PostCubePresenter)?.setSwipeEnabled(false)
                        return onBackPressed()
                    }
                    // ensure position scrolled back
                    updatePagePosition(0, 300)
                } else if (force == 1) {
                    // The swipe-up action runs deferred, so resumeVideo below runs before it.
                    HandlerUtils.runDeferred(object : com.talrato.app.functions.Callback {
                        override fun call() {
                            // getPost() is forced non-null here. Campaign posts not owned by the
                            // current user launch the ad action, and other posts open comments
                            // unless they are suggested-user posts.
                            if (this@PostPage.getPost()!!.campaign.inCampaign() && getPost()!!.owner != UserConfig.getUser()) {
                                getPost()?.apply {
                                    val geo = this.geo
                                    // The cast throws if the business is not a User.
                                    val biz = geo.biz as User
                                    EventApi2.trackEvent(biz.id, "325", this.id, geo.place.id, this.getCmpId(), if (this.geo.biz.isFollowing) 1 else 0, this.getAdId(), this.placement)

                                    Analytics.logEvent("AdPost_CTASwipeUp")
                                    Analytics.logEvent("AdPost_CTA")

                                    AdsActionLauncher.launch(requireContext(), this@PostPage, this)
                                    // Only asset sources 3 and 4 get their own lead event. Every
                                    // other value counts as video.
                                    when (this.campaign.assetSource) {
                                        3 -> Analytics.logEvent("AdPost_PhotoSponsored_Lead")
                                        4 -> Analytics.logEvent("AdPost_TextSponsored_Lead")
                                        else -> Analytics.logEvent("AdPost_VideoSponsored_Lead")
                                    }

                                    if (this@PostPage is PostListPage) {
                                        val pageInfo = this@PostPage.getPageType()
                                        when (pageInfo) {
                                            "poi" -> {
                                                // A missing argument defaults to -1, so the CTA
                                                // event is logged whenever the current page differs
                                                // from the page the list opened on.
                                                val defaultPage = this@PostPage.arguments?.getInt("default_page", -1) ?: -1
                                                if (this@PostPage.getPageIndex() != defaultPage) {
                                                    Analytics.logEvent("HomeMap_AdISTR_CTA")
                                                }
                                            }
                                            "profile_all_videos" -> {
                                                val position = this@PostPage.arguments?.getInt("position", -1) ?: -1
                                                if (this@PostPage.getItemPosition() != position) {
                                                    Analytics.logEvent("OthersProfile_AdISTR_CTA")
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (!this@PostPage.getPost()!!.isSuggestUserPost) {
                                Analytics.logEvent("Post_CommentSwipeUp")
                                openCommentsPageSimple(getPost()!!, false)
                            }
                        }
                    })
                }

                videoController.resumeVideo()
                // Every path except the long close swipe returns false.
                return false
            }

        })
        requireView().findViewById<ConstraintLayout>(R.id.postBottomView).setOnTouchListener { _, event -> bottomGestureHandler.onTouchEvent(event) }

        val textureView = requireView().findViewById<TextureView>(R.id.textureView)
        textureView.surfaceTextureListener = videoController

        getShowroomSource()

        ChitChatLayoutManager.addCallback(this)

        // All of these actions are handled by the same receiver.
        registerAlwaysReceiver(broadcastReceiver, "ev.FeedUpdated", "ev.FeedUploading", "ev.FollowStatusChanged", "ev.PostNotFound", "ev.GeoinfoClaimed",
                "ev.GeoinfoUnclaimed", "ev.GeoinfoUnclaimedAll", "ev.ViewHierarchyChanged", "ev.ShowroomChanged",
                "ev.ShowroomPostChanged", "video_progress_completed", "ev_SetPostLooping", "ev.PostCommented",
                "ev.PostCommentFail", "chatroom_dismiss", "chatroom_show")
    }

    override fun onFragmentInvisible() {
        super.onFragmentInvisible()

        AppLogger.i(TAG, "onFragmentInvisible { page: $pagePosition }")

        // Becoming invisible pauses the page before the status bar is hidden.
        onPause()

        // hide the status bar
        activity?.let { DisplayUtils.setStatusBarVisible(it, false) }

        // remember the current screen as the feed key
        Analytics.tracker.currentScreen?.let {
            // The feed key is overwritten only when the tracker has a current screen, and
            // otherwise keeps its last value.
            this.feedKey = it
        }

        hasHint = true
    }

    override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.deliverResult(requestCode, resultCode, data)

        when (requestCode) {
            // Both collect results stop looping before checking the result code.
            4098 -> {
                videoController.isLooping = false
                if (Activity.RESULT_OK == resultCode) {
                    currentPost?.let { post ->
                        if (!post.isCollect) {
                            post.isCollect = true
                        }

                        // The tracking event fires only for campaign status 2.
                        if (post.getCmpStatus() == 2) {
                            post.geo.let { geo ->
                                EventApi2.trackEvent((geo.biz as User).id, "244", post.id, geo.place.id, post.getCmpId(), 0, post.getAdId(), post.placement)
                            }
                        }
                    }

                    val showroomName = data?.getString("srmN", "")
                    // The toast and the ShowroomChanged broadcast are skipped when no context is
                    // attached, but the feed still reloads.
                    context?.let {
                        // The showroom name is HTML-escaped before being wrapped in bold tags, so
                        // it cannot add markup to the toast.
                        val toast = AppToast.makeRich(activity, Html.fromHtml(getString(R.string.post_collected_to_toast, "<b>" + showroomName?.let { name -> TextUtils.htmlEncode(name) } + "</b>")))
                        toast.setIcon(R.drawable.add_talrato_to_album_dia_icon)
                        toast.show()
                        LocalBroadcast.send(it, Intent("ev.ShowroomChanged"))
                    }

                    reloadFeed()
                }
            }
            4099 -> {
                videoController.isLooping = false
                if (Activity.RESULT_OK == resultCode) {
                    hasFocus = true
                    val toast = AppToast.makeCustom(activity, R.string.post_uncollected_toast)
                    toast.setIcon(R.drawable.add_talrato_to_album_dia_icon)
                    toast.show()

                    // A null bundle or an absent extra counts as false, so the feed is left as it
                    // is.
                    if (data?.getBoolean("RESULT_CLEAR_ALL") == true) {
                        reloadFeed()
                    }
                }
            }
        }
    }

    override fun prepareMenu(menu: Menu) {
        super.prepareMenu(menu)

        attachToActivity()

        // Looping is on while geoinfo is expanded or a loading dialog exists.
        videoController.isLooping = GeoinfoView.isExpanded(this) || loadingDialog != null
        // contextMenuUsed is cleared here, so it suppresses rebinding only once. While looping,
        // the player pool is never rebound to this container.
        if (contextMenuUsed || videoController.isLooping) {
            contextMenuUsed = false
        } else {
            TalratoPlayers.getInstance().getPlayerPool().bindContainer(postContainer)
        }
        startActivitySafely(Intent("context_menu_closed"))
    }

    companion object Tags{
        /**
         * isEnabled and setEnabled read and write the same flag.
         */
        val isEnabled:Boolean get() = isReady

        val tag:String get() = TAG

        fun setEnabled(enable: Boolean) {
            isReady = enable
        }

        private val TAG = PostPage::class.java.simpleName

    }
}
