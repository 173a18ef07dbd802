package com.talrato.placey.ui.post

import android.content.res.ColorStateList
import android.support.rastermill.FrameSequenceImageView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.talrato.app.log.AppLogger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.widget.MyFrameLayout
import com.talrato.placey.ui.post.widget.VideoProgressIndicator
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.RichTextView
import com.talrato.placey.widget.UserIconView
import com.talrato.placey.widget.color.BizColorIcon
import com.talrato.placey.widget.gradient.GradientView
import com.talrato.placey.widget.styled.NewLikeButton
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DensityUtils
import com.talrato.placey.util.DisplayUtils
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig

/**
 * A page of the post viewer showing one post, or the suggested-users board.
 */
open class PostPage<PageType> : LayerFragment(), PostCubePresenter.Listener, ChitChatLayoutManager.Listener {

    companion object {
        val TAG: String = PostPage::class.java.simpleName

        var enabled: Boolean = true
    }

    /**
     * Loads posts for a page and delivers them through postsCallback.
     */
    interface PostsLoader<PageType> {
        fun loadPosts(
            pagination: Pagination<PageType>,
            postsCallback: (List<Post>) -> Unit
        )
    }

    /**
     * Receives loaded posts along with the page they were requested for, which may be null.
     */
    fun interface PostsCallback<PageType> {
        fun onPostsLoaded(prevpage: Pagination<PageType?>?, posts: MutableList<Post>)
    }

    interface Callback {
        fun run()
    }

    private var positionListener: ((Int) -> Unit)? = null

    private var adsContainer: View? = null

    private var contentView: View? = null

    private var isVisibleToUser = false

    private var hasStarted = false

    private var currentPost: Post? = null

    /**
     * Volatile because it can be read and written from more than one thread. It is cleared at the
     * end of binding a regular post.
     */
    @Volatile
    private var feedLoading = false

    @JvmField
    val videoController: PostVideoController<PageType> = PostVideoController(this)

    private var demoMode = false

    private var overlayView: View? = null

    /**
     * Subtracted from the status bar height when the suggestion overlay is first placed.
     */
    private var baseTopMargin: Int = 0

    /**
     * Holds the pending one-shot description listener, or null once it has fired.
     */
    private var descriptionLayoutListener: OnGlobalLayoutListener? = null

    /**
     * Shows or hides the page's views for [post]: the suggested-users board
     * for a suggest-user post, otherwise the post content with its actions.
     */
    private fun invalidateFeedContent(post: Post?) {
        // Does nothing before the fragment is attached or when there is no post.
        if (!isAdded() || null == post) {
            return
        }

        // demo content for a text-ad campaign post
        if (demoMode) {
            // Overwrites fields of the passed post itself, so the checks below see cmpStatus 2 and
            // take the ad branch.
            post.cmpId = "-1"
            post.cmpStatus = 2
            post.actionType = "01"
            post.bizUrl = "www.google.com"
            post.cmpOwner = post.owner
            post.msg = "Come try out our new flavors! Honey rosemary and mint."
            post.campaign.cmpType = 2
        }

        val viewTop: RelativeLayout = findViewCached(R.id.viewTop) as RelativeLayout
        // The top bar is hidden for the suggested-users board and shown for regular posts.
        viewTop.visibility = if (post.isSuggestUserPost) View.GONE else View.VISIBLE

        if (post.isSuggestUserPost) {
            AppLogger.debug(TAG, "invalidateFeedContent instream_suggestion")
            val ctaLayout: LinearLayout = findViewCached(R.id.ctaLayout) as LinearLayout
            ctaLayout.visibility = View.GONE
            showTextAds(post, false)

            // The overlay is inflated and shifted only once. Because of that, the status-bar
            // offset is not added again on later calls. Example: a 72 px status bar with
            // baseTopMargin 24 moves the overlay down by 48 px.
            if (overlayView == null) {
                overlayView = findOrInflateSuggestion()
                val lp = overlayView?.layoutParams
                if (lp is ViewGroup.MarginLayoutParams) {
                    lp.topMargin += DisplayUtils.getStatusBarHeight() - baseTopMargin
                    overlayView!!.layoutParams = lp
                }
            }

            // A new listener is added on every call for a suggest-user post. Each one removes
            // itself only through the check at the end of its body.
            overlayView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
                OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val suggestTextLayout =
                        findViewCached(R.id.suggest_textLayout) as FrameLayout?
                    val suggestion1 = findViewCached(R.id.suggestion1)
                    val suggestion2 = findViewCached(R.id.suggestion2)
                    val suggestion3 = findViewCached(R.id.suggestion3)
                    val refreshSuggestion =
                        findViewCached(R.id.refresh_suggestion) as ImageView?

                    if (suggestTextLayout == null || suggestion1 == null || suggestion2 == null || suggestion3 == null || refreshSuggestion == null) {
                        return
                    }

                    AppLogger.debug(
                        TAG, "invalidateFeedContent suggest_textLayout.bottom:${suggestTextLayout.bottom} suggestion1.top:${suggestion1.top} suggestion3.bottom:${suggestion3.bottom} refresh_suggestion.top:${refreshSuggestion.top}"
                    )

                    // A zero edge means the view has not been laid out yet. In that case the
                    // listener stays registered and tries again on the next layout pass.
                    if (suggestTextLayout.bottom > 0 && suggestion1.top > 0 && suggestion3.bottom > 0 && refreshSuggestion.top > 0) {
                        val offsetT = (suggestion1.top - suggestTextLayout.bottom)
                        val offsetB = (refreshSuggestion.top - suggestion3.bottom)

                        AppLogger.debug(
                            TAG,
                            "invalidateFeedContent offsetT:$offsetT offsetB:$offsetB"
                        )

                        showTextAds(post)

                        val diff = DensityUtils.dpToPx(12)
                        // Cards are resized only when either gap, above the first card or below
                        // the third, falls outside the range diff to 2 * diff. Example: at a
                        // density where diff is 24 px, gaps of 30 and 40 px are left alone, but a
                        // 50 px gap triggers the resize.
                        if (offsetT < diff || offsetB < diff || offsetT > diff * 2 || offsetB > diff * 2) {
                            val width1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_width_big)
                            val height1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_height_big)
                            val icon1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_icon_size_big)
                            val bi1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_bizicon_size)
                            val p1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_post_size_big)
                            val ph1 =
                                resources.getDimensionPixelSize(R.dimen.suggestion_board_post_height_big)
                            val cardsHeight = resources.getDimensionPixelSize(
                                R.dimen.suggestion_board_height_big
                            ) * 3

                            // ratio of the free space to the cards' full height
                            val p =
                                ((refreshSuggestion.top - suggestTextLayout.bottom) - diff * 4) / cardsHeight.toFloat()
                            // Icon factor. The icon loses the same pixel amount the card height
                            // loses, so it shrinks faster in ratio than the card. Example: height1
                            // 400, icon1 200 and p 0.75 mean the card loses 100 px, so i = (200 -
                            // 100) / 200 = 0.5. The value drops below zero once height1 * (1 - p)
                            // exceeds icon1.
                            val i =
                                (icon1 - height1 * (1 - p)) / icon1
                            val w = width1 * p
                            val h = (height1 * p).toInt()

                            suggestion1.layoutParams.width = w.toInt()
                            suggestion1.layoutParams.height = h

                            val margins =
                                suggestion1.layoutParams as? ViewGroup.MarginLayoutParams

                            // suggestion1 gets a bottom margin of one card height plus one gap.
                            // suggestion3 gets the same value as a top margin below.
                            margins?.bottomMargin =
                                diff + suggestion1.layoutParams.height

                            val postLayout1 =
                                suggestion1.findViewById<View>(R.id.postLayout)
                            postLayout1.layoutParams.width = (p1 * p).toInt()
                            val f = (ph1 * p).toInt()
                            suggestion1.findViewById<View>(R.id.userPost_up).layoutParams.height = f
                            suggestion1.findViewById<View>(R.id.userPost_down).layoutParams.height =
                                f


                            val iconLayout1 =
                                suggestion1.findViewById<View>(R.id.iconLayout)
                            iconLayout1.layoutParams.width = (icon1 * i).toInt()
                            // The icon layout is 20dp taller than it is wide.
                            iconLayout1.layoutParams.height =
                                iconLayout1.layoutParams.width + DensityUtils.dpToPx(
                                    20
                                )

                            suggestion1.findViewById<View>(R.id.userIconLayout).layoutParams.height =
                                (icon1 * i).toInt()

                            val userIconView =
                                suggestion1.findViewById<UserIconView>(R.id.userIconView)
                            userIconView.layoutParams.height = (icon1 * i).toInt()

                            val bizColorIcon1 =
                                suggestion1.findViewById<BizColorIcon>(R.id.bizColorIcon)
                            bizColorIcon1.layoutParams.width = (bi1 * i).toInt()
                            bizColorIcon1.layoutParams.height = (bi1 * i).toInt()

                            // suggestion2 and suggestion3 copy sizes from suggestion1's layout
                            // params, which have just been set. suggestion1 must therefore be
                            // sized first.
                            suggestion2.layoutParams.width = suggestion1.layoutParams.width
                            suggestion2.layoutParams.height =
                                suggestion1.layoutParams.height
                            suggestion2.findViewById<View>(R.id.postLayout).layoutParams.width =
                                suggestion1.findViewById<View>(R.id.postLayout).layoutParams.width
                            suggestion2.findViewById<View>(R.id.userPost_up).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userPost_up).layoutParams.height
                            suggestion2.findViewById<View>(R.id.userPost_down).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userPost_down).layoutParams.height
                            suggestion2.findViewById<View>(R.id.iconLayout).layoutParams.width =
                                suggestion1.findViewById<View>(R.id.iconLayout).layoutParams.width
                            suggestion2.findViewById<View>(R.id.iconLayout).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.iconLayout).layoutParams.height
                            suggestion2.findViewById<View>(R.id.userIconLayout).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userIconLayout).layoutParams.height
                            suggestion2.findViewById<View>(R.id.userIconView).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userIconView).layoutParams.height
                            suggestion2.findViewById<View>(R.id.bizColorIcon).layoutParams.width =
                                suggestion1.findViewById<View>(R.id.bizColorIcon).layoutParams.width
                            suggestion2.findViewById<View>(R.id.bizColorIcon).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.bizColorIcon).layoutParams.height

                            suggestion3.layoutParams.width = suggestion1.layoutParams.width
                            suggestion3.layoutParams.height =
                                suggestion1.layoutParams.height

                            val margins2 =
                                suggestion3.layoutParams as? ViewGroup.MarginLayoutParams

                            margins2?.topMargin =
                                diff + suggestion1.layoutParams.height

                            suggestion3.findViewById<View>(R.id.postLayout).layoutParams.width =
                                suggestion1.findViewById<View>(R.id.postLayout).layoutParams.width
                            suggestion3.findViewById<View>(R.id.userPost_up).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userPost_up).layoutParams.height
                            suggestion3.findViewById<View>(R.id.userPost_down).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userPost_down).layoutParams.height
                            suggestion3.findViewById<View>(R.id.iconLayout).layoutParams.width =
                                suggestion1.findViewById<View>(R.id.iconLayout).layoutParams.width
                            suggestion3.findViewById<View>(R.id.iconLayout).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.iconLayout).layoutParams.height
                            suggestion3.findViewById<View>(R.id.userIconLayout).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userIconLayout).layoutParams.height
                            suggestion3.findViewById<View>(R.id.userIconView).layoutParams.height =
                                suggestion1.findViewById<View>(R.id.userIconView).layoutParams.height
                            val bizColorIcon3 =
                                suggestion3.findViewById<BizColorIcon>(R.id.bizColorIcon)
                            bizColorIcon3.layoutParams.width =
                                suggestion1.findViewById<View>(R.id.bizColorIcon).layoutParams.width
                            bizColorIcon3.layoutParams.height =
                                suggestion1.findViewById<View>(R.id.bizColorIcon).layoutParams.height

                            AppLogger.debug(
                                TAG,
                                "invalidateFeedContent cardsHeight:$cardsHeight ratio:$p new width:${suggestion1.layoutParams.width} new height:${suggestion1.layoutParams.height}"
                            )

                            // distribute margin again
                            val marginTop = refreshSuggestion.top + refreshSuggestion.paddingTop
                            // Despite its name, this is the bottom of the three-card stack: the
                            // text bottom, four gaps and three card heights. marginTop2 is the
                            // space left between that stack and the refresh icon's content.
                            // Example: refresh top 1100 plus padding 10, text bottom 100, diff 24
                            // and h 300 give 1110 - 1096 = 14.
                            val marginLeft = suggestTextLayout.bottom + diff * 4 + h * 3
                            var marginTop2 = marginTop - marginLeft
                            val marginTop3 = marginTop2 + refreshSuggestion.paddingBottom

                            // When the leftover space plus the refresh icon's bottom padding
                            // exceeds viewPost's bottom padding, the two are averaged. Otherwise
                            // only the bottom padding is added. viewPost must exist here, because
                            // !! throws otherwise.
                            val viewPost = findViewCached(R.id.viewPost) as MyFrameLayout?
                            if (marginTop3 > viewPost!!
                                    .paddingBottom
                            ) {
                                val viewPost1 =
                                    findViewCached(R.id.viewPost) as MyFrameLayout?
                                marginTop2 = (marginTop2 + refreshSuggestion.paddingBottom + viewPost1!!.paddingBottom) / 2
                            } else {
                                marginTop2 += refreshSuggestion.paddingBottom
                            }

                            val paddingLeft = refreshSuggestion.paddingLeft
                            val paddingRight = refreshSuggestion.paddingRight

                            val viewPost2 =
                                findViewCached(R.id.viewPost) as MyFrameLayout?
                            refreshSuggestion.setPadding(
                                paddingLeft, marginTop2, paddingRight,
                                (marginTop2 - viewPost2!!.paddingBottom).coerceAtLeast(0)
                            )

                            // re-layout
                            suggestion1.findViewById<View>(R.id.userPost_up).requestLayout()
                            suggestion1.findViewById<View>(R.id.userPost_down).requestLayout()
                            suggestion1.findViewById<View>(R.id.userIconView).requestLayout()
                            suggestion1.findViewById<View>(R.id.bizColorIcon).requestLayout()

                            // One-shot listener. The card is made visible only once its measured
                            // width equals the requested width, and the listener is removed only
                            // then. A card that is GONE stays GONE.
                            if (suggestion1.visibility != View.GONE) {
                                suggestion1.viewTreeObserver
                                    .addOnGlobalLayoutListener(object :
                                        OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            val suggestion1 =
                                                findViewCached(R.id.suggestion1)
                                            if (suggestion1?.width == suggestion1?.layoutParams?.width) {
                                                // set visible only after correct layout
                                                if (findViewCached(
                                                        R.id.suggestion1
                                                    )?.visibility != View.GONE
                                                ) findViewCached(
                                                    R.id.suggestion1
                                                )?.visibility = View.VISIBLE
                                                findViewCached(R.id.suggestion1)?.viewTreeObserver
                                                    ?.removeOnGlobalLayoutListener(
                                                        this
                                                    )
                                            }
                                        }
                                    })
                            }
                            suggestion2.findViewById<View>(R.id.userPost_up).requestLayout()
                            suggestion2.findViewById<View>(R.id.userPost_down).requestLayout()
                            suggestion2.findViewById<View>(R.id.userIconView).requestLayout()
                            suggestion2.findViewById<View>(R.id.bizColorIcon).requestLayout()
                            if (findViewCached(
                                    R.id.suggestion2
                                )?.visibility != View.GONE
                            ) {
                                findViewCached(R.id.suggestion2)
                                    ?.viewTreeObserver
                                    ?.addOnGlobalLayoutListener(object :
                                        OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            val suggestion =
                                                findViewCached(R.id.suggestion2)
                                            if (suggestion?.width == suggestion?.layoutParams?.width) {
                                                // set visible only after correct layout
                                                if (findViewCached(
                                                        R.id.suggestion2
                                                    )?.visibility != View.GONE
                                                ) findViewCached(
                                                    R.id.suggestion2
                                                )?.visibility = View.VISIBLE
                                                findViewCached(R.id.suggestion2)?.viewTreeObserver
                                                    ?.removeOnGlobalLayoutListener(
                                                        this
                                                    )
                                            }
                                        }
                                    })
                            }
                            suggestion3.findViewById<View>(R.id.userPost_up).requestLayout()
                            suggestion3.findViewById<View>(R.id.userPost_down).requestLayout()
                            suggestion3.findViewById<View>(R.id.userIconView).requestLayout()
                            suggestion3.findViewById<View>(R.id.bizColorIcon).requestLayout()
                            if (findViewCached(
                                    R.id.suggestion3
                                )?.visibility != View.GONE
                            ) {
                                findViewCached(R.id.suggestion3)!!
                                    .viewTreeObserver
                                    .addOnGlobalLayoutListener(object :
                                        OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            val suggestion =
                                                findViewCached(R.id.suggestion3)
                                            if (suggestion?.width == suggestion?.layoutParams?.width) {
                                                // set visible only after correct layout
                                                if (findViewCached(
                                                        R.id.suggestion3
                                                    )?.visibility != View.GONE
                                                ) findViewCached(
                                                    R.id.suggestion3
                                                )?.visibility = View.VISIBLE
                                                findViewCached(R.id.suggestion3)?.viewTreeObserver
                                                    ?.removeOnGlobalLayoutListener(
                                                        this
                                                    )
                                            }
                                        }
                                    })
                            }
                        }

                        // Removed only after a pass with all four edges positive, so the resize
                        // runs at most once for each registration. A missing view at the early
                        // return above also leaves the listener in place.
                        overlayView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                }
            })

            if (overlayView != null) overlayView?.visibility = View.VISIBLE

            val texture: TextureView = findViewCached(R.id.textureView) as TextureView
            texture.visibility = View.GONE
            val postBottomView: ConstraintLayout =
                findViewCached(R.id.postBottomView) as ConstraintLayout
            postBottomView.visibility = View.GONE
            val topGridientView: View = findViewCached(R.id.topGridientView) as GradientView
            topGridientView.visibility = View.GONE
            val bottomGridientView: View = findViewCached(R.id.bottomGridientView) as GradientView
            bottomGridientView.visibility = View.GONE

            // Tapping refresh on the board calls showTextAds with false.
            val refreshSuggestion: ImageView =
                findViewCached(R.id.refresh_suggestion) as ImageView
            refreshSuggestion.setOnClickListener { v: View? -> showTextAds(post, false) }

            val progressIndicator: VideoProgressIndicator =
                findViewCached(R.id.progressIndicator) as VideoProgressIndicator
            progressIndicator.setPost(post)

            // Everything below applies only to regular posts.
            return
        }

        if (overlayView != null) overlayView!!.visibility = View.GONE
        val texture: TextureView = findViewCached(R.id.textureView) as TextureView
        texture.visibility = View.VISIBLE
        val postBottomView: ConstraintLayout =
            findViewCached(R.id.postBottomView) as ConstraintLayout
        postBottomView.visibility = View.VISIBLE
        val topGridientView: View = findViewCached(R.id.topGridientView) as GradientView
        topGridientView.visibility = View.VISIBLE
        val bottomGridientView: View = findViewCached(R.id.bottomGridientView) as GradientView
        bottomGridientView.visibility = View.VISIBLE

        val closeButton: ImageButton = findViewCached(R.id.closeButton) as ImageButton
        // The close button is hidden when this page sits inside a Geoinfo view.
        closeButton.visibility = if (GeoinfoView.isInsideGeoinfo(this)) View.GONE else View.VISIBLE

        val headerView: View = findViewCached(R.id.headerView)!!
        headerView.visibility = View.VISIBLE

        invalidateHeader(post)

        val privateIconImageView: ImageView =
            findViewCached(R.id.privateIconImageView) as ImageView
        privateIconImageView.visibility = if (post.isPrivate) View.VISIBLE else View.GONE

        // Reads currentPost, not post. This throws unless currentPost is set and its cmpOwner is a
        // User.
        AppLogger.info(
            TAG, "id: " + (currentPost!!.cmpOwner as User).id + " cmpStatus: " + post.cmpStatus + " uploadFromWeb: " + post.campaign.uploadFromWeb()
        )
        // The ad layout is used only for cmpStatus 2 with a non-empty owner id, and only when the
        // post is not the current user's own. The current user's own ads get the regular layout.
        if (post.cmpStatus == 2 && (currentPost!!.cmpOwner as User).id.isNotEmpty() && currentPost!!.owner != UserConfig.currentUser()) {
            showTextAds(post, post.campaign.isAdsTextAsset)
            invalidateViewInsights(post)

            val functionsLayout: FrameLayout =
                findViewCached(R.id.functionsLayout) as FrameLayout
            // INVISIBLE rather than GONE, so the actions keep their layout space while hidden.
            functionsLayout.visibility = View.INVISIBLE
        } else {
            val ctaLayout: LinearLayout = findViewCached(R.id.ctaLayout) as LinearLayout
            ctaLayout.visibility = View.GONE
            showTextAds(post, false)
            val functionsLayout: FrameLayout =
                findViewCached(R.id.functionsLayout) as FrameLayout
            functionsLayout.visibility = View.VISIBLE
        }

        // Cleared once the regular post content has been bound.
        feedLoading = false
        // One-shot listener for the description. It is removed before updateDescription runs, so
        // the update happens once per registration even if it triggers another layout. The field
        // is cleared after it fires.
        descriptionLayoutListener =
            object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val view: RichTextView? =
                        findViewCached(R.id.descriptionTextView) as RichTextView?
                    if (view == null) {
                        return
                    }

                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    updateDescription(false)
                    descriptionLayoutListener = null
                }
            }

        val descriptionTextView: RichTextView =
            findViewCached(R.id.descriptionTextView) as RichTextView
        descriptionTextView.viewTreeObserver
            .addOnGlobalLayoutListener(descriptionLayoutListener)

        val likeButton: NewLikeButton = findViewCached(R.id.likeButton) as NewLikeButton
        likeButton.setPost(post)
        likeButton.setSelected(post.isFavorite)
        // Tells the video controller whether the app-rater prompt is showing.
        likeButton.setAppRaterCallback { showing: Boolean ->
            videoController.setAppRaterShowing(showing)
        }
        // The analytics event is logged before the like is toggled, with separate names for ad
        // posts, meaning cmpStatus 2.
        likeButton.setOnClickListener {
            if (post.cmpStatus == 2) Analytics.logEvent(
                "AdPost_Like"
            ) else Analytics.logEvent("Post_Like")
            toggleLike()
        }
        likeButton.setVisibility(View.VISIBLE)
        // Redraws the header only when the callback supplies a non-null updated post.
        likeButton.setResetCountTextCallback { updated ->
            if (null != updated) {
                invalidateHeader(updated)
            }
        }

        val likeAnimationView: FrameSequenceImageView =
            findViewCached(R.id.likeAnimationView) as FrameSequenceImageView
        // Tapping the like animation hides it.
        likeAnimationView.setOnClickListener { likeAnimationView.visibility = View.GONE }
        likeAnimationView.setVisibility(View.GONE)

        val owner = currentPost!!.owner
        // For the current user's own post, privacy is read from the current user's config rather
        // than from the owner object.
        val userConfig = if (owner.isMe) UserConfig.currentUser() else owner

        // A private post or a private account gets the dimmed share tint. This branch sets no
        // click listener on shareLayout.
        if (currentPost!!.isPrivate || userConfig.isPrivate) {
            val shareImage: ImageView =
                findViewCached(R.id.shareImage) as ImageView
            shareImage.setImageTintList(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!, R.color.label_dark_l3
                    )
                )
            )
        } else {
            val shareImage: ImageView =
                findViewCached(R.id.shareImage) as ImageView
            shareImage.setImageTintList(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!, R.color.label_dark_l1
                    )
                )
            )

            val shareLayout: FrameLayout =
                findViewCached(R.id.shareLayout) as FrameLayout
            // The listener reads currentPost when the button is clicked, not the post bound at
            // this call. It logs and opens the share dialog only while the fragment is added.
            shareLayout.setOnClickListener { v: View? ->
                if (isAdded()) {
                    if (currentPost != null
                        && currentPost?.cmpStatus == 2
                    ) Analytics.logEvent("AdPost_ShareClick")
                    else Analytics.logEvent("Post_ShareClick")
                }

                if (!isAdded()) {
                    return@setOnClickListener
                }
                SharePostDialogFragment.newInstance(
                    currentPost as Post,
                    SharePostDialogFragment.ShareChannel.INSTANT_MESSAGE
                ).show(parentFragmentManager, "postOptions")
            }
        }

        val moreButtonLayout: AppImageView =
            findViewCached(R.id.moreButtonLayout) as AppImageView
        // Opening the menu also stops loading-more and pauses this page's player, identified by
        // its tag.
        moreButtonLayout.setOnClickListener { v ->
            if (post.cmpStatus == 2) Analytics.logEvent(
                "AdPost_MoreClick"
            )
            else Analytics.logEvent("Post_MoreClick")

            openMenu(v)

            setLoadingMore(false)

            TalratoPlayers.getInstance().getPlayer().pause(getPlayerTag())
        }

        val commentTextView: AppTextView =
            findViewCached(R.id.commentTextView) as AppTextView
        commentTextView.setOnClickListener { _: View? ->
            if (post.cmpStatus == 2) Analytics.logEvent(
                "AdPost_Comment_Bar"
            )
            else Analytics.logEvent("Post_Comment_Bar")

            openCommentsPageSimple(post, true)
        }

        invalidateUserInfo(post)
        invalidateLayout()
        invalidateGeoinfo(post)
        invalidateUserInfo(post)

        // There are three states. A failed task shows the ads container and hides the content.
        // Uploading hides the ads container and leaves contentView as it is. Otherwise both are
        // hidden and the function view is shown.
        if (hasFailedTask(post)) {
            AppLogger.verbose(TAG, "* Feed ${post.id} has a failed task.")
            showFailedState(post)

            if (null != adsContainer) {
                adsContainer!!.visibility = View.VISIBLE
            }

            if (null != contentView) {
                contentView!!.visibility = View.GONE
            }

            showUploadingState()
        } else if (isUploading(post)) {
            AppLogger.verbose(TAG, "* Feed ${post.id} is uploading ...")

            showUploadingProgress(post)

            if (null != adsContainer) {
                adsContainer!!.visibility = View.GONE
            }

            this.showUploadingState()
        } else {
            AppLogger.verbose(TAG, "invalidateFeedContent: show function view")

            if (null != adsContainer) {
                adsContainer!!.visibility = View.GONE
            }

            if (null != contentView) {
                contentView!!.visibility = View.GONE
            }

            showFunctionView()
        }

        // The repost layout and the progress indicator are updated in every state for regular
        // posts.
        invalidateRepostLayout(post)

        val progressIndicator: VideoProgressIndicator =
            findViewCached(R.id.progressIndicator) as VideoProgressIndicator
        progressIndicator.setPost(post)
    }

}
