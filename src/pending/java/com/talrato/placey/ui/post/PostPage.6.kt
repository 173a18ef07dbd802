package com.talrato.placey.ui.post

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.talrato.app.util.DataCache
import com.talrato.app.util.Logger
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.AppPrefs
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.post.Post
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.AppTextView
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.PostApi

open class PostPage<PageType> : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {
    private var positionListener: ((Int) -> Unit)? = null
    private var position = 0
    private var pageIndex = 0
    var currentPost: Post? = null
    private var isVisibleToUser = false
    private var hasFocus = false
    lateinit var mProgressObserver: VideoProgressObserver
    private var fromJourney = false
    @JvmField var items = ArrayList<Post>()
    @JvmField val videoController: PostVideoController<PageType>
    private var currentPage = 0
    private var currentPosition = 0

    interface OnActionListener {
        fun onAction()
    }

    interface PostLoader<PageType> {
        fun load(pagination: Pagination<PageType>, callback: (List<Post>) -> Unit)
    }

    interface OnPostsLoadedListener<PageType> {
        fun onPostsLoaded(pagination: Pagination<PageType>, posts: List<Post>)
    }

    companion object {
        val TAG: String = PostPage::class.java.simpleName
        /**
         * This is a static flag shared by all PostPage instances for the life of the process.
         */
        var isEnabled = false
    }

    @JvmOverloads private fun loadFeed(post: Post?, forceLoad: Boolean = false) {
        Logger.verbose(TAG, "loadFeed (0x%s) page: %s, position: %s, feed: %s, added: %s, cmpStatus: %s, cmpId: %s, user_visible: %s, resumed: %s, fragment_resumed: %s".format(
                Integer.toHexString(hashCode()), pageIndex, position, post?.id ?: "<null>", isAdded, post?.cmpStatus, post?.cmpId, userVisibleHint, isResumed, isActivelyResumed))
        val defaultPageIndex: Int? = arguments?.getInt("default_page")
        if (post == null || !isAdded) {
            return
        }
        // Neighbours of the default page (one page away) that are not visible wait 20 ms and retry
        // with forceLoad set, so the retry never defers again. Pages two or more away load at
        // once.
        if (!forceLoad && !userVisibleHint && pageIndex != defaultPageIndex && Math.abs(pageIndex - (defaultPageIndex ?: 0)) < 2) {
            postDelayedAction({ post.let { loadFeed(it, true) } }, 20)
            return
        }

        if (parentFragment !is PostCubePresenter && defaultPageIndex != null && pageIndex == defaultPageIndex && position == (arguments?.getInt("position", 0) ?: 0) && post.campaign.inCampaign() && post.owner != UserConfig.user) {
            val args = arguments
            // The "329" flag is written back into the arguments, so later loadFeed calls on this
            // same page never log the event twice.
            if (args != null && !args.getBoolean("329", false)) {
                EventApi2.logEvent(((post.geo).biz).id, "329", post.id, post.geo.place.id,
                        post.cmpId, if (post.geo.biz.isFollowing) 1 else 0, post.adId,
                        post.placement, null, 0.0f, (post.duration / 1000).toFloat(),
                        post.campaign.assetSource.toString())
                args.putBoolean("329", true)
            }
        }

        // These flags are fresh for each loadFeed call. The progress listener keeps firing past 2
        // s, and the flags stop the tasks from repeating on every tick.
        var twoSecondTaskCompleted = false
        var tenSecondTaskCompleted = false
        val twoSecondTask: () -> Unit = {
            if (!twoSecondTaskCompleted) {
                populateNotificationBoard(true)
                showUserInfo(true)
                if (post.isSuggestUserPost) {
                    EventApi2.logEvent(post.geo.biz.id, "602", post.id, post.geo.place.id, post.cmpId, if (post.geo.biz.isFollowing) 1 else 0, post.adId, post.placement)
                    Analytics.trackEvent("Post_UserSuggestion_Show2S")
                }
                if (post.campaign.inCampaign() && post.owner != UserConfig.user) {
                    // Fades the CTA background from 0 (fully transparent) to dark gray over 500
                    // ms. The text and icon tint fade alongside it.
                    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), 0,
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

                val prefs = AppPrefs.getInstance(requireContext())
                Logger.debug(TAG, "viewVideoOver2SecCount " + prefs.viewVideoOver2SecCount)
                prefs.viewVideoOver2SecCount += 1
                // Short-circuit order means checkLoginTerms runs only after three long views and
                // at least two login-terms counts.
                if (prefs.viewVideoOver2SecCount >= 3 &&
                        prefs.loginTermsCount >= 2 &&
                        !checkLoginTerms()) {
                    Logger.debug(TAG, "checkLoginTerms false")
                }
                val view = view?.findViewById<FrameLayout?>(R.id.functionsLayout)

                // isEnabled is shared by every page and set even when the shown count is already
                // 3. After the first eligible page, the tip is never tried again in this process.
                if (view != null && view.visibility == View.VISIBLE &&
                        !isEnabled && (!post.campaign.inCampaign() || post.owner == UserConfig.user) && !isPostEligible(post)) {
                    getNotificationBoard()?.apply {
                        val sp = UserPrefs.getInstance(context)
                        // The persisted count caps the tip at three showings across sessions.
                        if (sp.tipShownCount < 3) {
                            show()
                            sp.tipShownCount += 1
                        }
                        PostPage.isEnabled = true
                    }

                }

                // At most five view reports are sent per `id` key in DataCache. The analytics View
                // event fires only on the first one.
                val count = (DataCache.getInstance().get("view_count:" + id, 0) as Number).toInt()
                if (count < 5) {
                    DataCache.getInstance().put("view_count:" + id, count + 1)
                    PostApi.reportView(post)
                    if (count == 0) {
                        Analytics.trackPostEvent("Post", "View", post.id)
                    }
                }
            }
            twoSecondTaskCompleted = true
        }

        val tenSecondTask: () -> Unit = {
            if (!tenSecondTaskCompleted) {
                context?.let { AppRater.createRater(it).increaseActionCount("VIEW_OR_LIKE_VIDEO", post.id) }
            }
            tenSecondTaskCompleted = true
        }

        mProgressObserver.let {
            // The first visible tick does the one-time setup below. The flag is per call, so a new
            // loadFeed repeats it for the new post.
            var populated = false
            it.setListener({ progress ->
                if (userVisibleHint) {
                    currentPost?.let {
                        if (!populated) {
                            populated = true

                            populateNotificationBoard(false)
                            logViewVideo(getPost())

                            startActivitySafely(Intent("deactivate_go_global").putExtra("postId", post.id))

                            if (post.cmpStatus == 2 && !post.cmpId.isNullOrEmpty()) {
                                EventApi2.logEvent(((post.geo).biz).id, "320", post.id, post.geo.place.id,
                                        post.cmpId, if (post.geo.biz.isFollowing) 1 else 0, post.adId,
                                        post.placement)
                            }

                            if (post.isSuggestUserPost) {
                                EventApi2.logEvent(post.geo.biz.id, "601", post.id, post.geo.place.id, post.cmpId, if (post.geo.biz.isFollowing) 1 else 0, post.adId, post.placement)
                                Analytics.trackEvent("Post_UserSuggestion_Show")
                            }
                            showUserInfo(false)

                            if (UserPrefs.getInstance(requireContext()).isDebugMode) {
                                MainActivity.debugOverlay()?.visibility = View.VISIBLE
                                MainActivity.debugInfoView()?.visibility = View.VISIBLE
                                MainActivity.debugInfoView()?.text = "post id:" + post.id + "\npool:" + post.pool + "\ninterest_scores:" + post.interest_scores
                                MainActivity.debugButton()?.visibility = View.VISIBLE
                                MainActivity.debugImage1()?.visibility = View.VISIBLE
                                MainActivity.debugImage2()?.visibility = View.VISIBLE
                            }
                        }

                        // Rounds up, so ticks arrive as whole seconds early. For example, 1500 ms
                        // becomes 2, so the two-second task fires at 1.5 s, and 9001 ms becomes
                        // 10. If the first visible tick is already at 10 or more, only the
                        // ten-second task runs.
                        val sec = Math.ceil(progress / 1000.0).toInt()
                        if (sec >= 10) {
                            tenSecondTask()
                            // Detaching stops further ticks. This is the only place the listener
                            // is cleared, and the completed flags keep both tasks to one run per
                            // loadFeed call until then.
                            mProgressObserver.setListener(null)
                        } else if (sec >= 2) {
                            twoSecondTask()
                        }
                    }
                }
            })
        }

        // The previous position is read before it is overwritten, because the scroll direction
        // below depends on it.
        var prevPosition = currentPosition
        currentPage = pageIndex
        currentPosition = position

        if (userVisibleHint) {

        }

        videoController.setLooping(false)
        videoController.playVideo(post)

        loadPhoto(post)

        // Reloading the same post skips the content refresh and the cache window, and only counts
        // a campaign view.
        if (post != currentPost) {
            currentPost = post
            invalidateFeedContent(post)

            // Caches the next five posts, from position+1 up to but not including min(position+6,
            // size). For example, with position 10 and size 13 it caches posts 11 and 12.
            if (position + 1 < items.size) {
                // also preload next video in stack
                val key = TAG + "stack"
                context?.let { VideoCacheUtils.cachePostsInRange(it, items, key, position + 1, (position + 6).coerceAtMost(items.size)); }
            }

            // Moving forward drops the post five behind. Moving back (or staying put) drops
            // position+6, the first post past the preload range.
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
            if (post.campaign.inCampaign() && post.owner != UserConfig.user) {
                trackCampaignView(post)
            }
        }
        Logger.info(TAG, "loadFeed: pagePosition " + pageIndex + " position " + position + " post " + post)

        // A page that is not actively resumed must not keep playing. A shown GeoinfoView takes
        // precedence over the players.
        if (!isActivelyResumed) {
            resetPlayback()
        } else if (GeoinfoView.isShown(this)) {
            TalratoPlayers.getInstance().player.releaseAll()
        }

        updateLocation(post)
        broadcastPostVideoPlayed(post)

        var comment = arguments?.getString("comment")
        val commentCAt = arguments?.getLong("comment_cAt", 0L) ?: 0L
        val replyCAt = arguments?.getLong("reply_cAt", 0L) ?: 0L
        // The deep-link arguments are removed before the delayed open, so the comments page opens
        // only once per argument set.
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

}
