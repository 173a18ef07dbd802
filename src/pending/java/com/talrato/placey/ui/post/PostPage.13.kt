package com.talrato.placey.ui.post

import android.os.Bundle
import android.os.Parcelable
import android.support.rastermill.FrameSequenceImageView
import android.text.TextUtils
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import com.talrato.app.logging.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.RichTextView
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.styled.NewLikeButton
import com.talrato.sdk.Filter
import com.talrato.sdk.UserConfig

open class PostPage<PageType> : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {

    private var onPositionChangedListener: ((Int) -> Unit)? = null
    private var pageView: View? = null
    private var position: Int = 0
    private var pageIndex: Int = 0
    private var currentPost: Post? = null
    private var isPageActive: Boolean = false
    private var isPagePending: Boolean = false
    private var popinHint: String? = null
    private var fromJourney: Boolean = false
    private var contextMenuUsed: Boolean = false
    lateinit var progressObserver: VideoProgressObserver
    private var showroomInfo: ShowroomInfo? = null
    private var descriptionOverride: String? = null
    @Volatile
    private var isFeedLoading: Boolean = false
    private var isCommentOpen: Boolean = false
    private var pageLimit: Int = 20
    @JvmField
    var posts: ArrayList<Post> = ArrayList()
    @JvmField
    val videoController: PostVideoController<PageType> = PostVideoController()

    /**
     * Interface that receives the posts updated event
     */
    interface PostsCallback<PageType> {
        fun onPostsLoaded(filter: Filter<PageType>, newItems: List<Post>)
    }

    /**
     * Interface that loads a page of posts
     */
    interface PostsLoader<PageType> {
        fun loadPosts(filter: Filter<PageType>, onItemsLoadedListener: ((List<Post>) -> Unit))
    }

    interface Callback {
        fun run2()
    }

    // notified when a page of posts is loaded
    private var mFeedRemovedListener: Callback? = null

    /**
     * Plays or stops the like animation.
     */
    fun toggleLike() {
        val liked = (findViewCached(R.id.likeButton) as NewLikeButton).isLiked()
        Logger.log(TAG, "toggleLike: $liked")
        // When liked, the animation plays in place of the button. The finish listener below swaps
        // them back.
        if (liked) {
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).setOnFinishedListener(object : android.support.rastermill.a.e_2 {
                override fun H(drawable: android.support.rastermill.a?) {
                    (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView?)?.visibility = View.GONE
                    (findViewCached(R.id.likeButton) as NewLikeButton?)?.visibility = View.VISIBLE
                    (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView?)?.d()
                    (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView?)?.clearAnimation()
                }
            })
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).visibility = View.VISIBLE
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).c()
            (findViewCached(R.id.likeButton) as NewLikeButton).visibility = View.INVISIBLE
        } else {
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).d()
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).clearAnimation()
            (findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).visibility = View.GONE
            (findViewCached(R.id.likeButton) as NewLikeButton).visibility = View.VISIBLE
        }
    }

    /**
     * Handles feed updated events.
     */
    fun onFeedUpdated(action: String?, post: Post) {
        Logger.log(TAG, "onFeedUpdated:" + action + ":" + post)
        when (action) {
            "refresh" -> {
                Logger.log(TAG, "PostActionREFRESH")
                // The list lookup uses equals, so the incoming object can replace a stale copy of
                // the same post at that index. A post missing from the list (-1) is skipped.
                val index: Int = posts.indexOf(post)
                Logger.log(TAG, "PostActionREFRESH index:" + index)
                if (index >= 0)
                    posts.set(index, post)
                // Refreshing the current post returns early, so it never reaches the reloadFeed
                // call at the end.
                if (currentPost == post) {
                    Logger.log(TAG, "PostActionREFRESH mCurrentPost == post")
                    currentPost = post
                    updateLocation(post)
                    refreshPostViews()
                    invalidateFeedOwner(post)
                    return
                }
            }
        }
        // A "refresh" for a post other than the current one only updates its entry in the list and
        // stops here, without reloading the feed. All other actions apply only to the current
        // post, matched by equals.
        val currentPost = currentPost ?: return
        if (currentPost != post) {
            return
        }
        when (action) {
            "modify" -> {
                val index: Int = posts.indexOf(currentPost)
                if (index >= 0)
                    posts.set(index, post)
                // The previous post is kept before the field is overwritten. The geo comparison
                // below needs the old location, because the two objects are equal but may hold
                // different data.
                val prevPost = this.currentPost
                this.currentPost = post
                invalidateFeedContent(post)

                if (fromJourney) {
                    if (prevPost?.geo != post.geo) {
                        // exit this page if location is modified
                        onBackPressed()
                    }
                }
            }
            "add_reply", "remove_reply" -> {
                refreshReplies(post)
            }
        }
        // Reached only for the current post, after any action other than a "refresh" of it,
        // including unknown actions.
        reloadFeed()
    }

    /**
     * Updates the description text of the current post.
     */
    fun updateDescription(appended: Boolean) {
        var text: String
        if (currentPost != null && !currentPost!!.campaign.isTextAds) {
            text = when {
                isFeedLoading -> descriptionOverride!!
                // A campaign post shows its msg to everyone except its owner, who sees the
                // description.
                currentPost!!.campaign.inCampaign() && currentPost?.owner != UserConfig.user -> currentPost!!.msg
                else -> currentPost!!.description!!
            }
            // When appended, the text is set in full with a trailing newline. Otherwise it is cut
            // to two lines with a see-more link and hidden when empty.
            if (!appended) {
                (findViewCached(R.id.descriptionTextView) as RichTextView).visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
                setMaxLineWithSeeMore(findViewCached(R.id.descriptionTextView) as RichTextView, 2, text)
            } else {
                (findViewCached(R.id.descriptionTextView) as RichTextView).setRichText("$text\n")
            }
        } else {
            (findViewCached(R.id.descriptionTextView) as RichTextView).visibility = View.GONE
        }
    }

    /**
     * Reads from the restored or argument position, whichever was set last in onCreate.
     */
    val currentItem: Post
        get() = getPostAt(position)

    open fun onItemsLoaded(items: List<Post>) {
        mFeedRemovedListener?.run2()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Set before the checks, so it is recorded even when the item is ignored.
        contextMenuUsed = true
        // Only items from this page's own group are handled, and only while online and actively
        // resumed. Anything else goes to the superclass untouched.
        if (item.groupId == TAG_DEFAULT_GROUP && NetworkUtils.isNetworkAvailable(context) && this.isActivelyResumed()) {
            unregisterForContextMenu((findViewCached(R.id.moreButtonLayout) as AppImageView))
            (findViewCached(R.id.uploadFailedMoreBtn) as AppImageView?)?.let { unregisterForContextMenu(it) }
            when (item.itemId) {
                MENU_DELETE -> {
                    Analytics.logEvent("Post_More_Delete")
                    // A cmpStatus of 1 or 2 blocks deletion with the same dialog as editing.
                    // Playback resumes only when that dialog is dismissed.
                    if (currentPost!!.cmpStatus == 1 || currentPost!!.cmpStatus == 2) {
                        val builder = ConfirmDialog.ConfirmDialogBuilder(requireContext()).apply {
                            setMessage(getString(R.string.disable_edit_post_for_boosted_post))
                            setMessageColor(R.color.label_l1)
                            setPositiveButton(getString(R.string.ok))
                            setCancelable(false)
                            setOnDismissListener(object : ConfirmDialog.OnDismissListener {
                                override fun onDismiss() {
                                    TalratoPlayers.getInstance().player.resume(rootView2)
                                }
                            })
                        }
                        builder.show()
                        setScreenName("Post_CurrentlyBoosted_PopUpView")
                        Analytics.logEvent("Post_CurrentlyBoosted_PopUpMain")
                    } else {
                        Analytics.logScreenView(activity, "Post_More_DeleteView")
                        Analytics.logEvent("Post_More_DeleteMain")
                        registerContextMenuClosedReceiver(ConfirmDelete(this))
                    }
                    return true
                }
                MENU_UNCOLLECT -> {
                    Analytics.logEvent(if (currentPost!!.cmpStatus == 2) "AdPost_More_Uncollect" else "Post_More_Uncollect")
                    registerContextMenuClosedReceiver(UncollectFeed(this))
                    return true
                }
                MENU_DOWNLOAD -> {
                    Analytics.logEvent(if (currentPost!!.cmpStatus == 2) "AdPost_More_Download" else "Post_More_Download")
                    registerContextMenuClosedReceiver(ConfirmDownload(this))
                    return true
                }
                MENU_EDIT -> {
                    Analytics.logEvent("Post_More_Edit")
                    if (currentPost!!.cmpStatus == 1 || currentPost!!.cmpStatus == 2) {
                        val builder = ConfirmDialog.ConfirmDialogBuilder(requireContext()).apply {
                            setMessage(getString(R.string.disable_edit_post_for_boosted_post))
                            setMessageColor(R.color.label_l1)
                            setPositiveButton(getString(R.string.ok))
                            setCancelable(false)
                            setOnDismissListener(object : ConfirmDialog.OnDismissListener {
                                override fun onDismiss() {
                                    TalratoPlayers.getInstance().player.resume(rootView2)
                                }
                            })
                        }
                        builder.show()
                        setScreenName("Post_CurrentlyBoosted_PopUpView")
                        Analytics.logEvent("Post_CurrentlyBoosted_PopUpMain")
                    } else {
                        setScreenName("Post_More_EditView")
                        Analytics.logEvent("Post_More_EditMain")
                        PostUtils.openEditPage(this, currentPost!!)
                        TalratoPlayers.getInstance().player.resume(rootView2)
                    }
                    return true
                }
                MENU_COLLECT -> {
                    // When login or terms are not yet accepted, the selection is replayed once
                    // they are. Returning true keeps the item consumed in the meantime.
                    if (!checkLoginTerms {
                                onContextItemSelected(item)
                            }) {
                        Logger.log(TAG, "checkLoginTerms false")
                        return true
                    }
                    Analytics.logEvent(if (currentPost!!.cmpStatus == 2) "AdPost_More_Collect" else "Post_More_Collect")
                    // With no current post there is nothing to save, so playback is resumed
                    // directly.
                    currentPost?.let { collectPost(it) } ?: TalratoPlayers.getInstance().player.resume(rootView2)
                    return true
                }
                MENU_REPORT -> {
                    Analytics.logEvent(if (currentPost!!.cmpStatus == 2) "AdPost_MoreReport" else "Post_More_Report")
                    Analytics.logScreenView(activity, "PostReportView")
                    registerContextMenuClosedReceiver(ConfirmReport(this))
                    return true
                }
                else -> {
                    // Unknown items in this group show no dialog, so playback is resumed here.
                    TalratoPlayers.getInstance().player.resume(rootView2)
                    return super.onContextItemSelected(item)
                }
            }
        }
        return super.onContextItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.trackEvent("Geoinfo_Display")
        arguments?.let {
            // Arguments are read first. A saved state below then overrides the position.
            pageIndex = it.getInt("page_position")
            position = it.getInt("position")
            // The limit of 20 is replaced only when the caller passes "max_videos".
            if (it.containsKey("max_videos")) {
                pageLimit = it.getInt("max_videos")
            }
            if (it.getBoolean("query_complete")) {
                setQueryComplete()
            }
            if (it.containsKey("view_source") && it.getString("view_source") == "journey") {
                fromJourney = true
            }
            if (it.containsKey("view_source") && it.getString("view_source") == "newsfeed_trending") {
                setScreenName("Trending_VideoView")
            }
        }
        savedInstanceState?.let {
            // Nothing is restored while comments are open.
            if (!isCommentOpen) {
                Logger.log(TAG, "restored_items(check) { page: $pageIndex, items:${posts.size} > ${posts.map { it.id }} }")
                // The saved items replace the list only when their count differs from the list
                // already held.
                it.getParcelableArrayList<Parcelable>("items")?.takeIf { posts.size != it.size }?.apply {
                    posts.clear()
                    posts.addAll(map { org.parceler.Parcels.unwrap<Any>(it) as Post })
                    Logger.log(TAG, "restored_items { page: $pageIndex, items:${posts.size} > ${posts.map { it.id }} }")
                }
                position = it.getInt("item_position")
                Logger.log(TAG, "- restored_items { page: $pageIndex, position: $position }")
                if (it.containsKey("popin_hint")) {
                    popinHint = it.getString("popin_hint")
                    Logger.log(TAG, "- restored_items: popin_hint: $popinHint")
                }
            }
        }
        // Assigned here because it is lateinit. The controller is bound only after pageIndex has
        // been read from the arguments.
        progressObserver = VideoProgressObserver(this)
        videoController.bind(this, pageIndex)
    }

    /**
     * Prepares the context menu.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        Logger.log(TAG, "onCreateContextMenu@ " + Integer.toHexString(hashCode()))
        super.onCreateContextMenu(menu, v, menuInfo)
        currentPost?.let { post ->
            val owner = if (post.owner.isMe) UserConfig.user else post.owner
            val isPrivate = owner.isPrivate
            val canBoost = !post.isPrivate && !isPrivate && post.campaign.inCampaign() && !post.campaign.uploadFromWeb() &&
                    !post.campaign.isTextAds && !post.campaign.isPicAds
            when {
                post.owner.isMe -> {
                    menu.add(TAG_DEFAULT_GROUP, MENU_DOWNLOAD, 0, getString(R.string.download))
                    // Edit is offered only when no publish task exists for this post.
                    if (!Publisher.getInstance(requireContext()).hasTask(post.id)) {
                        menu.add(TAG_DEFAULT_GROUP, MENU_EDIT, 0, getString(R.string.edit))
                    }
                    // 假如正在發佈中，則等待發佈完成後再執行儲存
                    if (currentPost != null && Publisher.getInstance(requireContext()).getTask(currentPost!!.id) == null && isAdded && isVisible && post.campaign.inCampaign().not()) {
                        menu.add(TAG_DEFAULT_GROUP, MENU_COLLECT, 0, R.string.save)
                    }
                    // Unsave is offered whenever the post is already collected, alongside Save
                    // when that is shown.
                    if (post.isCollect) {
                        menu.add(TAG_DEFAULT_GROUP, MENU_UNCOLLECT, 0, R.string.unsave)
                    }
                    menu.add(TAG_DEFAULT_GROUP, MENU_DELETE, 0, getString(R.string.delete))
                }
                else -> {
                    if (post.campaign.inCampaign().not()) {
                        menu.add(TAG_DEFAULT_GROUP, MENU_COLLECT, 0, R.string.save)
                    }
                    if (post.isCollect) {
                        menu.add(TAG_DEFAULT_GROUP, MENU_UNCOLLECT, 0, R.string.unsave)
                    }
                    menu.add(TAG_DEFAULT_GROUP, MENU_REPORT, 0, getString(R.string.report))
                }
            }
            // Looping is switched on only when there is a current post.
            videoController.setLooping(true)
        }
        // Registered even when there is no current post and the menu stays empty.
        registerWithActivity()
    }

    companion object {
        private val TAG: String = PostPage::class.java.simpleName

        /**
         * The group id is derived from the class name, so onContextItemSelected can tell this
         * page's items from items added elsewhere.
         */
        private val TAG_DEFAULT_GROUP: Int = TAG.hashCode()

        /**
         * Item ids only need to be distinct within this group.
         */
        private const val MENU_DOWNLOAD = 11
        private const val MENU_EDIT = 13
        private const val MENU_DELETE = 14
        private const val MENU_REPORT = 15
        private const val MENU_COLLECT = 16
        private const val MENU_UNCOLLECT = 17

        /**
         * Returns true if feed page is enabled.
         */
        val isEnabled: Boolean
            get() = isReady()

        /**
         * Returns the feed page tag.
         */
        val pageTag: String
            get() = getTag3()

        /**
         * Sets the feed page enabled.
         */
        fun setEnabled(enabled: Boolean) {
            setReady(enabled)
        }
    }
}
