package com.talrato.placey.ui.post

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.transition.TransitionManager

import com.talrato.app.AppLogger
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.R
import com.talrato.placey.base.FileUtils
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.widget.MyFrameLayout
import com.talrato.placey.ui.post.widget.VideoProgressIndicator
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.DotPrefixTextView
import com.talrato.placey.widget.RichTextView
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig

import java.io.File

open class PostPage<PageType> : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {

    @JvmField
    val videoController = PostVideoController(this)
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AppLogger.Logger.log(TAG, "PostPage.onReceive: component: ${intent.component}, extra: ${intent.extras?.keySet()}")
            // Only intents aimed at the sign-in activity purge the feed cache. A null component
            // compares as not equal.
            if (intent.component?.shortClassName.equals(".SignInActivity")) {
                FeedUtils.purgeCache(context)
            }
        }
    }
    private var onPageScrollListener: ((Int) -> Unit)? = null
    private var pageChangeListener: ((Int) -> Unit)? = null
    private var contentView: View? = null
    /** 在 post list 列表中的 index */
    private var position = 0
    /** 在 page list 列表中的 position */
    private var pageIndex = 0
    private var currentPost: Post? = null
    private var isVisibleToUser = false
    @JvmField
    var posts : ArrayList<Post> = arrayListOf()

    private fun expandDescription() {
        // Each animation object is shared by several views, so they fade in step over 200 ms.
        val alphaAnimationIn = AlphaAnimation(0f, 1f)
        alphaAnimationIn.duration = 200
        alphaAnimationIn.interpolator = LinearInterpolator()
        val alphaAnimationOut = AlphaAnimation(1f, 0f)
        alphaAnimationOut.duration = 200
        alphaAnimationOut.interpolator = LinearInterpolator()

        requireView().apply {
            findViewById<View>(R.id.maskView).visibility = View.VISIBLE
            findViewById<View>(R.id.maskClickView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.seeDescriptionTranslationTextView).visibility = View.VISIBLE
            findViewById<VideoProgressIndicator>(R.id.progressIndicator).setDrawMask(true)
            findViewById<FrameLayout>(R.id.geoinfo_view_container).visibility = View.INVISIBLE

            findViewById<View>(R.id.maskView).startAnimation(alphaAnimationIn)
            findViewById<TextView>(R.id.seeDescriptionTranslationTextView).startAnimation(alphaAnimationIn)
            findViewById<FrameLayout>(R.id.geoinfo_view_container).startAnimation(alphaAnimationOut)

            // Campaign posts owned by another user keep the functions layout visible.
            val isOtherOwnedCampaign = currentPost?.campaign?.inCampaign() == true && currentPost?.owner != UserConfig.currentUser()
            if (contentView?.visibility == View.VISIBLE) {
                hideUploadingViews()
                findViewById<FrameLayout>(R.id.uploadingLayout).startAnimation(alphaAnimationOut)
                findViewById<FrameLayout>(R.id.functionsLayout).visibility = View.INVISIBLE
                findViewById<FrameLayout>(R.id.functionsLayout).clearAnimation()
            } else {
                findViewById<FrameLayout>(R.id.uploadingLayout).clearAnimation()
                if (!isOtherOwnedCampaign) {
                    findViewById<FrameLayout>(R.id.functionsLayout).visibility = View.INVISIBLE
                    findViewById<FrameLayout>(R.id.functionsLayout).startAnimation(alphaAnimationOut)
                }
                // Each counter is faded only if it is visible now, so a hidden one does not flash
                // in during the fade-out.
                if (findViewById<AppTextView>(R.id.viewsCountTextView).visibility == View.VISIBLE) {
                    findViewById<AppTextView>(R.id.viewsCountTextView).visibility = View.INVISIBLE
                    findViewById<AppTextView>(R.id.viewsCountTextView).startAnimation(alphaAnimationOut)
                }
                if (findViewById<DotPrefixTextView>(R.id.likesCountTextView).visibility == View.VISIBLE) {
                    findViewById<DotPrefixTextView>(R.id.likesCountTextView).visibility = View.INVISIBLE
                    findViewById<DotPrefixTextView>(R.id.likesCountTextView).startAnimation(alphaAnimationOut)
                }
                if (findViewById<DotPrefixTextView>(R.id.repostsCountTextView).visibility == View.VISIBLE) {
                    findViewById<DotPrefixTextView>(R.id.repostsCountTextView).visibility = View.INVISIBLE
                    findViewById<DotPrefixTextView>(R.id.repostsCountTextView).startAnimation(alphaAnimationOut)
                }
            }
            val changeBounds = androidx.transition.c()
            changeBounds.a0(AccelerateDecelerateInterpolator())
            changeBounds.Y(200)

            // Runs 10 ms later, after the visibility changes above, and then lets the description
            // grow to unlimited lines inside the transition.
            postDelayedAction({
                updateDescription(true)
                TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.postBottomView), changeBounds)
                findViewById<RichTextView>(R.id.descriptionTextView).maxLines = Integer.MAX_VALUE
            }, 10)
        }
    }

    private fun animateTopMargin(targetMargin: Int, duration: Long) {
        // Starts from the current top margin, or 0 when the view or its margin params are missing.
        val initialMargin = (view?.findViewById<MyFrameLayout>(R.id.viewPost)?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?.toFloat() ?: 0f
        val animator = ValueAnimator.ofFloat(initialMargin, targetMargin.toFloat())
            .setDuration(duration)
        animator.addUpdateListener { valueAnimator ->
            val animatedValue = valueAnimator.animatedValue as Float
            // Frames only move when the params are RelativeLayout.LayoutParams; otherwise each
            // update does nothing.
            val layoutParams = view?.findViewById<MyFrameLayout>(R.id.viewPost)?.layoutParams as? RelativeLayout.LayoutParams
            layoutParams?.apply {
                topMargin = animatedValue.toInt()
                // A negative bottom margin equal to the top margin keeps the view's height fixed,
                // so it slides instead of shrinking; a top margin of 120 gives a bottom margin of
                // -120.
                bottomMargin = -this.topMargin
                view?.findViewById<MyFrameLayout>(R.id.viewPost)?.layoutParams = this
                view?.findViewById<MyFrameLayout>(R.id.viewPost)?.requestLayout()
            }
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {
            }

            // Both margins return to 0 at the end, whatever targetMargin was, so the view always
            // comes to rest at its normal position. A cancelled animation leaves the last frame's
            // margins in place.
            override fun onAnimationEnd(p0: Animator) {
                val layoutParams = view?.findViewById<MyFrameLayout>(R.id.viewPost)?.layoutParams as? ViewGroup.MarginLayoutParams
                layoutParams?.apply {
                    topMargin = 0
                    bottomMargin = 0
                    view?.findViewById<MyFrameLayout>(R.id.viewPost)?.layoutParams = this
                }
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationRepeat(p0: Animator) {
            }

        })
        animator.start()
    }

    private fun loadPhoto(post: Post?) {
        if (post == null || context == null) return
        val photoImageView = view?.findViewById<ImageView>(R.id.photoImageView) ?: return
        if (post.isSuggestUserPost) {
            photoImageView.setImageResource(R.drawable.post_suggest_bg)
            // The tag is cleared so the next real post never matches it and always reloads.
            photoImageView.tag = null
            return
        }

        // Ad text assets use postThumbnailId if set. Otherwise they borrow a neighbour's id,
        // previous before next, and fall back to the post's own id. The neighbours come from the
        // parent presenter by pageIndex, or else from posts by position.
        val id = if (post.campaign.isAdsTextAsset) {
            if (post.campaign.postThumbnailId != null)
                post.campaign.postThumbnailId!!
            else if (parentFragment is PostCubePresenter<*, *>)
                ((parentFragment as PostCubePresenter<*, *>).getPost(pageIndex - 1)?.id ?: (parentFragment as PostCubePresenter<*, *>).getPost(pageIndex + 1)?.id ?: post.id)
            else {
                // Out-of-range indexes give null. At position 0 only posts[1] can be used.
                val previousPost = if (position - 1 < posts.size && position - 1 >= 0) posts[position - 1] else null
                val nextPost = if (position + 1 < posts.size && position + 1 >= 0) posts[position + 1] else null
                (previousPost?.id ?: nextPost?.id ?: post.id)
            }
        } else
            post.id

        val stickerPath = if (post.campaign.isAdsTextAsset)
            FeedUtils.getStickerPath(requireContext(), id)
        else
            FeedUtils.getVideoSnapshotPath(post.displayResources)

        // Uses stickerPath when it is not empty, or else the sticker path for id.
        val defaultPath = when {
            stickerPath.isNotEmpty() -> stickerPath
            context != null -> FeedUtils.getStickerPath(requireContext(), id)
            else -> ""
        }

        val targetPath = if (stickerPath.isNotEmpty()) FileUtils.getUrlCacheFile(stickerPath).path else FileUtils.getPostThumbnailFile(id).path

        AppLogger.Logger.log(TAG, "loadPhoto { page: $pageIndex, feed: $id" + " url: $stickerPath" + " snapshotPath: $defaultPath} targetPath: $targetPath")
        // The tag holds the id of the image now shown, so the same non-ad post is not cleared and
        // redrawn. Ad text assets always reload.
        val needReloadImage = post.campaign.isAdsTextAsset || photoImageView.tag != id
        if (needReloadImage) {
            photoImageView.setImageDrawable(null)
            photoImageView.tag = id
            val file = File(targetPath)
            // A cached file older than 60000 ms, one minute, is deleted so the loader fetches it
            // again rather than using the stale copy.
            if (file.exists() && System.currentTimeMillis() - file.lastModified() > 60000) {
                file.delete()
            }
        }

        // The load runs even when no reload was needed, reading from targetPath.
        ImageLoader.with(context).apply {
            load(defaultPath)
            saveTo(targetPath)
            into(PhotoLoadListener(this@PostPage, id, post))
        }

        // 提前 load 下一个 feed 的封面图
        val nextPost = getPostAt(position + 1) ?: return
        val nextThumbnailPath = FeedUtils.getVideoSnapshotPath(nextPost.displayResources)
        val nextTargetPath = FileUtils.getVideoThumbResourceFile(nextPost.displayResources).path
        ImageLoader.with(context).apply {
            load(nextThumbnailPath)
            saveTo(nextTargetPath)
            into(EmptyBitmapTarget())
        }
    }

    private fun setupGeoinfo(post: Post) {
        GeoinfoView.showInLayer(
            this,
            R.id.geoinfo_view_container,
            post.geo,
            post,
            false,
            object : GeoinfoView.TransitionListener {
                override fun onTransitionStart(view: GeoinfoView, newState: Int) {
                    AppLogger.Logger.log(PostPage.getTag(), "GeoinfoView:onGeoinfoViewStatePreChanged: $newState")
                    // State 0 changes nothing at transition start.
                    if (newState == 0)
                        return

                    // State 3 hides the bottom view, turns looping on and passes false to
                    // setParentFlag. Every other nonzero state turns looping off and passes true,
                    // and leaves the bottom view as it is.
                    val on = newState == 3
                    if (on) {
                        this@PostPage.view?.findViewById<ConstraintLayout>(R.id.postBottomView)?.visibility = View.GONE
                    }
                    videoController.isLooping = on
                    setParentFlag(!on)
                }

                override fun onTransitionEnd(view: GeoinfoView, newState: Int) {
                    AppLogger.Logger.log(PostPage.getTag(), "GeoinfoView:onGeoinfoViewStateChanged: $newState")
                    when (newState) {
                        // State 0 leaves through onBackPressed and then resumes the current
                        // player.
                        0 -> {
                            onBackPressed()
                            TalratoPlayers.getInstance().current().resume(rootView)
                        }
                        2 -> {
                            // The bottom view is restored only while the fragment is still added.
                            if (isAdded)
                                this@PostPage.view?.findViewById<ConstraintLayout>(R.id.postBottomView)?.visibility = View.VISIBLE
                            // GeoInfo Analytics
                            activity?.let { activity ->
                                if (!screenName.isNullOrEmpty())
                                    Analytics.logScreenName(screen_name = screenName)
                                else
                                    Analytics.logActivityScreen(activity)
                            }

                            TalratoPlayers.getInstance().current().resume(rootView)
                        }
                        1 -> {
                            // The mini map is shown only when the show_geoinfo argument exists and
                            // is true.
                            if (arguments?.get("show_geoinfo") != null && arguments!!.getBoolean("show_geoinfo"))
                                view.showMiniMap = true

                            TalratoPlayers.getInstance().current().pause(rootView)
                        }
                        3 -> {
                            Analytics.logScreenName(screen_name = "GeoinfoView")
                            Analytics.logAction("GeoInfo", "Pan", post.id)
                            // Posts with cmpStatus 2 log the ad event, which carries no
                            // parameters.
                            if (post.cmpStatus == 2) Analytics.logEvent(
                                "AdGeoinfo_SwipeUp"
                            ) else Analytics.logEventWithParams(
                                "Geoinfo_SwipeUp",
                                bundleOf(
                                    "user_id" to (post.owner as User).id,
                                    "video_id" to post.id
                                )
                            )

                            TalratoPlayers.getInstance().current().pause(rootView)
                        }
                    }
                }
            })
    }

    interface PostsLoader<PageType> {
        fun loadPosts(page: Pagination<PageType>, l: (List<Post>) -> Unit)
    }

    interface PostsCallback<PageType> {
        fun onPostsLoaded(page: Pagination<PageType>, posts: List<Post>)
    }

    interface Callback {
        fun run()
    }

    companion object {
        private val TAG = PostPage::class.java.simpleName

        /**
         * Can be changed only through setEnabled.
         */
        var isReady = false
            private set

        fun setEnabled(enabled: Boolean) {
            isReady = enabled
        }

        fun getTag(): String {
            return TAG
        }
    }
}
