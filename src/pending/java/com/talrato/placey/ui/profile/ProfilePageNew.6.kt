package com.talrato.placey.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.talrato.app.log.Logger
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.PermissionCallback
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.PermissionResult
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.PromptModel
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserCampaign
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.VerificationInfo
import com.talrato.placey.ui.capture.CaptureActivity
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.profile.vh.sub.BaseItemView
import com.talrato.placey.ui.profile.vh.sub.VideosItemView
import com.talrato.placey.ui.profile.view.StickyNestedLayout
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.DensityUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.BubbleTouchListener
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.ProgressWheel
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.sdk.UserConfig

class ProfilePageNew : LayerFragment(),PostCubePresenter.OnPostActionListener {
    private var blocked = false
    private var specialTrigger = false
    private var isShow = false
    private var isAlreadySetHeadShot = false
    private var loadState = 0
    private var contentView: View? = null
    private var userProfile = UserProfile()
    private var profile: Profile = userProfile.profile
    private val currentUser = User()
    private val initialProfile = Profile()
    private var user: User = userProfile.user
    private var stories: MutableList<UserStory> = ArrayList()
    private var translatedAbout: String? = null
    private var aboutTranslationShowing = false
    private var verificationInfo: VerificationInfo? = null
    private var prompts: MutableList<PromptModel>
    private var itemViews: List<BaseItemView<Post>> = ArrayList()
    private var pendingName: String? = null
    private lateinit var prefs: UserPrefs
    private val eventListener = object : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable?>?,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable?>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            // Glide can deliver the resource after the fragment's view is gone, and requireView()
            // would throw then, so the overlay is hidden only while a view exists. Returning false
            // lets Glide still hand the drawable to the target.
            if (view != null) {
                requireView().findViewById<View>(R.id.headshotUploadingView).visibility = View.GONE
            }
            return false
        }
    }
    val initialPosition = 0
    val limitPosition = 0

    interface PostsCallback {
        fun onPostsLoaded(postList: List<Post>)
    }

    init {
        prompts = ArrayList()
    }

    /**
     * Rebuilds the prompt list. When username and password are both modified and showOfficial is
     * true, the list is cleared and ends up holding only the official-account prompt. Otherwise
     * each profile prompt's isAdd is synced with its flag, and the official prompt goes back to
     * index 0 only when showOfficialAccount is set.
     */
    private fun updatePrompts(showOfficial: Boolean) {
        if (userProfile.profile.privateInfo.uidModified && userProfile.profile.privateInfo.passwordModified && showOfficial) {
            prompts.clear()
            // The list was just cleared, so isEmpty() holds and the official prompt is always
            // inserted here.
            if (prompts.indexOf(PromptModel(getString(R.string.prompt_official_account), false)) != -1 || prompts.isEmpty()) {
                prompts.add(0, PromptModel(getString(R.string.prompt_official_account), false))
            }
        } else {
            // Drops a leading official prompt so the loop below sees only profile prompts; line
            // 149 re-adds it if needed.
            if (prompts.isNotEmpty() && prompts[0].name == getString(R.string.prompt_official_account)) {
                prompts.removeAt(0)
            }
            var profilePrompt: PromptModel? = null
            for (prompt in prompts) {
                val name = prompt.name
                if (name == getString(R.string.profile_add_profile_picture)) {
                    // The profile-picture prompt follows the showOfficial argument, not a profile
                    // flag.
                    if (prompt.isAdd == showOfficial) {
                        continue
                    }
                    prompt.isAdd = showOfficial
                } else if (name == getString(R.string.profile_set_password)) {
                    if (prompt.isAdd == userProfile.profile.privateInfo.passwordModified) {
                        continue
                    }
                    prompt.isAdd = userProfile.profile.privateInfo.passwordModified
                } else if (name == getString(R.string.profile_customize_username)) {
                    if (prompt.isAdd == userProfile.profile.privateInfo.uidModified) {
                        continue
                    }
                    prompt.isAdd = userProfile.profile.privateInfo.uidModified
                } else {
                    continue
                }
                // Only prompts whose isAdd actually changed reach this line. If several change in
                // one pass, only the last one is moved.
                profilePrompt = prompt
            }
            // The last changed prompt moves to the end of the list
            if (profilePrompt != null) {
                prompts.remove(profilePrompt)
                prompts.add(profilePrompt)
            }
            if (showOfficialAccount) {
                prompts.add(0, PromptModel(getString(R.string.prompt_official_account), false))
            }
        }
        updateCompleteInfo()
    }

    /**
     * Every entry must be a VideosItemView; any other BaseItemView makes the cast throw
     * ClassCastException.
     */
    private fun updateVideoItems(post: Post?) {
        for (itemView in itemViews) {
            (itemView as VideosItemView).refreshVideo(post)
        }
    }

    private fun updatePromptsVisibility(isAdded: Boolean) {
        // The prompts panel is hidden only when both account steps are done, isAdded is true and
        // no official prompt is pending; in every other case the list is rebuilt.
        if (profile.privateInfo.uidModified && profile.privateInfo.passwordModified && isAdded && !showOfficialAccount) {
            val promptsView = requireView().findViewById<View>(R.id.promptsLayout)
            promptsView.visibility = View.GONE
        } else {
            updatePrompts(isAdded)
        }
        // Completion is also recorded in the global MainActivity flag and resets the stored update
        // type to 0, whether or not the panel was hidden.
        if (profile.privateInfo.uidModified && profile.privateInfo.passwordModified && isAdded) {
            specialTrigger = true
            MainActivity.profileCompleted = true
            prefs.setHaveUpdateType(0)
        }
    }

    private fun bindAboutMe() {
        // Shows the translated text after the user toggles translation; an empty result hides the
        // text view and the translate link.
        val aboutContent =
            if (aboutTranslationShowing) translatedAbout else profile.publicInfo.about
        val aboutMeTextView = requireView().findViewById<TextView>(R.id.aboutMeTextView)
        aboutMeTextView.text = aboutContent
        val bioWebTextView = requireView().findViewById<TextView>(R.id.websiteTextView)
        val translationTextView = requireView().findViewById<TextView>(R.id.translationTextView)
        translationTextView.visibility =
            if (user.isMe || TextUtils.isEmpty(aboutContent)) View.GONE else View.VISIBLE
        translationTextView.setOnClickListener { v: View ->
            loadAboutMeTranslation(
                v as TextView
            )
        }
        // The tag always keeps the untranslated text, even while the translation is displayed.
        translationTextView.tag = profile.publicInfo.about
        bioWebTextView.visibility =
            if (TextUtils.isEmpty(profile.bizInfo.web)) View.GONE else View.VISIBLE
        bioWebTextView.text = Html.fromHtml("<u>" + profile.bizInfo.web + "</u>")
        bioWebTextView.setOnTouchListener(
            BubbleTouchListener(
                requireView().findViewById<StickyNestedLayout>(R.id.nestedLayout),
                BioWebsiteClickListener(
                    bioWebTextView,
                    this
                )
            )
        )
        val bioWebContainer = requireView().findViewById<LinearLayout>(R.id.viewAboutMe)
        // The container disappears only when both the about text and the website are empty.
        bioWebContainer.visibility =
            if (TextUtils.isEmpty(aboutContent) && TextUtils.isEmpty(profile.bizInfo.web)) View.GONE else View.VISIBLE
        aboutMeTextView.visibility = if (TextUtils.isEmpty(aboutContent)) View.GONE else View.VISIBLE
        // loadState 1 replaces the toggle label with the loading text until the translation
        // arrives.
        if (loadState == 1) {
            translationTextView.setText(R.string.loading)
        } else {
            translationTextView.setText(if (aboutTranslationShowing) R.string.see_original else R.string.see_translation)
        }
    }

    /**
     * True if any story belongs to a UserCampaign whose campaign is active; an empty story list
     * gives false.
     */
    private val isCampaignStory: Boolean
        private get() {
            for (story in stories) {
                if (story.user is UserCampaign && story.campaign.inCampaign()) {
                    return true
                }
            }
            return false
        }

    private fun updateCompleteAccountBubble(show: Boolean) {
        val viewCompleteAccount =
            view?.findViewById<FrameLayout>(R.id.viewCompleteAccountDetail)
        if (viewCompleteAccount != null) {
            // The listener is rebound on every call, so its show value always matches the latest
            // state.
            viewCompleteAccount.setOnClickListener(
                CompleteDetailsClickListener(
                    viewCompleteAccount,
                    this,
                    show
                )
            )
            if (show) {
                // The analytics event is logged only while this page is the top fragment, so
                // hidden instances do not count impressions.
                if (topFragment is ProfilePageNew) {
                    Analytics.logEvent("BP_CompleteAccountDetails_BubbleShow")
                }
                AnimationUtils2.showView(
                    viewCompleteAccount,
                    ShowLayoutOnAnimEnd(viewCompleteAccount),
                    null
                )
                viewCompleteAccount.visibility = View.VISIBLE
                // Hides the bubble again after five seconds if it is still shown
                viewCompleteAccount.postDelayed({
                    // The lookup is repeated because the fragment's view may be gone after five
                    // seconds; a null view skips the auto-hide.
                    val viewCompleteAccount =
                        view?.findViewById<FrameLayout>(R.id.viewCompleteAccountDetail)
                    if (viewCompleteAccount != null && viewCompleteAccount.visibility == View.VISIBLE) {
                        updateCompleteAccountBubble(false)
                    }
                }, 5000L)
            } else {
                AnimationUtils2.hideView(
                    viewCompleteAccount,
                    null,
                    HideLayoutOnAnimEnd(viewCompleteAccount)
                )
            }
        }
    }

    private fun setCreateAdsHintVisible(show: Boolean, dismiss: Boolean = true) {
        if (show) {
            if (topFragment is ProfilePageNew) {
                Analytics.logEvent("BP_CreateAds_BubbleShow")
            }
            MainActivity.createAdsHintShown = true
            // The hint view is inflated and added to rootView once, then reused by later calls.
            if (contentView == null) {
                contentView = LayoutInflater.from(context).inflate(
                    R.layout.view_promote_your_profile,
                    null
                )
                rootView.addView(
                    contentView, ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }
            contentView?.let { contentView ->
                val location = Rect()
                requireView().findViewById<TextView>(R.id.followText).getGlobalVisibleRect(location)
                // The bubble sits 6dp right of and 8dp below the follow text. With a density of 2
                // and a rect bottom of 400px, topMargin becomes 416.
                location.left += DensityUtils.dpToPx(6)
                location.bottom += DensityUtils.dpToPx(8)

                contentView.setOnTouchListener(
                    BubbleTouchListener(
                        requireView().findViewById<StickyNestedLayout>(R.id.nestedLayout),
                        object : BubbleTouchListener.Callback {
                            override fun onClick() {
                                setCreateAdsHintVisible(false)
                                Analytics.logEvent("BP_CreateAds_BubbleClick")
                                launchCreateAds()
                            }
                        })
                )
                val layoutParams = contentView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = location.bottom
                layoutParams.leftMargin = location.left
                contentView.layoutParams = layoutParams
                contentView.visibility = View.VISIBLE
                this.contentView?.startAnimation(
                    AnimationUtils.loadAnimation(
                        contentView.context,
                        R.anim.fade_in
                    )
                )
                // The hint auto-hides after five seconds through the same hide path that a click
                // uses.
                contentView.postDelayed({ setCreateAdsHintVisible(false) }, 5000L)
            }
        } else {
            // Hiding acts only when the hint is on screen, so the timer firing after a click does
            // nothing.
            if (contentView?.isShown == true) {
                contentView?.startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.fade_out
                    )
                )
                contentView?.visibility = View.GONE
                // When email is empty or the password is unchanged, the complete-account bubble
                // follows one second later, unless dismiss is false.
                if ((TextUtils.isEmpty(UserConfig.getProfile().privateInfo.email) || !UserConfig.getProfile().privateInfo.passwordModified) && dismiss) {
                    postDelayedAction({ updateCompleteAccountBubble(true) }, 1000L)
                }
            }
        }
    }

    private fun setHeadShot() {
        Logger.log(TAG, "setHeadShot isAlreadySetHeadShot: $isAlreadySetHeadShot")
        // The headshot is bound once per instance; later calls return early.
        if (isAlreadySetHeadShot) {
            return
        }
        val officialV = requireView().findViewById<ImageView>(R.id.imageOfficial)
        officialV.visibility = if (user.isShowBizIcon) View.VISIBLE else View.GONE
        val headShotImage = requireView().findViewById<CircleImageView>(R.id.headshotImageVIew)
        headShotImage.visibility = View.VISIBLE
        headShotImage.setBackgroundResource(R.drawable.circle_gray)
        Logger.log(TAG, "HeadshotType: " + user.hType)
        // Type "0" loads a still image. Other types replay the video only when the type differs
        // from the last bound one, stored in currentUser.
        if ("0" == user.hType) {
            val headshotVideoView = requireView().findViewById<ScaleTypeVideoView>(R.id.headshotVideoView)
            headshotVideoView.visibility = View.INVISIBLE
            UserUtils.loadHeadshotWithCallback(
                requireContext(),
                user,
                requireView().findViewById(R.id.headshotImageVIew),
                eventListener
            )
        } else if (!TextUtils.equals(currentUser.hType, user.hType)) {
            UserUtils.playUserVideo(
                requireContext(),
                user,
                requireView().findViewById<ScaleTypeVideoView>(R.id.headshotVideoView),
                true,
                eventListener
            )
        }
        // The camera icon is hidden while a headshot upload is in progress.
        val isFollowOrUnfollow: Boolean = !prefs.isHeadshotUploading()
        val captureImage = requireView().findViewById<ImageView>(R.id.imageCamera)
        captureImage.visibility =
            if (user.isMe && isFollowOrUnfollow) View.VISIBLE else View.GONE
        currentUser.hType = user.hType
        initialProfile.bizInfo.cType = profile.bizInfo.cType
        isAlreadySetHeadShot = true
    }

    private fun showHeadShotProgress(progress: Int) {
        requireView().findViewById<View>(R.id.headshotUploadingView).visibility = View.VISIBLE
        requireView().findViewById<ProgressWheel>(R.id.headshotProgressWheel).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageCamera).visibility = View.GONE
        // Progress is a percentage turned into degrees: 50 gives 180, and 33 gives 118.8,
        // truncated to 118.
        requireView().findViewById<ProgressWheel>(R.id.headshotProgressWheel)
            .setProgress((progress.toFloat() * 3.6f).toInt())
    }

    private var showOfficialAccount = false

    private fun onAdsBuilderClick() {
        Analytics.logEvent("BP_AdsBuilderClick")
        launchBizAdsBuilder()
    }

    private fun startCapture(requestCode: Int, captureType: Int, data: Uri?, theActivity: Activity?) {
        // Nothing happens without an activity or once the fragment is detached from its context.
        theActivity?.let { act ->
            context ?: return
            val intent = Intent(act, CaptureActivity::class.java)
                .putExtra("request_code", requestCode)
                .putExtra("capture_type", captureType)
                .putExtra(
                    "video_min_duration",
                    resources.getInteger(R.integer.video_min_duration)
                )
                .putExtra(
                    "video_max_duration",
                    resources.getInteger(R.integer.video_max_duration)
                )
                .putExtra("video_width", resources.getInteger(R.integer.video_width))
                .putExtra("video_height", resources.getInteger(R.integer.video_height))
                .putExtra("launch_from", "HeadShot")
                .putExtra("video_trimming_title", getString(R.string.preview))
            data?.let { intent.data = it }
            // Gallery capture starts immediately; every other request first needs the camera
            // permission.
            if (requestCode == CaptureActivity.REQUEST_CODE_GALLERY) {
                startActivityForResult(
                    intent,
                    if (captureType == 4097) initialPosition else limitPosition
                )
                act.overridePendingTransition(R.anim.slide_in_bottom, 0)
            } else {
                val request = PermissionRequest2(act)
                request.require(Manifest.permission.CAMERA, R.string.permission_camera_rationale)
                request.request(
                    Manifest.permission.RECORD_AUDIO,
                    R.string.permission_record_audio_rationale,
                    false
                )

                request.execute(object : PermissionCallback {
                    override fun onResult(results: Array<PermissionResult>, grantAll: Boolean) {
                        for (permissionResult in results) {
                            // The capture screen starts only if the camera was granted and the
                            // fragment is still added; break ensures a single launch.
                            if (permissionResult.permission == Manifest.permission.CAMERA && permissionResult.granted && isAdded) {
                                startActivityForResult(
                                    intent,
                                    if (captureType == 4097) initialPosition else limitPosition
                                )
                                act.overridePendingTransition(R.anim.slide_in_bottom, 0)
                                break
                            }
                        }
                    }
                })
            }
        }
    }

    private fun expandIconsUpdate(isEnable: Boolean) {
        val expandIconFrame = requireView().findViewById<RelativeLayout>(R.id.expandIconView)
        expandIconFrame.isEnabled = isEnable
        // Disabled icons are drawn at half opacity.
        expandIconFrame.alpha = if (isEnable) 1.0f else 0.5f
        val expandIconSecondFrame =
            requireView().findViewById<RelativeLayout>(R.id.expandIconSecondView)
        expandIconSecondFrame.isEnabled = isEnable
        expandIconSecondFrame.alpha = if (isEnable) 1f else 0.5f
    }

    companion object {
        private val TAG = "ProfilePage"
    }
}
