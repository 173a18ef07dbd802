package com.talrato.placey.ui.post

import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import com.talrato.app.log.AppLogger
import com.talrato.app.view.ViewResizer
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.home.explore.ExploreBaseView
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.widget.VideoProgressIndicator
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import org.parceler.Parcels

/**
 * Feed page that plays one post at a time out of `posts`, moving by position and asking for more
 * items as the end nears.
 */
open class PostPage<PageType> : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {
    companion object {
        private val TAG = "PostPage"
        private val DEFAULT_LIMIT = 20
        var isEnabled: Boolean = false

        val tag: String
            get() {
                return TAG
            }
    }


    interface Callback {
        fun run()
    }

    interface PostsLoader<PageType> {
        fun load(pagination: Pagination<PageType>, callback: (List<Post>) -> Unit)
    }

    interface PostsCallback<PageType> {
        fun onPostsLoaded(pagination: Pagination<PageType>, posts: List<Post>)
    }

    lateinit var videoController : PostVideoController<PageType>
    @Volatile private var lastAdPositionForProfile : Int? = null

    private var position = 0
    private var pageIndex = 0
    private var feedCount = 0
    private var hasStarted = false
    @JvmField
    var posts = ArrayList<Post>()

    private var currentPost: Post? = null
    private var contentView: View? = null

    private var isVisibleToUser = false
    private var pageLimit = DEFAULT_LIMIT
    lateinit var mProgressObserver: VideoProgressObserver

    private lateinit var parentLayer : LayerFragment
    private var feedKey: String = ""


    private var currentPageIndex: Int = 0
    private var initialPage : Int = 0
    private var popinHint: String? = null
    private var hasHint = false

    private lateinit var broadcastReceiver: BroadcastReceiver


    private var feedRemovedListener : Callback? = null
    private var onNextPosition : ((position: Int) -> Unit)? = null
    private var onPageScrollListener : ((position: Int) -> Unit)? = null
    private var pageChangeListener : ((position: Int) -> Unit)? = null
    private var onPageChangedCallback : ((position: Int) -> Unit)? = null


    protected fun addViewPostInsight(post: Post?) {
        val progress = mProgressObserver.progress
        AppLogger.verbose(TAG, "addViewPostInsight: $progress, cmpStatus ${post?.cmpStatus}")
        // Posts that never made playback progress log no insight.
        if (progress > 0 && post != null) {
            EventApi2.logInsight((post.owner as User).id, "403",
                    post.id, post.geo.place.id,
                    post.cmpId, if (post.owner.isFollowing) 1 else 0,
                    post.adId, post.placement,
                    null,
                    (progress / 1000.0).toFloat(),
                    (mProgressObserver.duration / 1000.0).toFloat(),
                    if (post.campaign.inCampaign() && post.owner != UserConfig.user) "${post.campaign.assetSource}" else null,
                    post.pool
            )
        }

    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()

        // The shared player is told which page is showing before playback resumes here.
        TalratoPlayers.getInstance().pageIndex = pageIndex
        AppLogger.info(TAG, "onFragmentVisible { page: $pageIndex, items: ${posts.size}, player_position: ${TalratoPlayers.getInstance().playerPosition} }")
        onResume()

        DisplayUtils.setKeepScreenOn(requireActivity(), true)
        if (hasHint) {
            Analytics.setCurrentScreen(activity, feedKey)
        }
    }

    fun showTextureView2() {
        AppLogger.warn(TAG, "***** showTextureView($pageIndex) *****")

        requireView().findViewById<TextureView>(R.id.textureView).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.photoImageView).visibility = View.INVISIBLE
        // Showing the video surface also resets `currentPageIndex` back to `initialPage`.
        currentPageIndex = initialPage
    }

    fun loadNextFeed2() : Boolean {
        // Only the first `pageLimit` items can be reached: 25 posts with a limit of 20 give an end
        // position of 19.
        val endPos = Math.min(posts.size, pageLimit) - 1
        val newPos = position + 1
        // More items are requested once the next position is within three of the list end. With 10
        // posts this happens from next position 7.
        val preload_limit = posts.size - 3
        hasStarted = true

        AppLogger.debug(TAG, "loadNextFeed { page: $pageIndex, " +
                "pos: $position, new_pos: $newPos, end_pos: $endPos, size: ${posts.size}, preload_limit: $preload_limit, no_more_items: $isVisibleToUser " +
                "parentFragment:$parentFragment getTopFragment:$topFragment rootFragment:$rootFragment " +
                "lastAdPositionForProfile:${lastAdPositionForProfile} }")


        if (getCurrentPost() != null) {
            if (getCurrentPost()!!.isSuggestUserPost) {
                (parentFragment as? LayerFragment)?.addRequestCode(true, position)
             }
        }

        // This is a one-shot trigger. It is cleared after use, so ads are fetched once per marker.
        // The count is capped at 6: size 10 at position 3 asks for 5.
        if (getCurrentPost() != null && position + 1 == lastAdPositionForProfile) {
            (callbackFragment as? ProfilePageNew)?.fetchInstreams(position + 1, (posts.size - position - 2).coerceAtMost(6))
            lastAdPositionForProfile = null
        }

        // With an empty list, position stays put. The loading view shows while the query runs.
        if (posts.isEmpty()) {
            AppLogger.info(TAG, "loadNextFeed: no items. waiting for querying...")
            postToHandler(Runnable { showLoadingView2() })
            loadNextFeed()

        } else if (newPos <= endPos) {
            position = newPos
            hasStarted = false

            // Playback is reset and the surface detached before the position change shows the new
            // post.
            resetPlayback()

            TalratoPlayers.getInstance().getCurrentPlayer().detachSurface(null)

            hideTextureView2()
            TalratoPlayers.getInstance().release()

            AppLogger.info(TAG, "loadNextFeed: load feed at $position")

            refreshCurrentPost()

            onNextPosition?.invoke(position)

            if (position + 1 <= endPos) {
                onPageChangedCallback?.invoke(position + 1)
            }

            if (position + 1 >= preload_limit) {
                AppLogger.info(TAG, "loadNextFeed: no enough items. waiting for querying...")
                loadNextFeed()
            }

        // reach max item
        } else {
            // Returns false only here: the page is visible and nothing is left. A presenter parent
            // is told there are no more videos; otherwise the page closes.
            if (isVisibleToUser) {
                AppLogger.info(TAG, "loadNextFeed: notify no more videos ... $parentFragment")
                if (parentFragment is PostCubePresenter<*, *>) {
                    AppLogger.info(TAG, "loadNextFeed: notify no more videos ...")
                    loadPhoto(currentPost)
                    val presenter = parentFragment as PostCubePresenter<*, *>
                    presenter.notifyNoMoreVideos()
                } else {
                    AppLogger.info(TAG, "loadNextFeed: no more items. dismiss immediately.")
                    closeImmediately()
                }
                return false
            } else {
                // Not visible yet, so the loading indicator stays up instead of closing.
                context?.let { LoadingIndicator.show(it) }
            }
        }

        return true
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.clear()
        toolbar.hide()
    }

    fun loadPreviousFeed(): Boolean {
        val newPos = position - 1
        AppLogger.debug(TAG, "loadPreviousFeed { page: $pageIndex, " +
                "pos:$position, new_pos: $newPos " +
                "parentFragment:$parentFragment " +
                "lastAdPositionForProfile:${lastAdPositionForProfile} }")

        // pass loadPreviousFeed request to base page
        return if (parentFragment is PostCubePresenter<*, *> && pageIndex > 0 && newPos < feedCount) {
            val presenter = parentFragment as PostCubePresenter<*, *>
            presenter.notifySwitchToLastItem()

        } else {
            resetPlayback()

            if (getCurrentPost() != null) {
                if (getCurrentPost()!!.isSuggestUserPost) {
                    (parentFragment as? LayerFragment)?.addRequestCode(true, position)
                }
            }

            // protect user from scroll up over first item
            position = Math.max(feedCount, newPos)

            TalratoPlayers.getInstance().getCurrentPlayer().detachSurface(null)

            hideTextureView2()
            TalratoPlayers.getInstance().pauseAll()

            refreshCurrentPost()

            onPageScrollListener?.invoke(newPos)
            // The page-change listener is only called for a previous index that is not negative.
            if (newPos - 1 >= 0) {
                pageChangeListener?.invoke(newPos - 1)
            }
            true
        }
    }

    fun showLoadingView2() {
        AppLogger.warn(TAG, "***** showLoadingView($pageIndex) *****")

        requireView().findViewById<RelativeLayout>(R.id.loadingView).visibility = View.VISIBLE
    }

    override fun onLayoutRotated(isLandscape: Boolean) {
        super.onLayoutRotated(isLandscape)

        // Size before rotation. The resize waits until both width and height differ from these
        // values.
        val w = rootView2.width
        val h = rootView2.height

        rootView2.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself only after both dimensions change. A layout pass
                // that changes only one of them keeps it registered.
                if (rootView2.height != h && rootView2.width != w) {
                    rootView2.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // resize video view
                    val player = TalratoPlayers.getInstance().currentPlayer
                    val containerRect = Rect(0, 0, rootView2.width, rootView2.height)
                    val videoRect = Rect(0, 0, player.videoWidth, player.videoHeight)
                    AppLogger.info("ViewResizer", "resize for video display rotated. container:$containerRect video:$videoRect")

                    val parent = requireView().findViewById<TextureView>(R.id.textureView)
                    ViewResizer.resize(parent, videoRect, containerRect)
                }
            }
        })

    }

    protected fun logViewVideo(post: Post?) {
        if (post == null) return

        AppLogger.verbose(TAG, "logViewVideo: ${post.id}, ${mProgressObserver.progress}, cmpStatus ${post.cmpStatus}")

        val pairs = arrayOf(
                "location_type" to post.geo.place.lorvilioType.name,
                "duration" to "s_" + Math.ceil(mProgressObserver.progress / 1000.0).toInt())

        Analytics.logEvent("view_video", bundleOf(*pairs))
    }

    override fun onPostAction(presenter: PostCubePresenter<*, *>?, viewSource: String, data: Bundle) {
        val view = GeoinfoView.findView(this)

        AppLogger.debug(TAG, "onClosePresenter: ${presenter}, $viewSource, $view, ${view?.isPanelExpanded}, $isHidden")
        // Only acts while the geoinfo panel is expanded; otherwise the action is ignored.
        if (view != null && view.isPanelExpanded) {
            if (parentLayer.getFragmentManager() != null) {
                parentLayer.requireFragmentManager().beginTransaction()
                        .x(parentLayer)
                        .i()
            } else {
                hostFragmentManager.beginTransaction()
                        .x(parentLayer)
                        .i()
            }

            if (presenter != null) {
                // This page resumes once the presenter's fragment is destroyed.
                presenter.setViewCallback(object : LayerFragment.ViewListener {
                    override fun onFragmentDestroyed(fragment: LayerFragment) {
                        onResume()
                    }

                    override fun onFragmentCreated(fragment: LayerFragment, savedState: Bundle?) {

                    }
                })
            }
            view.onPostAction(presenter, viewSource, data)

            TalratoPlayers.getInstance().getCurrentPlayer().attachSurface(rootView2)

        }
    }

    open fun onClosePage(): Boolean {
        AppLogger.debug(TAG, "onClosePage { this: $this, parent: $parentFragment, feed: $currentPost }")
        Analytics.logAction("Post", "Close")
        logViewVideo(currentPost)

        resetPlayback()
        videoController.stopVideo()

        parentLayer.finish()
        TalratoPlayers.getInstance().getCurrentPlayer().attachSurface(rootView2)

        context?.let { VideoCacheUtils.shutdownCaching(it, "${TAG}stack") }

        return true
    }

    fun closeImmediately() {
        AppLogger.debug(TAG, "closeImmediately ...")

        // Deferred until the fragment is added, so the view and host are available when closing.
        runWhenAdded {
            val ev: ExploreBaseView? = commentView
            ev?.shrink(0)
            TalratoPlayers.getInstance().getCurrentPlayer().attachSurface(rootView2)
            onClosePage()
        }
    }


    fun decorateFollowingButton(user: User) {
        // The button is hidden and disabled for users already followed and for the current user.
        // Alpha is reset in case an animation left it faded.
        val isFollowingOrME = user.isFollowing || user.isMe

        AppLogger.debug(TAG, "decorateFollowingButton { isFollowing: ${user.isFollowing}, isMe ${user.isMe}, user: $user }")
        var v = requireView().findViewById<ImageButton>(R.id.followButton)
        v.isSelected = user.isFollowing
        v.visibility = if (isFollowingOrME) View.INVISIBLE else View.VISIBLE
        v.isEnabled = !isFollowingOrME
        v.alpha = 1f
    }

    fun followUser(v: ImageView, user: User) {
        if (!user.isFollowing) {
            val post = currentPost
            // report the follow as a campaign event
            if (post != null && !TextUtils.isEmpty(post.cmpId)) {
                EventApi2.logEvent((post.owner as User).id, "407",
                        post.id, post.geo.place.id,
                        post.cmpId, if (post.owner.isFollowing) 1 else 0,
                        post.adId, post.placement)
            }
        }
        animateFollowButton(v, user)
        UserUtils.follow(context, user, null)
    }

    fun onFeedRemoved(post: Post) {
        AppLogger.debug(TAG, "onFeedRemoved { current: $currentPost, feed: $post }")
        // Removal of any post other than the current one is ignored.
        if (post == currentPost) {
            LoadingIndicator.hide()
            posts.remove(post)
            feedRemovedListener?.run()
            // Removing the last post broadcasts the removed post under "remove_poi" and closes the
            // page.
            if (posts.isEmpty()) {
                val intent = Intent("remove_poi").putExtra("data", Parcels.wrap(post))
                sendLocalBroadcast(intent)
                closeImmediately()
            } else {
                videoController.release(false)
                requireView().findViewById<VideoProgressIndicator>(R.id.progressIndicator).remove(post.id)
                // Stepping back one lets `loadNextFeed2` advance to the same index. That index now
                // holds the post that followed the removed one: removing at 4 shows the old post 5
                // at index 4.
                position--
                loadNextFeed2()
            }
        }
    }

}
