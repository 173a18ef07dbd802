package com.talrato.placey.ui.profile

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.talrato.app.function.Callback
import com.talrato.app.util.AppLogger
import com.talrato.app.util.HandlerUtils
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.PermissionCallback
import com.talrato.placey.base.permission.PermissionRequest
import com.talrato.placey.base.PermissionResult
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.UserRelation
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.capture.CaptureActivity
import com.talrato.placey.ui.common.BizBrowserActivity
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.profile.adapter.VideosViewAdapter
import com.talrato.placey.ui.profile.showroom.view.VideoItem
import com.talrato.placey.ui.profile.vh.sub.BaseItemView
import com.talrato.placey.ui.profile.vh.sub.VideosItemView
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.dialog.ListDialog
import com.talrato.placey.widget.styled.NotificationBoard
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import com.google.common.collect.Lists
import org.parceler.Parcels

/**
 * The user profile page.
 */
class ProfilePageNew : LayerFragment(), PostCubePresenter.OnPostActionListener {
    companion object {
        private val TAG: String = ProfilePageNew::class.java.simpleName
    }

    private var canShowPreview = false
    private var relation: UserRelation? = null
    private var trackingSource: String? = null
    private var entryPageId: String? = null
    private var entryPageName: String? = null
    private var blocked: Boolean = false
    private var isBusy: Boolean = false
    private var lastUpdateTime: Long = 0
    private var hasHeadshot: Boolean = false

    private lateinit var videosViewAdapter: VideosViewAdapter
    private var userProfile: UserProfile = UserProfile()
    var user: User = userProfile.user
    private var profile: Profile = userProfile.profile
    private var itemViews: List<BaseItemView<Post>> = emptyList()
    private var sortOrder: String? = null

    /**
     * Exposed as a plain field to Java callers, with no getter.
     */
    @JvmField
    val posts2: MutableList<Post> = ArrayList()

    interface PostsCallback {
        fun onPostsLoaded(posts: List<Post>?)
    }

    private fun callBizPhone() {
        Analytics.trackEvent("BizProfile", "call button")
        Analytics.logEvent("OBP_CTAPhoneClick")
        user.let {
            // This event is always sent. The entry page name is blanked when trackingSource is
            // empty.
            EventApi2.sendEvent(it.id, "21", null, null, trackingSource, if (it.isFollowing) 1 else 0, entryPageId,
                    if (TextUtils.isEmpty(trackingSource)) "" else entryPageName, null)
        }
        // The second event is sent only when a tracking source is set.
        if (TextUtils.isEmpty(trackingSource).not()) {
            user.let {
                EventApi2.sendEvent(it.id, "231", null, null, trackingSource, if (it.isFollowing) 1 else 0, entryPageId,
                        entryPageName, null)
            }
        }
        val b = PermissionRequest(requireActivity())
        b.add("android.permission.CALL_PHONE", R.string.permission_call_rationale)
        b.request(object : PermissionCallback {
            override fun onResult(results: Array<out PermissionResult>, showedRationale: Boolean) {
                // results[0] is the single CALL_PHONE request added above. If it is denied,
                // nothing happens.
                if (results[0].granted) {
                    // A null country code or phone becomes an empty string, e.g. "+1" and
                    // "5550100" give "tel:+15550100".
                    val phone = String.format("%s%s", profile.bizInfo.countryCode ?: "", profile.bizInfo.phone ?: "")
                    startActivity(Intent("android.intent.action.CALL", Uri.parse("tel:$phone")))
                }
            }
        })
    }

    private fun reloadContent(headshotExist: Boolean, missingPinAvatar: Boolean) {
        onHeadshotClick(headshotExist, missingPinAvatar)
    }

    private fun setupVideosPager(items: List<BaseItemView<Post>>) {
        videosViewAdapter = VideosViewAdapter(requireContext(), items)
        val sortTextView = requireView().findViewById<AppTextView>(R.id.textSortText)
        // Any sort order other than "interests", including null, shows the time label.
        sortTextView.text = getString(if (sortOrder == "interests") R.string.sort_by_relevance else R.string.sort_by_time)
        val sortLayout = requireView().findViewById<LinearLayout>(R.id.sortLayout)
        sortLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                HandlerUtils.post(object : Callback {
                    override fun call() {
                        if (sortOrder == "interests") {
                            Analytics.logEvent(if (user.isBiz) "OBP_SortTime" else "OthersProfile_SortTime")
                            val textSortText = requireView().findViewById<AppTextView>(R.id.textSortText)
                            textSortText.text = getString(R.string.sort_by_time)
                            setSortBy("time")
                        } else {
                            Analytics.logEvent(if (user.isBiz) "OBP_SortRelevance" else "OthersProfile_SortRelevance")
                            val textSortText = requireView().findViewById<AppTextView>(R.id.textSortText)
                            textSortText.text = getString(R.string.sort_by_relevance)
                            setSortBy("interests")
                        }
                        // setSortBy runs before getPosts, so the list is rebuilt under the new
                        // order before any views are invalidated.
                        posts2.clear()
                        posts2.addAll(getPosts())
                        invalidateAllVideos()
                        refreshTips(true)
                    }
                })
            }
        })
        val viewPager = requireView().findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = videosViewAdapter
        viewPager.currentItem = 0
        // INVISIBLE keeps the pager's layout space while it is hidden for a blocked user.
        viewPager.visibility = if (blocked) View.INVISIBLE else View.VISIBLE
    }

    private fun openBizLink() {
        val link = profile.bizInfo.redirectPage
        Analytics.logEvent("OBP_CTALinkClick")
        val url = if (!link.startsWith("http://") && !link.startsWith("https://")) "http://$link" else link
        startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
    }

    private fun onMessageClick() {
        if (user.isMe.not()) {
            Analytics.logEvent(if (user.isBiz) "OBP_MessageClick" else "OthersProfile_MessageClick")
        }
        openMessage()
    }

    private fun showHeadshotDialog(viewOnly: Boolean) {
        val items = Lists.newArrayList<Int>()
        if (!viewOnly) {
            items.add(R.string.profile_menu_take_a_video_or_photo)
            items.add(R.string.profile_menu_upload_a_video_or_photo)
        }
        // Choosing an existing post is offered only when editing is allowed and the user has at
        // least one post.
        if (!viewOnly && userProfile.count.postCount > 0) {
            items.add(R.string.profile_menu_choose_a_talrato)
        }
        AppLogger.verbose("AAAA", "hasHeadshot=$hasHeadshot")
        if (hasHeadshot) {
            items.add(R.string.profile_menu_view_profile_photo_or_video)
        }
        // When the page is view-only and there is no headshot, the list is empty and no dialog is
        // shown.
        if (items.size == 0) return
        // The activity is captured now and handed to openCapture when an item is clicked later.
        val currentActivity = activity
        val dialog = ListDialog(requireContext())
        dialog.setItems(items)
        dialog.setOnItemClickListener(DialogInterface.OnClickListener { _, which ->
            when (items[which]) {
                R.string.profile_menu_take_a_video_or_photo -> {
                    Analytics.logEvent(if (user.isBiz) "BP_HeadshotDialog_Film" else "Profile_HeadshotDialog_Film")
                    openCapture(CaptureActivity.MODE_CAMERA, 4097, null, currentActivity)
                }
                R.string.profile_menu_upload_a_video_or_photo -> {
                    Analytics.logEvent(if (user.isBiz) "BP_HeadshotDialog_Upload" else "Profile_HeadshotDialog_Upload")
                    openCapture(CaptureActivity.MODE_GALLERY, 4097, null, currentActivity)
                }
                R.string.profile_menu_choose_a_talrato -> {
                    Analytics.logEvent(if (user.isBiz) "BP_HeadshotDialog_Select" else "Profile_HeadshotDialog_Select")
                    pickPostAsHeadshot(8193)
                }
                R.string.profile_menu_view_profile_photo_or_video -> viewHeadshot()
            }
        })
        Analytics.logEvent(if (user.isBiz) "BP_HeadshotDialog_Show" else "Profile_HeadshotDialog_Show")
        dialog.show()
    }

    private fun setEditAlertVisible(visible: Boolean) {
        val alertImage = requireView().findViewById<ImageView>(R.id.editProfileAlertImage)
        alertImage.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun openBizAdsBuilder() {
        Analytics.logEvent("BP_CreateAdsLead")
        // The event is logged even for non-business users before returning.
        if (user.isBiz.not()) return
        BizBrowserActivity.start(requireActivity(),
                "/builder?utm_source=DemoApp&utm_medium=BPAdsBuilder&utm_campaign=LoginorCreateAds&tracker_source=DemoApp_BPAdsBuilder_LoginorCreateAds")
    }

    private fun onUnblockClick() {
        Analytics.logEvent("OthersProfile_UnBlockClick")
        BlockUtils.showUnblockUserDialog(requireContext(), this, user, false, {
            sendLocalBroadcast(Intent("ev.UserUnblock").putExtra("data", Parcels.wrap(user)))
        })
    }

    private fun showUploadTip() {
        val tip = view?.findViewById<NotificationBoard>(R.id.uploadTip)
        if (tip != null) {
            tip.show()
            Analytics.logEvent("BP_PostVideos_BubbleShow")
            // The tip dismisses itself after 5 seconds, or earlier when it is tapped.
            tip.postDelayed({
                tip.dismiss()
            }, 5000L)
            tip.setOnClickListener {
                tip.dismiss()
            }
        }
    }

    private fun removeVideoAt(index: Int) {
        // Every item view is cast to VideosItemView, and the same index is removed from each one.
        for (view in itemViews) {
            (view as VideosItemView).removeItem(index)
        }
        queryUserData(true)
    }

    private fun showPreview() {
        // The preview runs only when it is allowed and at least one item view exists. It plays on
        // the first view after 500 ms.
        if (canShowPreview && !itemViews.isEmpty()) {
            runOnUi {
                val view = itemViews[0] as VideosItemView
                runDelayed(Runnable { view.playPreview() }, 500L)
            }
        }
    }

    private fun handleFeedAction(intent: Intent, post: Post) {
        when (intent.getStringExtra("action")) {
            "delete" -> {
                // indexOf returns -1 for a post that is not in the list, in which case nothing is
                // removed. The user is still reloaded from UserConfig.
                posts2.indexOf(post).also {
                    if (it >= 0) removeVideoAt(it)
                }
                this@ProfilePageNew.user = UserConfig.getUser()
            }
            "like", "add_reply", "remove_reply", "unlike" -> for (p in posts2) {
                if (p == post) {
                    p.isFavorite = post.isFavorite
                    p.count = post.count
                }
            }
            "modify" -> {
                queryUserData(false)
                // The entry is located by its pre-edit version from the "origin" extra. If it is
                // not found, nothing is replaced, but user data is still re-queried.
                val oldPost = Parcels.unwrap<Post>(intent.getParcelableExtra<Parcelable>("origin"))
                val index = posts2.indexOf(oldPost)
                if (index >= 0) {
                    posts2[index] = post
                    updateVideoItems(post)
                }
            }
            "post" -> if (user.isMe) queryUser()
        }
    }

    private fun showNoJourneyDialog2() {
        val builder = ConfirmDialog.Builder(requireContext())
        builder.setMessage(parentFragment?.getString(R.string.start_journey_with_avatar))
        builder.setPositiveText(parentFragment?.getString(R.string.upload_video))
        builder.setOnPositiveClick(object : ConfirmDialog.OnClickListener {
            override fun onClick(dialog: ConfirmDialog?) {
                Analytics.trackEvent("ProfileMapAvatar", "NoJourneyMsg2", "Upload")
                Analytics.logEvent(if (user.isBiz) "BP_NYPost_UploadClick" else "Profile_NYPost_UploadClick")
                uploadVideo()
                dialog?.close()
            }
        })
        builder.setNegativeText(parentFragment?.getString(R.string.maybe_later))
        builder.setOnNegativeClick(object : ConfirmDialog.OnClickListener {
            override fun onClick(dialog: ConfirmDialog?) {
                Analytics.logEvent(if (user.isBiz) "BP_NYPost_LaterClick" else "Profile_NYPost_LaterClick")
                Analytics.trackEvent("ProfileMapAvatar", "NoJourneyMsg2", "Later")
                Analytics.trackScreen(activity, "BP_View")
                dialog?.close()
            }
        })
        // The dialog cannot be cancelled, so the user must choose one of the two buttons.
        builder.setCancelable(false)
        builder.show()
    }

    private fun feedUploading(intent: Intent) {
        val task = Parcels.unwrap<PublishTask>(intent.getParcelableExtra<Parcelable>("data"))
        // The "status" extra is required here. The non-null cast throws if it is absent.
        val status = intent.getSerializableExtra("status") as Publisher.UploadStatus
        AppLogger.debug(TAG, "FEED_UPLOADING: $status > $task")
        when (status) {
            Publisher.UploadStatus.PREPARE -> {
                var found = false
                // A post equal to the task's post is replaced in place, so later status broadcasts
                // update the same entry. If no post matches, it is inserted at the front.
                for (post in posts2) {
                    if (post == task.post) {
                        posts2[posts2.indexOf(post)] = task.post
                        found = true
                        break
                    }
                }
                if (found.not()) posts2.add(0, task.post)
                invalidateAllVideos()
            }
            Publisher.UploadStatus.UPLOADING -> {
                // A missing progress extra counts as 0.
                val progress = intent.getIntExtra("progress", 0)
                AppLogger.debug(TAG, "[UPLOADING] task -> $task, progress -> $progress")
                runOnUi {
                    findVideoItem(task.post)?.let {
                        it.retryImage.visibility = View.GONE
                        // Progress is scaled by 3.6 before it reaches the wheel: 50 becomes 180
                        // and 100 becomes 360.
                        it.progressWheel.setProgress((progress * 3.6f).toInt())
                        it.progressWheel.visibility = View.VISIBLE
                    }
                    updateVideoItems(task.post)
                }
            }
            Publisher.UploadStatus.SUCCESS -> {
                AppLogger.debug(TAG, "UploadStatus.SUCCESS")
                runOnUi {
                    findVideoItem(task.post)?.let {
                        it.progressWheel.visibility = View.GONE
                    }
                    updateVideoItems(task.post)
                    // Claimed places are queried only for a business user whose list now holds
                    // exactly one post.
                    if (user.isBiz && posts2.size == 1) queryClaimedPlaces()
                }
            }
            Publisher.UploadStatus.FAIL -> {
                AppLogger.debug(TAG, "UploadStatus.FAIL")
                findVideoItem(task.post)?.bindPost(task.post)
                // After a failure, videos are re-queried only when the post has a showroom id.
                if (!TextUtils.isEmpty(task.post.showroomId)) queryVideos(true)
            }
            else -> {
            }
        }
    }
}
