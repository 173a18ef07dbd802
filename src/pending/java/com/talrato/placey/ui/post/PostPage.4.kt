package com.talrato.placey.ui.post

import android.content.Context
import android.graphics.Color
import android.support.rastermill.FrameSequenceImageView
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.talrato.app.function.Callback
import com.talrato.app.logging.AppLogger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.PostMin
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.post.utils.GestureHelper
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.TextDecorator
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.DotPrefixTextView
import com.talrato.placey.widget.UserIconView
import com.talrato.placey.widget.color.BizColorIcon
import com.talrato.placey.widget.styled.Button
import com.talrato.placey.widget.styled.SmallTipsButton
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig
import com.google.android.material.imageview.ShapeableImageView
import java.util.ArrayList

/**
 * 貼文頁。
 */
open class PostPage<PageType> : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {
    companion object {
        private val TAG: String = PostPage::class.java.simpleName
        /**
         * Held in the companion object, so one flag is shared by every PostPage instance.
         */
        private var sEnabled = false

        fun isEnabled(): Boolean = sEnabled

        fun getLogTag(): String = TAG

        fun setEnabled(enabled: Boolean) {
            sEnabled = enabled
        }
    }

    private fun invalidateFeedOwner(post: Post) {
        val user = post.owner
        val context = requireContext()

        UserUtils.loadAvatar(context, user, this.findViewCached(R.id.thumbnailImageView) as CircleImageView, null)
        (this.findViewCached(R.id.thumbnailImageView) as CircleImageView).setOnClickListener(
            invalidateFeedOwnerClickListener(this, user, post)
        )

        (this.findViewCached(R.id.uidTextView) as TextView).setOnClickListener(invalidateFeedOwnerUidListener(this, post, user))

        (this.findViewCached(R.id.uidTextView) as TextView).text = user.uid
        (this.findViewCached(R.id.uidTextView) as TextView).requestLayout()
        this.findViewCached(R.id.headerView).setBackgroundColor(Color.TRANSPARENT)

        // With the business icon shown (0 is View.VISIBLE), the timestamp has no bullet prefix.
        // Otherwise the icon is gone (8) and the text starts with " • " to separate it from the
        // uid.
        if (user.isShowBizIcon) {
            (this.findViewCached(R.id.bizIconImageView) as ImageView).visibility = 0
            (this.findViewCached(R.id.timestampTextView) as TextView).text =
                if ((post.campaign.inCampaign())) {
                    // Reads currentPost rather than the post argument, so currentPost must already
                    // be set whenever a campaign post is shown here, or the !! throws. Viewers who
                    // are not the owner see the sponsored label instead of the time.
                    if (currentPost!!.owner != UserConfig.getUser())
                        resources.getString(
                            R.string.sponsored
                        )
                    else
                        TimeFormatter.formatTime(post.createdAt)
                } else {
                    TimeFormatter.formatTime(post.createdAt)
                }
        } else {
            (this.findViewCached(R.id.bizIconImageView) as ImageView).visibility = 8
            (this.findViewCached(R.id.timestampTextView) as TextView).text =
                " \u2022 " + (if ((post.campaign.inCampaign()))
                    if (currentPost!!.owner != UserConfig.getUser())
                        resources.getString(
                            R.string.sponsored
                        )
                    else
                        TimeFormatter.formatTime(post.createdAt)
                else
                    TimeFormatter.formatTime(post.createdAt))
        }

        (this.findViewCached(R.id.followButton) as ImageButton).clearAnimation()

        (this.findViewCached(R.id.followButton) as ImageButton).setOnClickListener(
            invalidateFeedOwnerFollowListener(this, post, user)
        )
        decorateFollowingButton(user)
    }

    private fun invalidateLikesCount(post: Post) {
        val favoritesCount = post.count.favorites
        AppLogger.log(TAG, "invalidateLikesCount: $favoritesCount")

        val likesCountTextView: DotPrefixTextView =
            this.findViewCached(R.id.likesCountTextView) as DotPrefixTextView
        // When the views count is not showing, the likes count leads the row: it gets leading
        // padding and no dot. Otherwise it sits after the views with zero padding and a dot
        // prefix.
        if ((this.findViewCached(R.id.viewsCountTextView) as AppTextView).visibility != 0 &&
            (this.findViewCached(R.id.viewsCountTextView) as AppTextView).visibility != 0
        ) {
            likesCountTextView.setPaddingRelative(
                likesCountTextView.getResources().getDimensionPixelOffset(R.dimen.spacing_1_5x),
                likesCountTextView.getPaddingTop(),
                likesCountTextView.getPaddingEnd(),
                likesCountTextView.getPaddingBottom()
            )
            likesCountTextView.setTextWithoutDot(
                TextDecorator.formatCount(favoritesCount) + " " +
                        getString(
                            R.string.likes
                        )
            )
        } else {
            likesCountTextView.setPaddingRelative(
                0,
                likesCountTextView.getPaddingTop(),
                likesCountTextView.getPaddingEnd(),
                likesCountTextView.getPaddingBottom()
            )
            likesCountTextView.setText(
                TextDecorator.formatCount(favoritesCount) + " " +
                        getString(R.string.likes)
            )
        }
        // Hidden when there are no likes, or when a campaign post is seen by someone other than
        // its owner. The text is still set first, so it is ready if visibility changes.
        likesCountTextView.setVisibility(if ((favoritesCount <= 0 || (post.campaign.inCampaign() && post.owner != UserConfig.getUser()))) 8 else 0)

        (this.findViewCached(R.id.likeAnimationView) as FrameSequenceImageView).setVisibility(8)
    }

    private fun invalidateRepostCount(post: Post) {
        // A null repost count is treated as 0, which hides the repost text below.
        val repostCount = post.repost.count ?: 0
        AppLogger.log(TAG, "invalidateRepostCount: $repostCount")

        val repostsCountTextView: DotPrefixTextView =
            findViewCached(R.id.repostsCountTextView) as DotPrefixTextView
        // Mirrors the likes layout. After a visible views count the repost count takes a dot and
        // zero leading padding. Otherwise it gets spacing_1_5x padding and no dot.
        if ((this.findViewCached(R.id.viewsCountTextView) as AppTextView).visibility == 0) {
            repostsCountTextView.setPaddingRelative(
                0,
                repostsCountTextView.paddingTop,
                repostsCountTextView.paddingEnd,
                repostsCountTextView.paddingBottom
            )
            repostsCountTextView.setText(
                getString(
                    R.string.repost_count,
                    TextDecorator.formatCount(repostCount)
                )
            )
        } else {
            repostsCountTextView.setPaddingRelative(
                repostsCountTextView.getResources().getDimensionPixelOffset(R.dimen.spacing_1_5x),
                repostsCountTextView.getPaddingTop(),
                repostsCountTextView.getPaddingEnd(),
                repostsCountTextView.getPaddingBottom()
            )
            repostsCountTextView.setTextWithoutDot(
                getString(
                    R.string.repost_count,
                    TextDecorator.formatCount(repostCount)
                )
            )
        }
        // Hidden when there are no reposts, or when a non-owner views a campaign post or a private
        // post.
        repostsCountTextView.setVisibility(if ((repostCount <= 0 || (post.owner != UserConfig.getUser() && (post.campaign.inCampaign() || post.isPrivate)))) 8 else 0)
    }

    private fun invalidateRepostLayout(post: Post) {
        val reposterList = post.repost.reposterList
        // A null reposter list counts as having no reposters, so no event is logged.
        val hasReposters: Boolean = if ((reposterList?.size ?: 0) > 0) true else false
        AppLogger.log(TAG, "invalidateRepostLayout: $hasReposters")

        if ((hasReposters)) {
            Analytics.logEvent("Post_RepostedBy_Show")
        }
    }

    private fun invalidateViewInsights(post: Post) {
        val user = UserConfig.getUser()
        var profileUserSource =
            requireArguments().getSerializable("profile_user_source") as User?
        if (profileUserSource == null) {
            profileUserSource = UserConfig.getUser()
        }
        AppLogger.log(
            TAG, "invalidateViewInsights self:" + user + " self.isBiz:" + user.isBiz
                    + " post.owner:" + post.owner + " post.campaign.inCampaign():" + (post.campaign.inCampaign())
                    + " post.duration:" + post.duration
        )

        // Ads builder needs a business viewer who owns a post not in a campaign, or a post whose
        // geo is the viewer's. The post must also be public and have a duration over 3000.
        val showAdsBuilder = user.isBiz && ((post.owner == user && !post.campaign.inCampaign()) || post.geo.isMine) && !post.isPrivate && post.duration > 3000
        // Manage ads applies to a business owner of a campaign post. It also applies to a
        // non-business owner of a campaign insight post, but only while the page is visible and
        // the profile being browsed is the viewer's own.
        val showManageAds =
            ((user.isBiz && post.owner == user && (post.campaign.inCampaign())) || (!user.isBiz && post.owner == user && (userVisibleHint) && post.isInsight && (post.campaign.inCampaign()) && profileUserSource != null && profileUserSource.isMe))
        if ((showAdsBuilder || showManageAds)) {
            val adsButton: SmallTipsButton? = findViewInsightsButton()
            if (adsButton != null) {
                // When both flags hold, the ads builder takes precedence over manage ads.
                if (showAdsBuilder) {
                    adsButton.visibility = 0
                    adsButton.setContent(getString(R.string.ads_builder), null, R.drawable.icon_general_arrow_arrow_right)
                    adsButton.setRightImageTint(R.color.label_dark_l1)

                    adsButton.setOnClickListener(
                        adsBuilderClickListener(adsButton, this, showAdsBuilder, adsButton, post, showManageAds)
                    )
                } else if (showManageAds) {
                    adsButton.visibility = 0
                    adsButton.setContent(getString(R.string.manage_ads), null, R.drawable.icon_general_arrow_arrow_right)
                    adsButton.setRightImageTint(R.color.label_dark_l1)

                    adsButton.setOnClickListener(
                        manageAdsClickListener(adsButton, this, showAdsBuilder, adsButton, post, showManageAds)
                    )
                } else {
                    adsButton.visibility = 8
                }
            }
        } else {
            val adsButton: LinearLayout? = findViewInsightsButton()
            adsButton?.visibility = 8
        }
    }

    private fun notifyParent(enabled: Boolean) {
        val parent = parentFragment

        // Only a PostCubePresenter parent is told. Under any other parent this call does nothing.
        if (parent is PostCubePresenter<*, *>) {
            (parent as PostCubePresenter<*, *>).setEnabled(enabled)
        }
    }

    private fun invalidateViewsCount(post: Post) {
        (findViewCached(R.id.viewsCountTextView) as AppTextView).text =
            TextDecorator.formatCount(post.count.views.coerceAtLeast(1)) + " " +
                    getString(R.string.insight_views)
        (findViewCached(R.id.viewsCountTextView) as AppTextView).visibility =
            if (post.count.invalid || ((post.campaign.inCampaign()) && post.owner != UserConfig.getUser())) 8 else 0
        (findViewCached(R.id.viewsCountTextView) as AppTextView).invalidate()
    }

    private fun isPostUploading(post: Post): Boolean {
        val context = requireContext()
        val publisher = Publisher.getInstance(context)
        val task = publisher.getTask(post.id)
        // A post with no publisher task counts as not uploading.
        return task?.isUploading ?: false
    }

    interface ActionCallback {
        fun run()
    }

    interface PostsLoader<PageType> {
        fun loadPosts(pagination: Pagination<PageType>, callback: (List<Post>) -> Unit)
    }

    interface PostsCallback<PageType> {
        fun onPostsLoaded(pagination: Pagination<PageType>, posts: List<Post>)
    }

    private var currentPost: Post? = null

    var isVisibleToUser: Boolean = false
    private var hasFocus = false

    private var descriptionOverride: String? = null

    /**
     * Volatile so a change made on one thread is seen by reads on another.
     */
    @Volatile
    private var feedLoading = false

    var feedKey: String = ""

    private var currentPageIndex: Int = 0

    // 觸控
    private val gestureHandler: GestureHelper.GestureListener


    private fun refreshCurrentPost() {
        refreshPost(requirePost())
    }

    // ----------------------------------- Actions

    private fun bindSuggestion(suggestionView: View, posts: UserPosts, followStateOnly: Boolean) {
        // The suggestion must carry a user; a null user throws here.
        val user: User = posts.user!!
        val thumbnails: ArrayList<PostMin> = posts.posts

        // Only refreshes the follow button. The profile fields, thumbnails and touch handling keep
        // their earlier binding.
        if (followStateOnly) {
            suggestionView.findViewById<Button>(R.id.statusTextView).setAsFollowButton(
                user.isFollowing(),
                false,
                this,
                user
            )
            return
        }

        (suggestionView.findViewById<UserIconView>(R.id.userIconView)).setUser(user)
        (suggestionView.findViewById<BizColorIcon>(R.id.bizColorIcon)).setUser(
            user,
            R.drawable.ic_verified_f_profile,
            false
        )
        (suggestionView.findViewById<TextView>(R.id.suggestUidTextView)).text = user.uid
        (suggestionView.findViewById<TextView>(R.id.nickNameTextView)).text = user.name

        suggestionView.findViewById<Button>(R.id.statusTextView).setAsFollowButton(
            user.isFollowing(),
            false,
            this,
            user
        )
        (suggestionView.findViewById<Button>(R.id.statusTextView)).setOnFollowClickCallback(Callback {
            // Logs follow when the user is following at the time the callback runs, and unfollow
            // otherwise.
            if (user.isFollowing()) {
                Analytics.logEvent("Post_UserSuggestion_UserFollow")
            } else {
                Analytics.logEvent("Post_UserSuggestion_UserUnfollow")
            }
        })

        if (!thumbnails.isEmpty()) {
            (suggestionView.findViewById<FrameLayout>(R.id.postLayout)).visibility = 0
            when (thumbnails.size) {
                0 -> {}

                // A single thumbnail fills the full slot. With two or more, the first two go into
                // the up and down slots and the rest are not shown.
                1 -> {
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_full)).visibility = 0
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_up)).visibility = 8
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_down)).visibility = 8
                    // An empty id skips the load, but the slot is still made visible.
                    if (!TextUtils.isEmpty(thumbnails[0].id)) {
                        val context: Context = suggestionView.context
                        val displayResources = thumbnails[0].displayResources
                        val id = thumbnails[0].id
                        val userPost_full: ShapeableImageView =
                            suggestionView.findViewById<ShapeableImageView>(R.id.userPost_full)
                        FeedUtils.loadThumbnail(
                            context,
                            displayResources,
                            id,
                            userPost_full
                        )
                    }
                }

                else -> {
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_full)).visibility = 8
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_up)).visibility = 0
                    (suggestionView.findViewById<ShapeableImageView>(R.id.userPost_down)).visibility = 0
                    if (!TextUtils.isEmpty(thumbnails[0].id)) {
                        val context: Context = suggestionView.context
                        val displayResources = thumbnails[0].displayResources
                        val id = thumbnails[0].id
                        val userPost_up: ShapeableImageView =
                            suggestionView.findViewById<ShapeableImageView>(R.id.userPost_up)
                        FeedUtils.loadThumbnail(
                            context,
                            displayResources,
                            id,
                            userPost_up
                        )
                    }
                    if (!TextUtils.isEmpty(thumbnails[1].id)) {
                        val context: Context = suggestionView.context
                        val displayResources = thumbnails[1].displayResources
                        val id = thumbnails[1].id
                        val userPost_down: ShapeableImageView =
                            suggestionView.findViewById<ShapeableImageView>(R.id.userPost_down)
                        FeedUtils.loadThumbnail(
                            context,
                            displayResources,
                            id,
                            userPost_down
                        )
                    }
                }
            }
        } else {
            (suggestionView.findViewById<FrameLayout>(R.id.postLayout)).visibility = 8
        }
        // A single tap on the suggestion opens the user's profile. Double tap and long press are
        // consumed with no action, so they do not reach the post gestures.
        val helper: GestureHelper = GestureHelper(requireContext(), suggestionView, false)
        helper.setGestureListener(gestureHandler)
        helper.setPostClickListener(object : GestureHelper.PostClickListener {
            override fun onSingleTap(screenX: Int, screenY: Int): Boolean {
                Analytics.logEvent("Post_UserSuggestion_UserClick")
                ProfilePageNew.open(this@PostPage, user)
                return true
            }

            override fun onDoubleTap(screenX: Int, screenY: Int): Boolean {
                return true
            }

            override fun onLongPress(screenX: Int, screenY: Int): Boolean {
                return true
            }
        })
        // Touches on the whole suggestion view go through this helper.
        suggestionView.setOnTouchListener(ContentTouchListener(helper))
    }

    private fun refreshPost(post: Post) {
        loadFeed(post, false)
    }
}
