package com.talrato.placey.ui.post

import android.content.Intent
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import com.talrato.app.AppLogger
import com.talrato.app.function.Consumer
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.isHashTag
import com.talrato.placey.model.isUserTag
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.ui.biz.InsightWebActivity
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.view.PostInfoView
import com.talrato.placey.ui.post.view.commentview.NewCommentView
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.PageNavigator
import com.talrato.placey.widget.RichTextView
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.Pagination
import com.talrato.sdk.api.PostApi
import kotlinx.android.synthetic.main.fragment_post.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.parceler.Parcels
import java.util.concurrent.atomic.AtomicBoolean

open class PostPage<PageType> : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {

    companion object Statics {

        val TAG21: String = PostPage::class.java.simpleName

        var sEnabled: Boolean = false
    }

    interface PostsLoader<PageType> {

        fun loadPosts(pagination: Pagination<PageType>?, callback: (List<Post>) -> Unit)
    }


    interface Callback {

        fun onFeedRemoved()
    }

    interface PostsCallback<PageType> {

        fun onPostsLoaded(pagination: Pagination<PageType>, posts: List<Post>)
    }

    private var contentView: View? = null
    private var adsContainer: View? = null

    @JvmField
    val videoController: PostVideoController<PageType>

    private var pageIndex: Int = 0
    private var isVisibleToUser: Boolean = false
    private var onPageChangedCallback: ((Int) -> Unit)? = null
    private var pageChangeListener: ((Int) -> Unit)? = null
    private var overlayView: View? = null
    private var popinHint: String? = null

    private var isCommentOpen: Boolean = false
    private var pageLimit = 20
    private var feedCount = 0
    private var commentView: NewCommentView? = null
    private var hasFocus: Boolean = false

    private var feedRemovedListener: Callback? = null

    val hideLoadingRunnable: Runnable

    /**
     * Volatile so a value written through setPendingIndex on one thread is visible on others.
     */
    @Volatile
    private var lastAdPositionForProfile: Int? = null
    private var onNextPosition: ((Int) -> Unit)? = null
    private var onPageScrollListener: ((Int) -> Unit)? = null

    private var loadingDialog: ConfirmDialog?=null

    @Volatile
    private var feedLoading: Boolean = false
    private var feedLoader: PostsLoader<PageType>? = null

    @JvmField
    var feedSource: Pagination<PageType>? = null

    private var currentPost: Post? = null

    private val isQuerying = AtomicBoolean(false)

    private val cubeFaceNext: Int

    private fun onMaskViewClick() {

        AppLogger.Logger.info(TAG21, "onMaskViewClick")
        videoController.setLooping(false)
        hideMaskView()
    }

    // Inflates the in-stream suggestion stub on first use.
    private fun getInstreamSuggestionView(): View {

        var suggestionView: View? = rootView.findViewById(R.id.instream_suggestion)

        if (suggestionView == null) {

            val newView = (view!!.findViewById<View>(R.id.instream_suggestion_stub) as ViewStub).inflate()
            // The close button routes through onBackPressed so it gets the same teardown as the
            // system back key.
            newView.findViewById<View>(R.id.imgClose)?.setOnClickListener { onBackPressed() }
            suggestionView = newView
        }

        return suggestionView
    }

    private fun enterLoadingState() {

        // Already loading: skip, so repeated calls do not redo the hiding.
        if (loadingView.visibility == View.VISIBLE) return

        showLoadingView()
        followButton.visibility = View.GONE
        closeButton.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the header's space in the layout.
        headerView.visibility = View.INVISIBLE
        descriptionTextView.visibility = View.GONE
    }

    /**
     * isQuerying is cleared before the UI work is posted, so another query can start while this
     * batch is still being applied.
     */
    private fun onQueryMore(items: Collection<Post>) {

        isQuerying.set(false)
        onQueryFinished()

        postOnUi {

            updatePageState()

            // An empty batch means the source is exhausted; the parent presenter is told only
            // while this page is visible to the user.
            if (items.isEmpty()) {

                AppLogger.Logger.warn(TAG21, "loadNextFeed3 [queryMore] page=${getPageIndex()}, no items ... $userVisibleHint")

                if (userVisibleHint && parentFragment is PostCubePresenter<*, *>) {

                    (parentFragment as PostCubePresenter<*, *>).onNoMoreFeeds()
                }

            } else if (hasPendingFeed) {

                AppLogger.Logger.info(TAG21, "loadNextFeed4 [queryMore] page=${getPageIndex()}, load next feed when ready.")
                loadNextFeed()

            } else if (currentPost == null) {

                AppLogger.Logger.info(TAG21, "loadNextFeed5 [queryMore] page=${getPageIndex()}, load current feed for initial query: ${getItemPosition()}")
                loadCurrentFeed()

            } else {

                AppLogger.Logger.info(TAG21, "loadNextFeed6 mCurrentFeed $currentPost")
            }
        }
    }

    private fun onRepostsClick() {

        AppLogger.Logger.info(TAG21, "onRepostsClick")

        // cmpStatus 2 selects the ad-post analytics event, otherwise the regular post event.
        if (currentPost?.cmpStatus == 2)
            Analytics.track("AdPost_Reposts_Click")
        else
            Analytics.track("Post_Reposts_Click")

        if (currentPost != null) {

            EngagementsPage.show(this, currentPost!!, 1, getProfileUser())
        }
    }

    private fun onSeeDescriptionTranslationClick() {

        AppLogger.Logger.info(TAG21, "onSeeDescriptionTranslationClick")
        toggleDescriptionTranslation()
    }

    private fun onViewsAndLikesLayoutClick() {

        AppLogger.Logger.info(TAG21, "onViewsAndLikesLayoutClick")

        if (currentPost?.cmpStatus == 2)
            Analytics.track("AdPost_ViewsLikes_Click")
        else
            Analytics.track("Post_ViewsLikes_Click")

        if (currentPost != null) {

            EngagementsPage.show(this, currentPost!!, 0, getProfileUser())
        }
    }

    override fun onChatLayoutClosed(view: View?) {

        // Closing the chat layout makes the video playable and active again.
        videoController.setPlayable(true)
        videoController.setActive(true)
    }

    fun hideLoadingView() {

        AppLogger.Logger.verbose(TAG21, "***** hideLoadingView($pageIndex) *****")
        // Removes any pending delayed hide so it cannot fire again later.
        removeCallback(hideLoadingRunnable)
        loadingView.visibility = View.GONE
    }

    fun setDuration(duration: Long) {

        AppLogger.Logger.info(TAG21, "setDuration: $duration")
        progressIndicator?.setCurrentPostRealDuration(duration)
    }

    fun hideTextureView() {

        textureView.visibility = View.INVISIBLE
        photoImageView.visibility = View.VISIBLE
        AppLogger.Logger.verbose(TAG21, "***** hideTextureView($pageIndex) *****")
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

    open fun setMaxLineWithSeeMore(targetTextView: RichTextView, postDescriptionMaxLines: Int, originalText: String) {

        // Empty text has no "see more" to compute.
        if (originalText.isEmpty()) return

        GlobalScope.launch (Dispatchers.Main) { PostInfoView.seeMoreLine(this@PostPage, targetTextView, originalText, postDescriptionMaxLines) }
    }

    fun setPageSize(pageLimit: Int) {

        this.pageLimit = pageLimit
    }

    fun setFeedPosition(position: Int) {

        this.feedCount = position
    }

    fun setPageListener(listener: Callback) {

        feedRemovedListener = listener
    }

    fun setOpenNewPagesEnabled(enabled: Boolean) {

        // Enabling navigation with no post loaded yet first triggers a refresh.
        if (enabled && currentPost == null) {

            refreshCurrentPost()
        }

        AppLogger.Logger.info(TAG21, "setOpenNewPagesEnabled: $enabled")
        thumbnailImageView.isEnabled = enabled
        uidTextView.isEnabled = enabled
        followButton.isEnabled = enabled
    }

    fun setOnPageEndListener(l: ((Int) -> Unit)?) {

        this.onPageChangedCallback = l
    }

    /**
     * Order matters: an open comment view and a minimizable geoinfo view each consume back before
     * the page itself is closed.
     */
    override fun onBackPressed(): Boolean {

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        AppLogger.Logger.warn(TAG21, "onBackPressed: $parentFragment")

        commentView?.let {

            if (it.isShown) {

                it.shrink(0)

                return true
            }
        }

        if (GeoinfoView.minimize(this)) return true

        if (hasFocus) {

            LocalBroadcast.send(context, Intent("ev.ShowroomChanged"))
        }

        // Touch listeners are cleared and the shared player is detached before closing, so no
        // gesture or playback still targets this page.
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

    fun setQueryComplete() {

        AppLogger.Logger.info(TAG21, "setQueryComplete")

        isVisibleToUser = true
    }

    fun setFeedLoader(strategy: PostsLoader<PageType>) {

        feedLoader = strategy
    }

    fun loadFeed(callback: (List<Post>) -> Unit) {

        // With no loader set, nothing happens and the callback is never invoked.
        feedLoader?.loadPosts(feedSource, callback)
    }

    fun reloadFeedCollector() {

        // No-op without a current post. Only needReload and cmpStatus are copied onto the held
        // post, so other references to it see the fresh values.
        currentPost?.let { post ->

            PostApi.fetchPost(post.id, post.cmpId).then { targetPost: Post ->

                loadPhoto(targetPost)

                post.needReload = targetPost.needReload
                post.cmpStatus = targetPost.cmpStatus
            }
        }
    }

    fun getShowroomSource(): ShowroomInfo? {

        // requireArguments throws if the fragment was created without arguments.
        return Parcels.unwrap<ShowroomInfo>(requireArguments().getParcelable("profile_showroom_source"))
    }

    fun openHashtag(hashtag: String) {

        AppLogger.Logger.info(TAG21, "openHashtagPage @ ${Integer.toHexString(this.hashCode())}:$hashtag")
        videoController.pauseVideo()
        PageNavigator.openHashtag(this, hashtag, HashtagPage.Source.Post)
    }

    fun getProfileUser(): User? {

        // Returns null when the profile user owns the current post, so engagement pages get a
        // profile user only when it differs from the owner.
        val profileSource = requireArguments().getSerializable("profile_user_source") as User?

        return if (currentPost?.owner == profileSource) null else profileSource
    }

    fun openProfile(user: User) {

        // An empty uid is ignored.
        if (user.uid.isNotEmpty()) {

            ProfilePageNew.open(this, user, currentPost?.cmpId, currentPost?.adId, currentPost?.placement, object : Consumer<Boolean> {

                override fun accept(isUrl: Boolean) { videoController.setLooping(!isUrl) }

            }, true)
        }
    }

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
     * Branch order decides the handling: hashtags and user tags win over links, and the share link
     * wins over the contentType checks.
     */
    fun handleRichContentClick(text: String, contentType: Int) {

        AppLogger.Logger.info(TAG21, "handleOnRichContentClick $text $contentType")

        if (isHashTag(text)) {

            if (!NetworkUtils.isNetworkAvailable(context)) return

            Analytics.track("Post_HashtagClick")
            videoController.pauseVideo()
            // substring(1) drops the leading marker character, so "#food" opens the hashtag
            // "food".
            openHashtag(text.substring(1))

        } else if (isUserTag(text)) {

            val textTag = text.substring(1)
            videoController.pauseVideo()
            ProfilePageNew.openByUid(this, textTag, getCurrentPost()?.cmpId, getCurrentPost()?.adId, getCurrentPost()?.placement, object : Consumer<Boolean> {

                override fun accept(isUrl: Boolean) {

                    videoController.resumeVideo()
                    // Looping stays on if the profile was not opened from a URL, or if the
                    // description is still expanded.
                    videoController.setLooping(!isUrl or PostInfoView.isExpanded(this@PostPage))
                }

            }, true)

        } else if (text.contains("sharehost.example/p/")) {

            val url = text.substring(text.indexOf("sharehost.example/p/") + "sharehost.example/p/".length)

            FeedUtils.openPostFromUrl(this, url, object : Consumer<Boolean> {

                override fun accept(isUrl: Boolean) {

                    videoController.resumeVideo()
                    videoController.setLooping(!isUrl)
                }
            })

        } else if (contentType == 4) {

            val maskView = requireView().findViewById<View>(R.id.maskView)

            if (maskView.visibility != View.VISIBLE)
                if (currentPost?.cmpStatus == 2)
                    Analytics.track("AdPost_Caption_SeeMore")
                else
                    Analytics.track("Post_Caption_SeeMore")

            onDescriptionClick()

        } else if (contentType == 5) {

            toggleDescriptionTranslation()
            onDescriptionClick()

        } else if (contentType == 6) {

            toggleDescriptionTranslation()
            onDescriptionClick()

        } else if (text.contains("http://sharehost.example/app.html#/feed/")) {

            val url = text.substring(text.indexOf("http://sharehost.example/app.html#/feed/") + "http://sharehost.example/app.html#/feed/".length)

            FeedUtils.openPostFromUrl(this, url, object : Consumer<Boolean> {

                override fun accept(isUrl: Boolean) {

                    videoController.resumeVideo()
                    videoController.setLooping(!isUrl)
                }
            })

        } else
            InsightWebActivity.LAUNCHER.launch(requireActivity(), text, "")
    }
}
