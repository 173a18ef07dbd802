package com.talrato.placey.ui.post

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.c
import androidx.transition.n
import com.talrato.app.logging.AppLogger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.widget.VideoProgressIndicator
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.TextDecorator
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.DotPrefixTextView
import com.talrato.placey.widget.ProgressWheel
import com.talrato.placey.widget.RichTextView
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig

open class PostPage<PageType> :
    LayerFragment(),
    PostCubePresenter.OnPostActionListener,
    ChitChatLayoutManager.ChatLayoutListener {

    companion object {
        val TAG: String = PostPage::class.java.simpleName

        /**
         * Kept in the companion object, so one flag is shared by every page instance.
         */
        private var enabled = false

        fun isEnabled(): Boolean {
            return enabled
        }

        fun setEnabled(enabled: Boolean) {
            Companion.enabled = enabled
        }
    }

    var pageChangeListener: ((Int) -> Unit)? = null

    private var descriptionLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var position = 0
    private var currentPost: Post? = null
    private var isPageActive = false
    private var showroomInfo: ShowroomInfo? = null
    private var adsContainer: View? = null
    private var contentView: View? = null
    private var overlayView: View? = null

    private fun showContent() {
        val fadeInAnimation = AlphaAnimation(0f, 1f)
        fadeInAnimation.duration = 200
        fadeInAnimation.interpolator = LinearInterpolator()

        val fadeOutAnimation = AlphaAnimation(1f, 0f)
        fadeOutAnimation.duration = 200
        fadeOutAnimation.interpolator = LinearInterpolator()

        requireView().findViewById<View>(R.id.maskView).visibility = View.GONE
        requireView().findViewById<View>(R.id.maskClickView).visibility = View.GONE
        requireView().findViewById<View>(R.id.seeDescriptionTranslationTextView).visibility = View.GONE

        requireView().findViewById<VideoProgressIndicator>(R.id.progressIndicator).drawMask = false

        requireView().findViewById<View>(R.id.geoinfo_view_container).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.maskView).startAnimation(fadeOutAnimation)
        requireView().findViewById<View>(R.id.seeDescriptionTranslationTextView).startAnimation(fadeOutAnimation)
        requireView().findViewById<View>(R.id.geoinfo_view_container).startAnimation(fadeInAnimation)

        // Campaign posts viewed by someone other than the owner keep the function buttons hidden.
        // The call-to-action layout takes their place.
        val showSponsorOrPromoter = currentPost?.campaign?.inCampaign() == true && currentPost?.owner != UserConfig.getUser()

        // True only once the uploading stub has been inflated and is still showing. A null
        // contentView counts as not uploading.
        val showUploading = contentView?.visibility == View.VISIBLE

        if (showUploading) {
            showUploadingState()
            requireView().findViewById<View>(R.id.uploadingLayout).startAnimation(fadeInAnimation)
            requireView().findViewById<View>(R.id.functionsLayout).clearAnimation()

        } else {
            requireView().findViewById<View>(R.id.uploadingLayout).clearAnimation()

            if (!showSponsorOrPromoter) {
                requireView().findViewById<View>(R.id.functionsLayout).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.functionsLayout).startAnimation(fadeInAnimation)
            }

            invalidateCounts()
            // The counts are refreshed first, so these checks see the visibility invalidateCounts
            // just set. Only visible counts fade in.
            if (requireView().findViewById<AppTextView>(R.id.viewsCountTextView).visibility == View.VISIBLE) {
                requireView().findViewById<View>(R.id.viewsCountTextView).startAnimation(fadeInAnimation)
            }
            if (requireView().findViewById<DotPrefixTextView>(R.id.likesCountTextView).visibility == View.VISIBLE) {
                requireView().findViewById<View>(R.id.likesCountTextView).startAnimation(fadeInAnimation)
            }
            if (requireView().findViewById<DotPrefixTextView>(R.id.repostsCountTextView).visibility == View.VISIBLE) {
                requireView().findViewById<View>(R.id.repostsCountTextView).startAnimation(fadeInAnimation)
            }
        }

        val transitionSet = c()
        transitionSet.a0(AccelerateDecelerateInterpolator())
        transitionSet.Y(200)
        postDelayedAction({
            n.a(requireView().findViewById<ConstraintLayout>(R.id.postBottomView), transitionSet)
            requireView().findViewById<RichTextView>(R.id.descriptionTextView).maxLines = 2
        }, 10)

        // Runs at 300 ms, after the 200 ms fades above have ended.
        postDelayedAction({
            updateDescription(false)
        }, 300)
    }

    private fun setupGeoinfo() {
        GeoinfoView.setup(this)
    }

    private fun updateActionLayouts() {
        invalidateCounts()

        requireView().findViewById<FrameLayout>(R.id.uploadingLayout).visibility = View.GONE

        val showSponsorOrPromoter = currentPost?.campaign?.inCampaign() == true && currentPost?.owner != UserConfig.getUser()
        if (showSponsorOrPromoter) {
            // INVISIBLE rather than GONE, so the hidden buttons still take up their space in the
            // layout.
            requireView().findViewById<FrameLayout>(R.id.functionsLayout).visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ctaLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(R.id.functionsLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ctaLayout).visibility = View.GONE
        }
    }

    private fun setHeaderPadding(hHeader: Int) {
        // The extra top margin is the status bar height minus hHeader. For example, 72 - 24 gives
        // 48, and a header with margin 0 moves down to 48. A negative result never passes the
        // check below.
        val statusBarHeight = DisplayUtils.getStatusBarHeight() - hHeader
        AppLogger.debug(TAG, "setHeaderPadding statusBarHeight:$statusBarHeight")
        val headerLayoutParams = requireView().findViewById<View>(R.id.headerView).layoutParams as ViewGroup.MarginLayoutParams
        // Only a margin smaller than that extra is raised. After one shift the margin is at least
        // the extra, so calling this again does not add it twice.
        if (headerLayoutParams.topMargin < statusBarHeight) {
            headerLayoutParams.topMargin = headerLayoutParams.topMargin + statusBarHeight
            requireView().findViewById<View>(R.id.headerView).layoutParams = headerLayoutParams

            val overlayLayoutParams = overlayView?.layoutParams as? ViewGroup.MarginLayoutParams
            if (overlayLayoutParams != null) {
                // The overlay gets the same shift as the header so the two stay aligned. If the
                // overlay is missing or has no margin params, only the header moves.
                overlayLayoutParams.topMargin += statusBarHeight
                overlayView!!.layoutParams = overlayLayoutParams
            }
        }
    }

    // 設定初始開啟的 page
    private fun setInitialPosition(pos: Int) {
        AppLogger.debug(TAG, "- set initial position: $pos")
        position = pos
    }

    private fun showUploadFailed(post: Post) {
        // A ViewStub can be inflated only once, so the inflated view is kept and reused on later
        // calls. Throws if the fragment has no view yet.
        if (adsContainer == null) {
            adsContainer = view!!.findViewById<ViewStub>(R.id.postUploadFailedViewStub).inflate()
        }

        adsContainer?.apply {
            visibility = View.VISIBLE
            setOnClickListener(PublishClickListener(this, this@PostPage, post))

            findViewById<View>(R.id.ffLeftLayout).setOnClickListener { v -> openContextMenu2(v) }
        }

        view?.findViewById<AppImageView>(R.id.uploadFailedMoreBtn)?.setOnClickListener { v ->
            // status 2 marks an ad post
            if (post.cmpStatus == 2) {
                Analytics.track("AdPost_MoreClick")
            } else {
                Analytics.track("Post_MoreClick")
            }

            openContextMenu2(v)

            // Cleared after the menu opens. The player presenter then gets this page's listener
            // again.
            contextMenuUsed = false
            TalratoPlayers.getInstance().presenter.onPageChange = pageChangeListener
        }
    }

    private fun showUploading(post: Post) {
        if (contentView == null) {
            contentView = view!!.findViewById<ViewStub>(R.id.postUploadingViewStub).inflate()
        }

        contentView?.apply {
            visibility = View.VISIBLE

            Publisher.getInstance(requireContext()).getTask(post.id)?.let {
                // Task progress is scaled by 3.6, so 50 becomes 180 and 100 becomes 360. With no
                // publish task for this post, the wheel resets to 0 rather than keeping an older
                // value.
                findViewById<ProgressWheel>(R.id.progress_wheel).progress = (it.progress * 3.6f).toInt()
            } ?: run {
                findViewById<ProgressWheel>(R.id.progress_wheel).progress = 0
            }
        }
    }

    private fun updateCommentHint(post: Post) {
        val feedbackCount = post.count.replies
        // Zero or a negative count shows the plain hint with no number.
        if (feedbackCount > 0) {
            view?.findViewById<AppTextView>(R.id.commentTextView)?.hint = getString(R.string.comment_with, "${TextDecorator.formatCompactNumber(feedbackCount)}")
        } else {
            view?.findViewById<AppTextView>(R.id.commentTextView)?.hint = getString(R.string.comment)
        }
    }

    private fun invalidateCounts() {
        // With no current post, the count views are left unchanged.
        currentPost?.let {
            invalidateViewsCount(it)
            invalidateLikesCount(it)
            invalidateRepostCount(it)
        }
    }

    private var contextMenuUsed = false

    private fun updateCta(post: Post) {
        view?.findViewById<LinearLayout>(R.id.ctaLayout)?.apply {
            clearAnimation()
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.VISIBLE

            context?.let {
                // An empty action type leaves the button text as it was.
                if (post.actionType.isNotEmpty()) {
                    try {
                        // The label is looked up by name from the action type. An unknown type
                        // falls back to the first sponsor label instead of throwing.
                        val id = DisplayUtils.getResourceId(it, "string", "post_sponsor_button_" + post.actionType)
                        findViewById<AppTextView>(R.id.ctaTextView).text = it.getString(id)
                    } catch (exception: Resources.NotFoundException) {
                        findViewById<AppTextView>(R.id.ctaTextView).text = it.getString(R.string.post_sponsor_button_01)
                    }
                }
            }

            setOnClickListener(AdCtaClickListener(this, this@PostPage, post))
        }

        // text and icon color
        view?.findViewById<AppTextView>(R.id.ctaTextView)?.apply {
            setTextColor(resources.getColor(R.color.label_dark_l1))
        }
        view?.findViewById<AppImageView>(R.id.ctaImageView)?.apply {
            imageTintList = ColorStateList.valueOf(resources.getColor(R.color.label_dark_l1))
        }
    }

    interface Callback {
        fun run()
    }

    interface PostsCallback<PageType> {
        fun onPostsLoaded(pagination: Pagination<PageType>, posts: List<Post>)
    }

    interface PostsLoader<PageType> {
        fun loadPosts(pagination: Pagination<PageType>, callback: (List<Post>) -> Unit)
    }
}
