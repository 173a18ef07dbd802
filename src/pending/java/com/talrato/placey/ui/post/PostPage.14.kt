package com.talrato.placey.ui.post

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import com.talrato.app.AppLogger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.post.PostTrackers.TalratoPlayers
import com.talrato.placey.ui.post.utils.GestureHelper
import com.talrato.placey.ui.post.view.PostInfoView
import com.talrato.placey.ui.post.view.commentview.NewCommentView
import com.talrato.placey.util.Analytics
import com.talrato.sdk.Pagination
import kotlinx.android.synthetic.main.post_page.*
import org.parceler.Parcels

open class PostPage<PageType> : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {

    /**
     * Loads one page of posts for the given pagination and hands the result to the callback.
     */
    interface PostsLoader<PageType> {
        fun loadPosts(pagination: Pagination<PageType>, callback: (List<Post>) -> Unit)
    }

    lateinit var videoCtrl: PostVideoController<PageType>

    companion object Tags {
        val TAG: String = PostPage::class.java.simpleName

        var enabled = false
    }

    private lateinit var parentLayer: LayerFragment

    private lateinit var gestureHelper: GestureHelper.GestureListener

    var pageIndex = 0
    private var commentView: NewCommentView? = null
    private var position = 0
    private var currentPost: Post? = null

    private var pageLimit = 20
    @JvmField
    var posts = ArrayList<Post>()
    private var feedKey = ""

    private var hasStarted = false
    private var isVisibleToUser: Boolean = false

    private var onPageChangedCallback: ((Int) -> Unit)? = null
    private var onNextPosition: ((Int) -> Unit)? = null
    private var pageChangeListener: ((Int) -> Unit)? = null
    private var feedLoader: PostsLoader<PageType>? = null

    private var popinHint: String? = null

    private var descriptionLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    lateinit var mProgressObserver: VideoProgressObserver

    private lateinit var broadcastReceiver: BroadcastReceiver


    override fun getLayoutResId(): Int {
        return R.layout.post_page
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the "view_count:" stats entries when this page is destroyed.
        AppLogger.Stats.getInstance().clear("view_count:")
    }

    /**
     * Runs before super.onDestroyView so the layout listener is removed from descriptionTextView
     * while that view still exists.
     */
    override fun onDestroyView() {
        // clean up
        descriptionLayoutListener?.let { descriptionTextView.viewTreeObserver.removeOnGlobalLayoutListener(it) }

        // When the post on screen is a suggested-user post, the parent presenter reloads user
        // posts for this page index as the view goes away.
        currentItem()?.let { post ->
            (parentFragment as? PostCubePresenter<*, *>)?.let { it ->
                if (post.isSuggestUserPost) {
                    it.loadUserPosts(pageIndex)
                }
            }
        }

        ChitChatLayoutManager.instance.removeCallback(this)

        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()

        // Releases the video controller and drops the loader once the fragment is detached.
        videoCtrl.release()
        feedLoader = null
    }

    override fun onPause() {
        super.onPause()

        AppLogger.Log.debug(TAG, "onPause { page: $pageIndex, focus: ${TalratoPlayers.getInstance().getFocus()} }")

        PostInfoView.helper.onPagePause(this)
        GeoinfoView.pauseGeoInfo(this)

        stopTracker()
        videoCtrl.stopVideo()
        loadPhoto(currentPost)
    }

    override fun onResume() {
        super.onResume()

        AppLogger.Log.debug(TAG, "onResume { page: $pageIndex, resumed: $activelyResumed, items: ${posts.size} }")
        if (activelyResumed) {
            PostInfoView.helper.onPageResume(this)
            GeoinfoView.resumeGeoInfo(this)
        }

        val initialFeeds = countInitialFeeds()
        AppLogger.Log.debug(TAG, "onResume initialFeeds: $initialFeeds")
        if (initialFeeds > 0) {
            if (activelyResumed) {
                refreshCurrentPost()
            }
        } else if (isVisibleToUser && userVisibleHint && parentFragment is PostCubePresenter<*, *>) {
            // no videos for this page. move to next.
            AppLogger.Log.debug(TAG, "! no videos for this page#$pageIndex. move to next page.")
            (parentFragment as PostCubePresenter<*, *>).notifyNoMoreVideos()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        AppLogger.Log.info(TAG, "restored_items (save) (${posts.size}) ${posts.map { it.id }}")
        // Posts are wrapped with Parceler under "items"; the position goes under "item_position",
        // and "popin_hint" is written only when a hint is set.
        outState.putParcelableArrayList("items", ArrayList(posts.map { Parcels.wrap(it) }))
        outState.putInt("item_position", position)
        popinHint?.let {
            outState.putString("popin_hint", it)
        }
    }

    override fun onStart() {
        super.onStart()
        PostInfoView.helper.onPageStart(this)
        GeoinfoView.suspendView(this)

        // While this page is started the window resizes for the keyboard, and the keyboard stays
        // hidden until it is asked for.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
    }

    override fun onStop() {
        super.onStop()

        PostInfoView.helper.onPageStop(this)
        GeoinfoView.restoreView(this)

        AppLogger.Log.info(TAG, "onStop:: ${Integer.toHexString(hashCode())}, page: $pageIndex, parent: $parentFragment")
        // The player is shared between pages, so it is paused only when this page holds the focus;
        // stopping an off-screen page leaves the focused page playing.
        if (pageIndex == TalratoPlayers.getInstance().getFocusedPage()) {
            TalratoPlayers.getInstance().getPlayer().pause()
        }

        mProgressObserver.stop()
        // Undoes the resize mode set in onStart so other screens are not resized by the keyboard.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }


    fun showLoading() {
        loadingTextView.text = ""
        hideLoadingView2()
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

    fun progressObserver(): VideoProgressObserver {
        return mProgressObserver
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
        videoCtrl.setPauseRequested(false)
        videoCtrl.resumeVideo()
    }

    fun onPageChangedCallback(): ((Int) -> Unit)? {
        return onPageChangedCallback
    }

    fun openCommentsPage(post: Post, replyId: Long, parentId: Long, showKeyBoard: Boolean) {
        commentView = NewCommentView.factory.create(this, post, replyId, parentId, post.geo)
        AppLogger.Log.info(TAG, "openCommentsPage $replyId $parentId $commentView")

        // Playback is paused under this layer's tag while comments are open, and resumed under the
        // same tag when the view returns to state 0.
        TalratoPlayers.getInstance().getPlayer().pauseBy(layerTag())

        Analytics.logEvent("Comment_list")
        // Captured by the animation callback so the input opens only once, even if state 1 is
        // reached again.
        var firstTime = true
        commentView!!.visibility = View.VISIBLE
        commentView!!.setCommentPageVisible(true)

        // open the input once, the first time the view settles in state 1
        commentView!!.setOnAnimationEndCallback { state ->
            if (showKeyBoard && state == 1 && firstTime) {
                commentView?.onUserInputButtonClick()
                firstTime = false
            }
        }
        commentView!!.state
        commentView!!.setOnViewStateChangeCallback { state ->
            if (state == 0) {
                TalratoPlayers.getInstance().getPlayer().resumeBy(layerTag())
                // Unregistered after the first return to state 0, so later state changes from an
                // old comment session no longer pause or resume the player.
                commentView!!.setOnViewStateChangeCallback(null)
            } else {
                TalratoPlayers.getInstance().getPlayer().pauseBy(layerTag())
            }
        }
        commentView!!.shrink(1)
        commentView!!.reloadComments()
    }

    fun getCommentsPageCallback(): ((Int) -> Unit)? {
        return pageChangeListener
    }

    fun onPostChanged(post: Post) {

    }

    fun openCommentsPageSimple(post: Post, withInputDialog: Boolean) {
        openCommentsPage(post, 0, 0, withInputDialog)
    }

    open fun onPageEnter() {}

    open fun onPageExit() {}

    interface Callback {
        fun run2()
    }

    interface PostsCallback<PageType> {
        fun onPostsLoaded(pagination: Pagination<PageType>, posts: List<Post>)
    }

}
