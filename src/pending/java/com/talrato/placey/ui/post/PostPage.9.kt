package com.talrato.placey.ui.post

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.talrato.app.function.Consumer
import com.talrato.app.log.AppLogger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.ui.post.view.commentview.NewCommentView
import com.talrato.placey.ui.profile.showroom.ShowroomPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.DotPrefixTextView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ApiErrorReporter
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.ShowroomApi
import com.google.android.material.snackbar.Snackbar
import org.parceler.Parcels

/**
 * Each instance keeps its own position, page and translation state, but the enabled flag in the
 * companion is one value shared by every PostPage.
 */
open class PostPage<PageType> : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {

    companion object {
        val TAG: String = PostPage::class.java.simpleName

        private var isEnabled: Boolean = false

        fun isEnabled(): Boolean {
            return isEnabled
        }

        fun setEnabled(enabled: Boolean) {
            isEnabled = enabled
        }
    }

    private var position: Int = 0
    private var pageIndex: Int = 0
    private var isVisibleToUser: Boolean = false
    private var hasStarted: Boolean = false
    private var currentPageIndex: Int = 0
    private var pageChangeListener: ((Int) -> Unit)?= null
    @JvmField
    var posts: ArrayList<Post> = ArrayList()

    private var feedCount: Int = 0
    @Volatile
    private var feedLoading: Boolean = false

    private var adsContainer: View? = null
    private var currentPost: Post? = null

    lateinit var videoController: PostVideoController<PageType>
    private var commentView: NewCommentView? = null


    // description translation states compared against currentPageIndex
    private var cubeFaceCurrent = 1
    private val cubeFacePrev = 0
    private val cubeFaceNext = 2

    /**
     * Returns true when there is no context, which skips the check, or when the terms were already
     * accepted. Otherwise it shows the welcome dialog, pauses playback and returns false, so the
     * caller must not continue its action.
     */
    private fun checkLoginTermsOk(callback: () -> Unit = { }, showWelcomeAfterLogin: Boolean = true): Boolean {
        if (context == null) return true

        if (!ServiceRegistry.getInstance(context).accountManager.getSettings().isLoginTermsOk()) {
            videoController.setLooping(true)
            showMessageDialog(
                createWelcomeDialog(context!!, Consumer {
                    ServiceRegistry.getInstance(context).accountManager.getSettings().setLoginTermsOk(true)
                    videoController.setLooping(false)

                    // The fragment may have been detached while the dialog was open. The callback
                    // then never runs, but the terms flag is still saved.
                    if (isAdded) {
                        callback()
                    }

                    // Playback resumes only when asked, so a caller passing false leaves the
                    // player paused after acceptance.
                    if (showWelcomeAfterLogin) {
                        TalratoPlayers.getInstance().getPlayer().resume((getPlayerOwner()))
                    }
                })
            )
            TalratoPlayers.getInstance().getPlayer().pause((getPlayerOwner()))
            return false
        }

        return true
    }

    private fun showRepostResult(result: Boolean) {
        if(result) {
            val msg = getString(R.string.reposted)
            showAlert(msg)
        } else {
            val msg = getString(R.string.repost_canceled)
            showAlert(msg)
        }
    }

    private fun onDescriptionClick() {
        AppLogger.debug(TAG, "onDescriptionClick");
        val maskView = requireView().findViewById<View>(R.id.maskView)
        // With the mask showing, a tap on the description acts as a tap on the mask instead of
        // expanding again.
        if(maskView.visibility == View.VISIBLE) {
            onMaskViewClick()
        } else {
            videoController.setLooping(true)
            expandDescription()
        }
    }

    private fun showUploadingState() {
        requireView().findViewById<AppTextView>(R.id.viewsCountTextView).visibility = View.GONE

        val likesCountTextView = requireView().findViewById<DotPrefixTextView>(R.id.likesCountTextView)
        likesCountTextView.visibility = View.GONE

        val repostsCountTextView = requireView().findViewById<DotPrefixTextView>(R.id.repostsCountTextView)
        repostsCountTextView.visibility = View.GONE

        val functionsLayout = requireView().findViewById<View>(R.id.uploadingLayout)
        functionsLayout.visibility = View.VISIBLE

        val functionsLayout2 = requireView().findViewById<View>(R.id.functionsLayout)
        // INVISIBLE rather than GONE keeps the function row's space, so the layout does not shift
        // while uploading.
        functionsLayout2.visibility = View.INVISIBLE

        val ctaLayout = requireView().findViewById<View>(R.id.ctaLayout)
        ctaLayout.visibility = View.GONE
    }

    private fun collectPost(post: Post) {
        Analytics.trackEvent("Engag", "Collect")

        videoController.setLooping(true)

        val context = context;

        LoadingIndicator.show(context)

        // The post is fetched again first so a deleted post shows the not-found dialog instead of
        // opening showrooms. The fetched result is not used beyond reaching the next step.
        PostApi.getPost(post.id, post.cmpId).then(object : ApiCallback<Post>() {
            override fun onError(e: ResponseException) {
                super.onError(e)
                LoadingIndicator.dismiss()

                // Any other error only dismisses the indicator. Playback is neither paused nor
                // resumed on that path.
                if (PostUtils.isPostNotFound(e)) {
                    videoController.setLooping(true)

                    val dialog = DialogBuilder.create(this@PostPage.context)
                    dialog.text(R.string.feed_not_found)
                    // The dialog cannot be closed by the user, so its dismiss listener is the only
                    // way off this page on this path.
                    dialog.notClosable()
                    dialog.setupButtons()
                    dialog.observeDismiss(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(dialogInterface: DialogInterface?) {
                            onBackPressed()
                            videoController.setLooping(false)
                            TalratoPlayers.getInstance().getPlayer().resume((getPlayerOwner()))
                        }
                    })
                    showDialog(dialog)


                    TalratoPlayers.getInstance().getPlayer().pause((getPlayerOwner()))
                }
            }

            override fun onCompleted(result: Post) {

                ShowroomApi.getShowrooms(false).then(object : ApiCallback<List<ShowroomInfo>>() {

                    override fun onCompleted(showrooms: List<ShowroomInfo>) {
                        AppLogger.debug(TAG, "recentStories: " + showrooms.size);
                        LoadingIndicator.dismiss()
                        TalratoPlayers.getInstance().getPlayer().resume((getPlayerOwner()))

                        ShowroomPage.showWithPost(
                            this@PostPage,
                            "PostCollectionView",
                            4098,
                            UserConfig.getUser(),
                            showrooms,
                            post,
                            false
                        )
                    }

                    override fun onError(e: ResponseException) {
                        super.onError(e)

                        LoadingIndicator.dismiss()
                        TalratoPlayers.getInstance().getPlayer().resume((getPlayerOwner()))
                    }
                })
            }
        })
    }

    private fun animateFollowButton(addView: ImageView, owner: User) {
        addView.clearAnimation()

        // Timeline: scale up to 1.3 over 0–167 ms, back to 1 over 167–367 ms, then a fade to 0
        // over 867–1367 ms.
        val scaleUp = ObjectAnimator.ofFloat(addView, View.SCALE_X.name, 1.3f).setDuration(167)
        val scaleUp2 = ObjectAnimator.ofFloat(addView, View.SCALE_Y.name, 1.3f).setDuration(167)


        val scaleDown = ObjectAnimator.ofFloat(addView, View.SCALE_X.name, 1f).setDuration(200)
        scaleDown.addListener(SelectedOnStartAnimatorListener(addView))

        val scaleDown2 = ObjectAnimator.ofFloat(addView, View.SCALE_Y.name, 1f).setDuration(200)

        val pdown = ObjectAnimator.ofFloat(addView, View.ALPHA.name, 1f, 0f).setDuration(500)
        pdown.addListener(object : Animator.AnimatorListener {
            fun applyFollowState(addView: ImageView, isFollowing: Boolean) {
                addView.isSelected = isFollowing
                addView.alpha = 1f
            }

            // The fade may start after the user has moved to another post. If that post's owner
            // differs, the fade is cancelled and the button shows that owner's follow state at
            // full opacity.
            override fun onAnimationStart(animation: Animator) {
                currentPost?.let {
                    if(owner != it.owner) {
                        animation.cancel()
                        applyFollowState(addView, it.owner.isFollowing)
                    }
                }
            }

            // When the owner is unchanged, the button is left at alpha 0 after the fade.
            override fun onAnimationEnd(animation: Animator) {
                currentPost?.let {
                    if(owner != it.owner) {
                        applyFollowState(addView, it.owner.isFollowing)
                    }
                }

            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })

        val animationSet = AnimatorSet()
        animationSet.interpolator = AccelerateDecelerateInterpolator()

        animationSet.play(scaleUp).with(scaleUp2)
        animationSet.play(scaleDown).with(scaleDown2).after(167)
        animationSet.play(pdown).after(500 + 367)
        animationSet.start()
    }

    private fun broadcastPostVideoPlayed(post: Post) {
        // The broadcast is sent only while this page is the visible one. "view_source" is copied
        // only when the parent is a PostCubePresenter.
        if (userVisibleHint) {
            val intent = Intent("ev.PostVideoPlayed")
                .putExtra("data", Parcels.wrap(post))
                .putExtra("page_position", pageIndex);

            if(parentFragment is PostCubePresenter) {
                parentFragment?.arguments?.let {
                    if(it.containsKey("view_source")) {
                        intent.putExtra("view_source", it.getString("view_source"));
                    }
                }
            }
            arguments?.let {
                if(it.containsKey("page_item")) {
                    intent.putExtra("page_item", it.getParcelable<Parcelable>("page_item"))
                }
            }

            startActivitySafely(intent);
        }
    }

    private fun registerContextMenuClosedReceiver(cb: () -> Unit) {
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // One-shot: the receiver removes itself on the first close event, so each call
                // handles one closing.
                unregisterReceiver(this)

                videoController.setLooping(true)
                cb()
            }
        }, false, "context_menu_closed")
    }

    private fun toggleDescriptionTranslation() {
        AppLogger.debug(TAG, "toggleDescriptionTranslation $currentPageIndex $feedLoading")

        // Analytics is logged only when the original is showing, so switching back to the original
        // is not counted.
        if(!feedLoading) {
            if (currentPost?.cmpStatus == 2) {
                Analytics.logEvent("AdPost_Caption_SeeTranslation")
            } else {
                Analytics.logEvent("Post_Caption_SeeTranslation")
            }
        }

        // Translation starts only from face 1 and moves the index to 0, so a second call from face
        // 0 does nothing. From face 2 the call only flips between original and translated text.
        if (currentPageIndex == cubeFaceCurrent) {
            currentPageIndex = cubeFacePrev

            // Campaign posts owned by someone else translate the campaign message; all others
            // translate the description, which must be non-null here.
            val text = if (currentPost!!.campaign.inCampaign() && currentPost!!.owner != UserConfig.getUser()) {
                currentPost!!.getMsg()
            } else {
                currentPost!!.description!!
            }

            ApiErrorReporter.translate(text)
                .then(object : ApiCallback<TranslateResp>() {
                    override fun onCompleted(response: TranslateResp) {
                        postAction {
                            updateTextView(
                                false,
                                response.getTranslated()
                                    ?: getString(R.string.error_with_restart_app)
                            )
                        }
                    }

                    override fun onError(e: ResponseException) {
                        // The snackbar appears only for a dropped network, but every error
                        // replaces the caption with the error text.
                        if (e.isNetworkDown) {
                            getView()?.let { view ->
                                Snackbar.make(view, R.string.err_network_down, Snackbar.LENGTH_LONG)
                                    .show()
                            }
                        }

                        updateTextView(
                            false,
                            getString(R.string.error_with_restart_app)
                        )
                    }

                })
        } else if(currentPageIndex == cubeFaceNext){
            // feedLoading doubles as the "showing translation" flag. After the flip, true shows
            // "see original" and false shows "see translation".
            feedLoading = !feedLoading
            postAction {
                val seeDescriptionTranslationTextView =
                    requireView().findViewById<AppTextView>(R.id.seeDescriptionTranslationTextView)
                val visible = seeDescriptionTranslationTextView.visibility == View.VISIBLE
                refreshDescription(visible)
                seeDescriptionTranslationTextView.setText(
                    if (feedLoading) R.string.see_original else R.string.see_translation
                )
            }
        }
    }

    // moves to the first post created after the "last_read" time
    private fun forwardToLastReadFeed() {
        AppLogger.debug(TAG, "forwardToLastReadFeed>> " + arguments);

        // This runs only for the first position (0) and only when "last_read" was passed.
        if (arguments?.containsKey("last_read") != true || position > 0) {
            return
        }
        val lastRead = arguments?.getLong("last_read") ?: 0L;

        for (p in posts.indices) {
            val post = posts.get(p)

            AppLogger.debug(TAG, "forwardToLastReadFeed:" + pageIndex +
                    ": " + post.createdAt + " @" + p +
                    ", last_read: " + lastRead);

            // Strictly greater, so a post created exactly at lastRead is skipped. Example:
            // createdAt values 100, 200, 300 with lastRead 200 move to index 2. If none is newer,
            // the position stays.
            if (post.createdAt > lastRead) {
                moveToPosition(p)
                AppLogger.debug(TAG, "forwardToLastReadFeed:" + pageIndex + ":position: " + p)
                break
            }
        }
    }

    private fun updateLocation(post: Post) {
        // An invalid position hides the label and clears its text, so a recycled view never shows
        // a previous post's place.
        if (GeoUtils.isValid(post.geo.position)) {
            AppLogger.info(TAG, "loadFeed: post.geo.name " + post.geo.name);

            val locationTextView = requireView().findViewById<TextView>(R.id.locationTextView)
            locationTextView.visibility = View.VISIBLE;
            locationTextView.text = post.geo.name;

            locationTextView.setOnClickListener {
                if (post.getCmpStatus() == 2) {
                    if (post.campaign.uploadFromWeb()) {
                        Analytics.logEvent("AdPost_WebUploaded_Location")
                    }
                    Analytics.logEvent("AdPost_LocationClick")
                } else {
                    Analytics.logEvent("Post_LocationClick")
                }

                if (GeoinfoView.isShown(this@PostPage)) {
                    GeoinfoView.updateInfo(this, post.geo)
                } else {
                    forwardPostInvalidate(post)
                }
            }
            // opens the geoinfo of this post after a delay when the arguments ask for it at this position
            if(arguments != null && requireArguments().getBoolean("show_geoinfo", false)
                    && position == requireArguments().getInt("position", -1)) {

                postDelayedAction( {
                    forwardPostInvalidate(post)
                }, 1000);
            }

        } else {
            val locationTextView = requireView().findViewById<TextView>(R.id.locationTextView)
            locationTextView.visibility = View.GONE;
            locationTextView.text = "";
        }
    }

    private fun getPostAt(position: Int): Post? {
        // Indexes below feedCount or past the end give null. Example: feedCount 3 and 10 posts
        // give posts for 3..9 and null for 0..2 and 10 and up.
        return if(position < feedCount || position >= posts.size) null else posts[position]
    }

    interface PostsCallback<PageType> {
        fun onPostsLoaded(pagination: Pagination<PageType>?, posts: List<Post>)
    }

    interface PostsLoader<PageType> {
        fun loadPosts(pagination: Pagination<PageType>, callback: (posts: List<Post>) -> Unit)
    }

    interface Callback {
        fun run()
    }

}
