/*
 * Builds and drives the scrolling profile screen of one user inside a ProfilePage: a RecyclerView
 * whose rows are ProfileAdapter item ids, kept in ordinal order and filled by asynchronous API
 * queries whose callback objects write back into this view's public fields and adapter.
 * dispatchCreate loads prefs, builds the adapter and registers broadcast receivers; onViewReady
 * then wires the recycler and action bar and calls query(true), which trims the rows after HEAD
 * and reloads the profile and the first page of posts. Broadcasts about feeds, blocks, follows,
 * uploads and claimed places patch the shared posts, geoInfos and suggestedUsers lists, and
 * re-query when the shown data may be stale. A scroll listener updates the title, hides the ads
 * hint and pages in more posts, while prefs-driven counters decide when the upgrade card and the
 * ads hint appear.
 */
package com.talrato.placey.ui.profile.view

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.FragmentLookup
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.ViewFragment
import com.talrato.placey.base.PermissionRequest2.PermissionCallback
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.PermissionRequest2.PermissionResult
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.map.JourneyMapPage
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserCampaign
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.VerificationInfo
import com.talrato.placey.service.core.AccountManager
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.service.core.EventManager
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.service.video.VideoDownloader
import com.talrato.placey.ui.capture.CaptureActivity
import com.talrato.placey.ui.common.BizBrowserActivity
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.ui.messsage.MessagePage
import com.talrato.placey.ui.notification.NotificationPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostListPage
import com.talrato.placey.ui.profile.AccountDetailPage
import com.talrato.placey.ui.profile.ChangeEmailPage
import com.talrato.placey.ui.profile.ChangePasswordPage
import com.talrato.placey.ui.profile.EditProfilePage
import com.talrato.placey.ui.profile.HeadshotActivity
import com.talrato.placey.ui.profile.ProfileMoreFunctionsPage
import com.talrato.placey.ui.profile.ProfilePage
import com.talrato.placey.ui.profile.ProfileSettingsPage
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.ui.profile.showroom.UserPostListPage
import com.talrato.placey.ui.profile.vh.HeaderViewHolder
import com.talrato.placey.ui.profile.vh.SuggestedUsersViewHolder
import com.talrato.placey.ui.profile.vh.VideosViewHolder
import com.talrato.placey.ui.upgrade.UpgradeAccountFragment
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.ShareDialogUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.util.ViewAnimations
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.ProfileLinearLayoutManager
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.dialog.ListDialog
import com.talrato.sdk.Pagination
import com.talrato.sdk.Promise
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.UserApi
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.profile_page_new2.view.*
import org.parceler.Parcels

/**
 * The parent must be a ProfilePage, because profilePage casts it below and the cast throws
 * otherwise; userBlocked seeds isUserBlocked before any query runs.
 */
class ProfileView(parent: LayerFragment, userProfile: UserProfile, userBlocked: Boolean) : ViewFragment(parent.requireContext()) {

    companion object {
        val TAG: String = ProfileView::class.java.simpleName
        @JvmStatic
        var instance: ProfileView? = null
    }

    /**
     * Assigned at the start of dispatchCreate, before initAdapter reads it through
     * shouldShowUpgradeCard; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: UserPrefs
    /**
     * Created by initAdapter during dispatchCreate, so every method that touches rows must run
     * after that call; internal so the callback classes in this module can reach it.
     */
    internal lateinit var mAdapter: ProfileAdapter

    var dialog: Dialog? = null

    @JvmField
    var headerLoaded = false
    /**
     * Guards queryVideos against a second page request while one is in flight; it is set true just
     * before PostApi.queryUserPosts is called.
     */
    var mIsVideosQuerying = false
    /**
     * Reset to false at the start of each query and each queryVideos request, so it means a result
     * for the current request has arrived.
     */
    var mVideosQueried = false
    var mCollectionsQueried = false
    var mClaimedPlaceQueried = false
    /**
     * Makes handleFollowStatus reveal the suggested-users row only on the first nonzero follow
     * status of the displayed user; later changes re-fetch the profile instead.
     */
    var mSuggestedUsersPresented = false
    /**
     * Current visibility of the SUGGEST row, so setSuggestedUsersDisplay only acts when the
     * requested visibility differs.
     */
    @JvmField
    var suggestedUsersVisible = false

    /**
     * Copied from ProfilePage.fromPost in dispatchCreate.
     */
    var openFromPost = false
    /** Set when the account was just upgraded to biz: the welcome and the create-ads hint follow. */
    var adsHintShown = false

    /**
     * for smooth scroll after video preview close
     */
    private var scrollOffset: Int = 0
    /**
     * createdAt of the event that last lit the notification red point; starting at 0, any event
     * with a positive createdAt lights it once, and afterwards only strictly newer events do.
     */
    private var lastNotificationTime = 0L

    /**
     * Inflated on the first show and added to the profile page's root view, then reused by every
     * later show and hide.
     */
    private var createAdsHintView: View? = null

    /**
     * Pages of 30 post ids; queryVideos(true) replaces it with a fresh instance so paging restarts
     * from the first page.
     */
    var mPagination: Pagination<String>? = Pagination.create(30)
    var isUserBlocked = false
    /**
     * Order matters: handleFollowStatus uses a story's index in this list as the position to
     * refresh in the inner suggestions adapter.
     */
    var suggestedUsers: MutableList<UserStory> = ArrayList()

    /**
     * One-shot flag raised by updatePrompts once the profile is complete; shouldShowUpgradeCard
     * and triggerBigUpgradeCard clear it after use.
     */
    var specialTrigger = false
    /**
     * Limits the level-specific upgrade-card analytics event to once per view instance, even
     * though shouldShowUpgradeCard may return true many times.
     */
    private var bigUpgradeShown = false
    var showFromSpecialTrigger = false
    /**
     * These three start from the constructor argument and are replaced together by updateProfile;
     * user is also reassigned after settings changes and post deletions.
     */
    var userProfile: UserProfile = userProfile
    var user: User = userProfile.user
    var profile: Profile = userProfile.profile
    /**
     * Stays an empty instance until a verification-info response replaces it.
     */
    var verificationInfo: VerificationInfo = VerificationInfo()

    /**
     * Pending upload posts are inserted at index 0, so the newest local work appears first; other
     * methods find entries by Post equality.
     */
    @JvmField
    val posts: MutableList<Post> = ArrayList()
    @JvmField
    var users: MutableList<User> = ArrayList()
    /**
     * Handed to ProfileMoreFunctionsPage from the menu button, and trimmed by removeGeoInfo when a
     * place is claimed.
     */
    @JvmField
    var geoInfos: MutableList<GeoInfo> = ArrayList()

    /**
     * Throws ClassCastException here at construction when the parent is any other LayerFragment.
     */
    val profilePage: ProfilePage = parent as ProfilePage

    private var newUserCheck = false
    var firstTimeShowPromptCard = true

    /**
     * Registered in dispatchCreate for every profile, own or not; each event carries its payload
     * in the "data" extra, Parceler-wrapped for objects and a plain string for ids.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                "ev.FeedUpdated" -> {
                    // Feed changes for posts owned by anyone but the displayed user are ignored,
                    // matched through User equality.
                    val post = Parcels.unwrap<Post>(intent.getParcelableExtra<Parcelable>("data"))
                    if (post.owner != user) return
                    handlePostAction(intent, post)
                }
                "ev.UserBlock" -> {
                    // Blocking the displayed user marks the view blocked and rebuilds it; a block
                    // of anyone else only re-fetches the displayed profile.
                    if (user == Parcels.unwrap<User>(intent.getParcelableExtra<Parcelable>("data"))) {
                        isUserBlocked = true
                        userBlock(user, true)
                    } else {
                        queryUser()
                    }
                }
                "ev.UserUnblock" -> {
                    // Unblocks of other users are ignored.
                    if (user == Parcels.unwrap<User>(intent.getParcelableExtra<Parcelable>("data"))) {
                        isUserBlocked = false
                        userBlock(user, false)
                    }
                }
                "ev.FollowStatusChanged" -> {
                    // This local shadows the user field, so handleFollowStatus receives the user
                    // from the broadcast, not the displayed one.
                    val user = Parcels.unwrap<User>(intent.getParcelableExtra<Parcelable>("data"))
                    Logger.debug(TAG, "FOLLOW_STATUS_CHANGED: $user")
                    handleFollowStatus(user)
                }
                "ev.GeoinfoClaimed" -> {
                    // The id may be null; removeGeoInfo returns early on null or empty ids.
                    val placeId = intent.getStringExtra("data")
                    removeGeoInfo(placeId)
                }
                "ev.PostNotFound" -> {
                    // The full rebuild runs only when the missing post is one of the posts
                    // currently listed; any other missing post leaves the view untouched.
                    val postId = intent.getStringExtra("data")
                    var isPostExist = false
                    for (post in posts) {
                        if (post.id == postId) {
                            isPostExist = true
                        }
                    }
                    if (isPostExist) {
                        query(true)
                    }
                }
                "ev.UserNotFound" -> {
                    // The dialog's action pops the profile page; query itself sends this broadcast
                    // when the user has neither id nor uid.
                    if (user == Parcels.unwrap<User>(intent.getParcelableExtra<Parcelable>("data"))) {
                        showDialog(LoginDialogs.userNotFoundDialog(c
                        ) { profilePage.onBackPressed() })
                    }
                }
            }
        }
    }

    /**
     * Registered only for the signed-in user's own profile, with a separate list of account-wide
     * events.
     */
    private val myBroadcastReceiver: BroadcastReceiver = MyBroadcastReceiver(this, userProfile, parent)

    /**
     * parentFragment is set here so later code such as showNoJourneyDialog can load strings
     * through it.
     */
    init {
        this.isUserBlocked = userBlocked
        this.userProfile = userProfile
        user = userProfile.user
        profile = userProfile.profile
        parentFragment = parent
    }

    /**
     * Tells whether the header is the first visible row: with an UPGRADE row present the header
     * counts as first at position 1, otherwise at any position below 1, which also covers -1 when
     * nothing is laid out. Example: UPGRADE present and first visible 1 gives true; absent and
     * first visible 0 gives true.
     */
    private fun isUpgradePosition(i: Int): Boolean {
        return if (mAdapter.containsItem(ProfileAdapter.ItemId.UPGRADE)) {
            i == 1
        } else {
            i < 1
        }
    }

    private fun initAdapter() {
        // Every profile starts with HEAD and ABOUT_ME; the remaining rows are inserted later by
        // addAndSortItem as their queries finish.
        mAdapter = ProfileAdapter(profilePage, mutableListOf(ProfileAdapter.ItemId.HEAD, ProfileAdapter.ItemId.ABOUT_ME))
        // The && short-circuits, so shouldShowUpgradeCard, which logs analytics and clears flags,
        // runs only for the signed-in user's own profile.
        if (user.isMe && shouldShowUpgradeCard()) {
            mAdapter.addItemAt(0, ProfileAdapter.ItemId.UPGRADE)
        }
        mAdapter.profileView = this
        mAdapter.actionDelegate = ProfileViewActionDelegate(this)
    }

    /**
     * Called after the posts list changes so every video tile rebinds from it.
     */
    private fun invalidateAllVideos() {
        Logger.debug(TAG, "invalidateAllVideos")
        mAdapter.notifyAllVideosChanged()
    }

    /**
     * The edit-profile alert stays visible until the account's uid has been modified; nothing
     * happens while the header row is not bound.
     */
    private fun refreshHeaderPrivacy() {
        val holder = mAdapter.getHeaderViewHolder()
        holder?.setEditProfileAlertVisible(!profile.privateInfo.uidModified)
    }

    /**
     * Sorts all known events with EventManager.comparator and takes the first one newer than
     * lastNotificationTime to light the red point on action bar button 3. For private accounts a
     * follow-request status newer than the stored last-view timestamp also lights it. This method
     * only turns the point on.
     */
    fun invalidateNotificationStatus() {
        val notifications = ServiceRegistry.getInstance(context).eventManager.events
                .sortedWith(EventManager.comparator)
        val notification = notifications.firstOrNull { it.createdAt > lastNotificationTime }
        if (notification != null) {
            lastNotificationTime = notification.createdAt
            actionBar.setRedPointVisible(3, true)
        }
        if (user.isPrivate) {
            // The status arrives in a callback, so this check may light the point after the method
            // has returned.
            ServiceRegistry.getInstance(context).requestManager.fetchRequestStatus { status ->
                val lastView = prefs.getLong("notification_follow_request_view:timestamp", 0L)
                if (status.timestamp > lastView) {
                    actionBar.setRedPointVisible(3, true)
                }
            }
        }
    }

    /**
     * Builds the option list as string resource ids; all=true leaves only the view-headshot
     * option. Example: all=false, no posts and no headshot give the two capture options; all=true
     * with no headshot gives an empty list, so no dialog opens.
     */
    private fun showMoreMenu(all: Boolean) {
        val items = ArrayList<Int>()
        if (!all) {
            items.add(R.string.profile_menu_take_a_video_or_photo)
            items.add(R.string.profile_menu_upload_a_video_or_photo)
        }
        // "Choose a talrato" is offered only when the user has at least one post.
        if (!all && userProfile.count.postCount > 0) items.add(R.string.profile_menu_choose_a_talrato)
        if (mAdapter.hasHeadshot()) items.add(R.string.profile_menu_view_profile_photo_or_video)
        if (items.size == 0) return
        // Throws when the view is no longer attached to an activity.
        val activity = activity!!
        ListDialog(activity).run {
            setItems(items)
            setOnItemClickListener(DialogInterface.OnClickListener { _, position ->
                val item = items[position]
                when (item) {
                    R.string.profile_menu_take_a_video_or_photo -> {
                        // Type 4097 makes startCapture return its result under
                        // ProfilePage.PROFILE_REQ.
                        startCapture(CaptureActivity.REQUEST_CODE_CAMERA, 4097, null, activity)
                    }
                    R.string.profile_menu_upload_a_video_or_photo -> {
                        startCapture(CaptureActivity.REQUEST_CODE_GALLERY, 4097, null, activity)
                    }
                    R.string.profile_menu_choose_a_talrato -> {
                        // 8193 comes back through onMenuResult, which downloads the chosen post
                        // and opens capture with type 4097.
                        openUserPostList(8193)
                    }
                    R.string.profile_menu_view_profile_photo_or_video -> {
                        openHeadshotPage()
                    }
                }
            })
            show()
        }
    }

    /**
     * True when any suggested story belongs to a UserCampaign whose campaign reports inCampaign();
     * only used to log an extra analytics event.
     */
    private fun hasCampaignStories(): Boolean {
        for (story in suggestedUsers) {
            if (story.user is UserCampaign && story.campaign.inCampaign()) return true
        }
        return false
    }

    /**
     * Launches CaptureActivity for a result delivered to the ProfilePage: type 4097 selects
     * PROFILE_REQ and any other type EDIT_REQ. Gallery requests start at once; every other request
     * first asks for the camera permission. Video limits and size come from integer resources, so
     * changing them there changes capture.
     */
    private fun startCapture(request: Int, type: Int, import: Uri?, activity: Activity? = this.activity) {
        val intent = Intent(activity, CaptureActivity::class.java)
                .putExtra("request_code", request)
                .putExtra("capture_type", type)
                .putExtra("video_min_duration", resources.getInteger(R.integer.video_min_duration))
                .putExtra("video_max_duration", resources.getInteger(R.integer.video_max_duration))
                .putExtra("video_width", resources.getInteger(R.integer.video_width))
                .putExtra("video_height", resources.getInteger(R.integer.video_height))
                .putExtra("launch_from", "HeadShot")
                .putExtra("video_trimming_title", profilePage.getString(R.string.preview))
        // A source Uri is supplied when a downloaded video is reopened for editing; otherwise the
        // intent carries no data.
        if (import != null) intent.data = import
        if (request == CaptureActivity.REQUEST_CODE_GALLERY) {
            profilePage.startActivityForResult(intent,
                    if (type == 4097) ProfilePage.PROFILE_REQ else ProfilePage.EDIT_REQ)
            activity!!.overridePendingTransition(R.anim.slide_in_bottom, 0)
        } else {
            // Only the CAMERA grant gates the launch; the RECORD_AUDIO result is read but never
            // decides anything.
            val rp = PermissionRequest2(activity!!)
            rp.addPermission(Manifest.permission.CAMERA, R.string.permission_camera_rationale)
            rp.addPermission(Manifest.permission.RECORD_AUDIO, R.string.permission_record_audio_rationale, false)
            rp.request(object : PermissionCallback {
                override fun onResult(results: Array<PermissionResult>, isAllGranted: Boolean) {
                    // Stops after the first camera grant so the activity starts only once.
                    for (rr in results) {
                        if (rr.permission == Manifest.permission.CAMERA && rr.granted) {
                            profilePage.startActivityForResult(intent,
                                    if (type == 4097) ProfilePage.PROFILE_REQ else ProfilePage.EDIT_REQ)
                            activity!!.overridePendingTransition(R.anim.slide_in_bottom, 0)
                            break
                        }
                    }
                }
            })
        }
    }

    private fun openUserPostList(requestCode: Int) {
        UserPostListPage.show(profilePage, requestCode, userProfile)
    }

    /**
     * Does nothing while offline.
     */
    private fun openHeadshotPage() {
        if (!NetworkUtils.isConnected(context)) return
        // Type 4098 is chosen only when hType is exactly "1"; "0", null or any other value gives
        // 4097.
        val type = if ("0" != user.hType && "1" == user.hType) 4098 else 4097
        val intent = Intent(context, HeadshotActivity::class.java)
                .putExtra("type", type)
                .putExtra("data", user.id)
        profilePage.startActivity(intent)
        activity!!.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out)
    }

    /**
     * With no posts it shows a dialog instead of the map; otherwise, when online, the map opens
     * centered on the first loaded post, or with no position if none are loaded yet.
     */
    private fun openJourneyMap() {
        if (user.isBiz) {
            Analytics.logEvent(if (user.isMe) "BP_JourneyMapClick" else "OBP_JourneyMap_Click")
        }
        if (userProfile.count.postCount == 0) {
            noPostsDialog()
        } else {
            if (NetworkUtils.isConnected(context)) {
                Analytics.trackEvent("ProfileMapAvatar", if (user.isMe) "OwnMap" else "OthersMap")
                // posts can still be empty here when the count says there are posts but no page
                // has loaded.
                val position: LatLng? = if (posts.isNotEmpty()) posts.first().geo.position else null
                JourneyMapPage.show(profilePage, userProfile, position)
            }
        }
    }

    /**
     * Analytics are logged before the connectivity check, so an offline click still counts but
     * opens nothing.
     */
    fun onLocationClick() {
        if (user.isBiz) {
            Analytics.logEvent(if (user.isMe) "BP_LocationClick" else "OBP_LocationClick")
            Analytics.logEvent(if (user.isMe) "BP_LocationMain" else "OBP_LocationMain")
        } else {
            Analytics.logEvent(if (user.isMe) "Profile_LocationClick" else "OthersProfile_LocationClick")
        }
        if (NetworkUtils.isConnected(context)) {
            openJourneyMap()
        }
    }

    /**
     * A signed-out or empty account gets the login dialog; otherwise a local broadcast asks the
     * studio to open the gallery.
     */
    private fun openUploadPost() {
        Analytics.trackEvent("Profile", "UploadPost")
        val server = ServiceRegistry.getInstance(context)
        if (server.accountManager.isEmptyAccountCard()) {
            LoginDialogs.create(context).show()
            return
        }
        LocalBroadcast.send(context, Intent("ev.launchStudio").putExtra("open_gallery", true).putExtra("publish_from", "home"))
    }

    /**
     * A viewer of someone else's profile gets a one-button, non-cancelable notice naming the uid;
     * the owner gets the upload prompt from showNoJourneyDialog.
     */
    private fun noPostsDialog() {
        Analytics.logEvent(if (user.isBiz) "BP_NYPostMain" else "Profile_NYPostMain")
        if (!user.isMe) {
            ConfirmDialog.ConfirmDialogBuilder(context).run {
                setMessage(String.format(profilePage.getString(R.string.someone_hasnt_start_journey), user.uid))
                setPositiveButton(profilePage.getString(R.string.ok))
                setCancelable(false)
                show()
            }
        } else {
            showNoJourneyDialog()
        }
    }

    /**
     * restore failed / uploading tasks
     */
    private fun restorePendingPosts() {
        // Each failed or uploading task goes to index 0 in listing order, so the last listed task
        // ends first. Example: tasks A then B turn [P] into [B, A, P].
        Publisher.getInstance(context!!)
                .listTasks()
                .filter { it.isFailed || it.isUploading }
                .forEach { posts.add(0, it.post) }
    }

    /**
     * A non-biz user has no claimed places, so the barrier is counted down at once to let a
     * waiting group still complete; the queried flag is reset before the request.
     */
    fun queryClaimedPlaces(callback: CompletionBarrier? = null) {
        if (!user.isBiz) {
            callback?.countDown()
            return
        }
        mClaimedPlaceQueried = false
        UserApi.queryClaimedPlaces(user.id)
                .then(ClaimedPlacesCallback(this, callback))
    }

    /**
     * The same barrier is handed to the callback, which must count it down for the group's
     * listener to run.
     */
    fun queryFollowingUsers(callback: CompletionBarrier?) {
        UserApi.queryFollowingUsers(user.id)
                .then(FollowingUsersCallback(this, callback))
    }

    /**
     * The suggestions are fetched for the signed-in user's id, not the displayed user's; for the
     * user's own profile no request is made and the barrier is not counted down, and query only
     * calls this for other users.
     */
    fun querySuggestUsers(callback: CompletionBarrier?) {
        if (!user.isMe) {
            ProfileApi.querySuggestUsers(UserConfig.getUserId())
                    .then(SuggestUsersCallback(this, callback))
        }
    }

    /**
     * clear=true restarts paging, drops the posts row and, for the owner with an empty list and no
     * publisher tasks, pre-fills from the cached AccountManager posts so content shows before the
     * network answers. It then requests the next page unless one is in flight or none remain.
     */
    fun queryVideos(clear: Boolean) {
        Logger.debug(TAG, "queryVideos: clear=" + clear + ", allVideos=" + posts.size + ", profileVideos=" + AccountManager.posts.size)

        if (clear) {
            // reset showroom card
            if (mAdapter.containsItem(ProfileAdapter.ItemId.VIDEOS_COLLECTIONS)) {
                mAdapter.removeItem(ProfileAdapter.ItemId.VIDEOS_COLLECTIONS)
            }
            // A fresh pagination is needed because hasMore() below would otherwise stay false
            // after the last page of an earlier load.
            mPagination = Pagination.create(30)
            // pre-fill with the cached profile posts
            if (user.isMe && posts.size == 0) {
                val profileVideos = AccountManager.posts
                if (profileVideos.isNotEmpty()) {
                    // if there is any publishing / failed tasks, don't pre-fill latest profile posts
                    if (Publisher.getInstance(context!!).listTasks().isEmpty()) {
                        posts.addAll(profileVideos)
                        restorePendingPosts()
                        invalidateAllVideos()
                        // Adding the row is posted to the main thread because it changes the
                        // adapter.
                        profilePage.runOnMainThread { addAndSortItem(ProfileAdapter.ItemId.VIDEOS_COLLECTIONS) }
                    }
                }
            }
        }

        // clear=true still returns here when a request is in flight, but only after the pagination
        // and posts row have been reset above.
        if (mIsVideosQuerying) return
        if (!mPagination!!.hasMore()) return
        mIsVideosQuerying = true
        mVideosQueried = false
        PostApi.queryUserPosts(user.id, mPagination!!, true)
                .then(QueryVideosCallback(this, clear))
    }

    /**
     * Prompt visibility follows whether a profile picture exists; when uid, password and picture
     * are all set, the upgrade card gets its special trigger, the global completion flag is set
     * and the session counter restarts at 0.
     */
    fun updatePrompts(hasProfilePicture: Boolean) {
        val showPrompts = hasProfilePicture
        setCollectionsQueriedOrSpecial(showPrompts)
        if (profile.privateInfo.uidModified && profile.privateInfo.passwordModified && hasProfilePicture) {
            specialTrigger = true
            MainActivity.profileCompleted = true
            prefs.sessionCount = 0
        }
    }

    /**
     * When the argument is true and both uid and password were modified, an adapter with no
     * prompts left drops the PROMPTS row entirely; in every other case only its visibility is set.
     * Example: picture false gives setPromptsVisible(false).
     */
    private fun setCollectionsQueriedOrSpecial(collectionsQueried: Boolean) {
        if (collectionsQueried && profile.privateInfo.uidModified && profile.privateInfo.passwordModified) {
            if (!mAdapter.hasPrompts()) {
                mAdapter.removeItem(ProfileAdapter.ItemId.PROMPTS)
                return
            }
        }
        mAdapter.setPromptsVisible(collectionsQueried)
    }

    /**
     * Posted so the header is laid out before the hint is positioned under it. The hint shows on a
     * zero count, which is then set to 1, or on any multiple of 3, and only while no hint has been
     * shown in this process. Example: count 1 hides it, count 3 shows it.
     */
    fun checkCreateAdsHint() {
        post {
            if (prefs.createAdsHintCount == 0 && !MainActivity.createAdsHintShown) {
                prefs.createAdsHintCount = 1
                setCreateAdsHintVisible(true)
            } else if (prefs.createAdsHintCount % 3 == 0 && !MainActivity.createAdsHintShown) {
                setCreateAdsHintVisible(true)
            } else {
                setCreateAdsHintVisible(false)
            }
        }
    }

    /**
     * Returns the promise so query(true) can chain ProfileQueryCallback after QueryUserCallback
     * has handled the fetched profile.
     */
    fun queryUser(): Promise<UserProfile> {
        Logger.debug(TAG, "queryUser ...")
        return DeviceManager.fetchUserProfile(user).then(QueryUserCallback(this))
    }

    /**
     * basicOnly=true rebuilds everything: rows after HEAD, caches, header, profile and posts.
     * basicOnly=false only refreshes extras, which depend on whether the profile is the signed-in
     * user's and whether it is a business account. A user with neither id nor uid gets the
     * not-found broadcast that this view's own receiver turns into a dialog.
     */
    fun query(basicOnly: Boolean) {
        Logger.debug(TAG, "query { id: ${user.id}, uid: ${user.uid}, query_basic: $basicOnly }")
        if (user.id.isEmpty() && user.uid.isEmpty()) {
            LocalBroadcast.send(context, Intent("ev.UserNotFound").putExtra("data", Parcels.wrap(user)))
            return
        }
        // Returns before touching the adapter while offline, so the current rows stay on screen.
        if (!NetworkUtils.isConnected(activity)) return
        // max(…, 0) keeps the range valid when HEAD is missing and indexOfItem returns -1.
        val startIndex = Math.max(mAdapter.indexOfItem(ProfileAdapter.ItemId.HEAD), 0)
        // Every row after HEAD is dropped, including ABOUT_ME, which is why it is re-added next.
        // Example: [UPGRADE, HEAD, ABOUT_ME, VIDEOS] keeps [UPGRADE, HEAD].
        if (basicOnly) mAdapter.removeRange(startIndex + 1, mAdapter.itemCount)
        addAndSortItem(ProfileAdapter.ItemId.ABOUT_ME)
        mVideosQueried = false
        mCollectionsQueried = false
        mClaimedPlaceQueried = false
        if (basicOnly) {
            // The cached profile and posts are cleared before the re-fetch, and the header is
            // reset so it redraws from the new profile.
            val context = context!!
            UserUtils.clearProfileCache(context, user.id)
            UserUtils.clearPostsCache(context, user.id)
            mAdapter.resetHeader()
            queryUser()
                    .then(ProfileQueryCallback(this))
            queryVideos(true)
        } else if (user.isMe) {
            if (user.isBiz) {
                // Sized to the two requests below, so PromptsCallback runs once both claimed
                // places and verification info have reported back.
                val verifyCallback = CompletionBarrier(2)
                verifyCallback.addListener(PromptsCallback(this))
                queryClaimedPlaces(verifyCallback)
                getVerificationInfo(verifyCallback)
            } else {
                getOfficialPromptStatus()
            }
            profilePage.runOnMainThread {
                invalidateNotificationStatus()
                refreshHeaderPrivacy()
            }
        } else {
            // Sized to the queries started below: claimed places, following and suggestions for
            // business accounts, only the last two otherwise.
            val group = CompletionBarrier(if (user.isBiz) 3 else 2)
            group.addListener(SuggestedHeaderCallback(this))
            if (user.isBiz) {
                queryClaimedPlaces(group)
            }
            queryFollowingUsers(group)
            querySuggestUsers(group)
        }
        // Runs on every path that did not return early, so the adapter's block state matches
        // isUserBlocked after each query.
        mAdapter.setUserBlocked(isUserBlocked)
    }

    /**
     * For "profile_all_videos" it scrolls to the post the presenter ended on and animates the
     * PostListPage closed into that tile's on-screen rect, or into the page's rect when the tile
     * or post is missing; any other source closes the presenter onto the profile view.
     */
    fun onClosePresenter(c: PostCubePresenter<*, *>?, source: String, result: Bundle) {
        val current = Parcels.unwrap<Post>(result.getParcelable<Parcelable>("current_item"))
        Logger.debug(TAG, "onClosePresenter [" + this@ProfileView + "] " + source + ": " + current)
        when (source) {
            "profile_all_videos" -> {
                // scroll to the current item
                if (current != null) {
                    // The formula treats every three posts as one 163dp row. Example: index 7 with
                    // scrollOffset 1 gives 6 × dpToPx(163) / 3, so two rows of scrolling.
                    val pos = posts.indexOf(current) - scrollOffset
                    recyclerView.scrollBy(0, pos * DisplayUtils.dpToPx(163) / 3)
                    // Posted so the scroll is laid out before the tile's rect is measured.
                    post {
                        var cover: View? = mAdapter.findVideoItem(current)
                        // fall back to the profile page
                        if (cover == null) cover = profilePage.view
                        if (cover != null) {
                            val coverRect = Rect()
                            cover.getGlobalVisibleRect(coverRect)
                            (FragmentLookup.findFragment(profilePage.parentFragmentManager, PostListPage.TAG) as PostListPage<*>?)?.also {
                                ViewAnimations.closeVideoPageFromRect(profilePage, it, coverRect, null)
                            }
                        }
                    }
                } else {
                    // fall back to the profile page
                    val coverRect = Rect()
                    profilePage.view?.getGlobalVisibleRect(coverRect)
                    (FragmentLookup.findFragment(profilePage.parentFragmentManager, PostListPage.TAG) as PostListPage<*>?)?.also {
                        ViewAnimations.closeVideoPageFromRect(profilePage, it, coverRect, null)
                    }
                }
            }
            else -> {
                c?.closeWithView(profilePage, profilePage.view)
                Logger.warn(TAG, "onClosePresenter: cannot find any matched item: $current")
            }
        }
    }

    /**
     * Shows a single-button, non-cancelable dialog after the account becomes a business account,
     * and logs two analytics events.
     */
    fun showWelcomeBizDialog() {
        Analytics.logEvent("BP_Main")
        Analytics.logEvent("Upgrade_Successfully_ProfileShow")
        ConfirmDialog.ConfirmDialogBuilder(context).run {
            setTitle(profilePage.getString(R.string.welcome_biz_account_title))
            setMessage(profilePage.getString(R.string.welcome_biz_account_geoinfo_content))
            setPositiveButton(profilePage.getString(R.string.ok))
            setCancelable(false)
            show()
        }
    }

    /**
     * Business accounts never see the card; a pending special trigger shows it once; otherwise the
     * schedule depends on upgradeLevel and sessionCount. Examples: level 0 shows on sessions 1, 4,
     * 7; level 1 on 3, 6, 9; level 2 on multiples of 5; level 3 on multiples of 10; any other
     * level never shows it.
     */
    private fun shouldShowUpgradeCard(): Boolean {
        if (user.isBiz) {
            return false
        }
        Logger.info(TAG, "LEVEL " + prefs.upgradeLevel + " SessionCount= " + prefs.sessionCount + " specialTrigger=" + specialTrigger)
        if (specialTrigger) {
            // Clearing the trigger here makes the special showing happen only once.
            specialTrigger = false
            showFromSpecialTrigger = true
            Analytics.logEvent("Profile_BigUpgradeLevel" + prefs.upgradeLevel + "_SShow")
            return true
        }
        when (prefs.upgradeLevel) {
            0 -> if (prefs.sessionCount == 1 || (prefs.sessionCount - 1) % 3 == 0) {
                if (!bigUpgradeShown) {
                    Analytics.logEvent("Profile_BigUpgradeLevel0_Show")
                }
                bigUpgradeShown = true
                return true
            }
            1 -> if ((prefs.sessionCount % 3 == 0) && prefs.sessionCount > 1) {
                if (!bigUpgradeShown) {
                    Analytics.logEvent("Profile_BigUpgradeLevel1_Show")
                }
                bigUpgradeShown = true
                return true
            }
            2 -> if (prefs.sessionCount % 5 == 0) {
                if (!bigUpgradeShown) {
                    Analytics.logEvent("Profile_BigUpgradeLevel2_Show")
                }
                bigUpgradeShown = true
                return true
            }
            3 -> if (prefs.sessionCount % 10 == 0) {
                if (!bigUpgradeShown) {
                    Analytics.logEvent("Profile_BigUpgradeLevel3_Show")
                }
                bigUpgradeShown = true
                return true
            }
        }
        return false
    }

    /**
     * Logs a contact event for the displayed business, plus a second campaign event when the page
     * was opened from a campaign; the ad placement is sent only in that case. Then it opens an
     * email chooser addressed to the business email with an empty subject and body.
     */
    fun sendBizEmail() {
        Analytics.trackEvent("BizProfile", "email button")
        Analytics.logEvent("OBP_CTAEmailClick")
        EventApi2.log(user.id, "23", null, null,
                profilePage.campaignId,
                if (user.isFollowing) 1 else 0,
                profilePage.adIdentifier,
                if (TextUtils.isEmpty(profilePage.campaignId)) "" else profilePage.adPlacement,
                null)

        if (!TextUtils.isEmpty(profilePage.campaignId)) {
            EventApi2.log(user.id, "233", null, null,
                    profilePage.campaignId,
                    if (user.isFollowing) 1 else 0,
                    profilePage.adIdentifier,
                    profilePage.adPlacement,
                    null)
        }

        val dataUri = Uri.fromParts("mailto", profile.bizInfo.email, null)
        val send = Intent(Intent.ACTION_SENDTO, dataUri)
        send.putExtra(Intent.EXTRA_SUBJECT, "")
        send.putExtra(Intent.EXTRA_TEXT, "")
        profilePage.startActivity(Intent.createChooser(send, "Send email..."))
    }

    /**
     * Keeps this view's copies and the ProfilePage's copies pointing at the same profile; the
     * signed-in user's own profile is also stored and saved in UserConfig.
     */
    fun updateProfile(userProfile: UserProfile) {
        this.userProfile = userProfile
        user = userProfile.user
        profile = userProfile.profile
        profilePage.userProfile = userProfile
        profilePage.user = userProfile.user
        profilePage.profile = userProfile.profile
        profilePage.relation = userProfile.relation
        if (user.isMe) {
            UserConfig.setUserProfile(userProfile)

            UserConfig.save()
        }
    }

    fun openBizLink() {
        val link = profile.bizInfo.redirectPage
        Analytics.logEvent("OBP_CTALinkClick")
        val url = if (!link.startsWith("http://") && !link.startsWith("https://")) "http://$link" else link
        context!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Only business accounts get the ads builder; the relative path carries fixed tracking
     * parameters for BizBrowserActivity to open.
     */
    fun openBizBuilder() {
        if (!user.isBiz) return
        BizBrowserActivity.launch(profilePage.requireActivity(),
                "/builder" +
                        "?utm_source=LorvilioApp" +
                        "&utm_medium=BPAdsBuilder" +
                        "&utm_campaign=LoginorCreateAds" +
                        "&tracker_source=LorvilioApp_BPAdsBuilder_LoginorCreateAds")
    }

    /**
     * Logs the same paired contact events as sendBizEmail, with different codes, then asks for
     * CALL_PHONE; results[0] is that one permission. The dialed number is the country code
     * followed by the phone, each null part replaced by empty. Example: country code 1 and phone
     * 5550123 dial tel:15550123.
     */
    fun callBizPhone() {
        Analytics.trackEvent("BizProfile", "call button")
        Analytics.logEvent("OBP_CTAPhoneClick")
        EventApi2.log(user.id, "21", null, null,
                profilePage.campaignId,
                if (user.isFollowing) 1 else 0,
                profilePage.adIdentifier,
                if (TextUtils.isEmpty(profilePage.campaignId)) "" else profilePage.adPlacement,
                null)
        if (!TextUtils.isEmpty(profilePage.campaignId)) {
            EventApi2.log(user.id, "231", null, null,
                    profilePage.campaignId,
                    if (user.isFollowing) 1 else 0,
                    profilePage.adIdentifier,
                    profilePage.adPlacement,
                    null)
        }
        PermissionRequest2(profilePage.requireActivity()).run {
            addPermission(Manifest.permission.CALL_PHONE, R.string.permission_call_rationale)
            request(object : PermissionCallback {
                override fun onResult(results: Array<PermissionResult>, isAllGranted: Boolean) {
                    if (results[0].granted) {
                        val number = String.format("%s%s",
                                if (profile.bizInfo.countryCode != null) profile.bizInfo.countryCode else "",
                                if (profile.bizInfo.phone != null) profile.bizInfo.phone else "")
                        profilePage.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
                    }
                }
            })
        }
    }

    /**
     * The adapter update and the full rebuild are posted to the main thread so they run there.
     */
    private fun userBlock(user: User, blocked: Boolean) {
        isUserBlocked = blocked
        profilePage.runOnMainThread {
            mAdapter.setUserBlocked(blocked)
            query(true)
        }
    }

    /**
     * Dispatches page results by request code: settings and more-functions pages reload the
     * signed-in user and rebuild everything; 4097 reloads posts; 8193 and 8194 download the chosen
     * post and reopen capture with type 4097 or 4098; the remaining listed pages only allow chat
     * display again.
     */
    fun onMenuResult(requestCode: Int, result: Bundle?) {
        if (requestCode == ProfileMoreFunctionsPage.REQUEST_CODE ||
                requestCode == ProfileSettingsPage.REQUEST_CODE) {
            val c = ChatManager.getInstance()
            c.setCanShow(true)
            user = UserConfig.getUser()
            mAdapter.setBgColor(-9789697)
            mAdapter.notifyDataSetChanged()
            query(true)
        } else if (requestCode == 4097) {
            queryVideos(true)
        } else if (requestCode == 8193) {
            // Any exception from reading the result or starting the download is printed and not
            // rethrown, so the page stays open.
            try {
                downloadVideoAndCapture(4097, result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == 8194) {
            try {
                downloadVideoAndCapture(4098, result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == UpgradeAccountFragment.REQUEST_CODE || requestCode == AccountDetailPage.TIMEZONE_REQUEST_CODE
                || requestCode == EditProfilePage.REQ_CAPTURE || requestCode == ChangePasswordPage.DEFAULT_MODE
                || requestCode == ChangeEmailPage.REQUEST_CODE) {
            val c = ChatManager.getInstance()
            c.setCanShow(true)
        }
    }

    fun removeEmailNotice() {
        mAdapter.removeItem(ProfileAdapter.ItemId.EMAIL_NOTICE)
    }

    /**
     * Updates the posts list and tiles from Publisher upload broadcasts: PREPARE inserts or
     * replaces the task's post and refreshes the posts row, UPLOADING moves the progress wheel,
     * SUCCESS hides it, and FAIL rebinds the tile.
     */
    fun feedUploading(data: Intent) {
        // disable item animations while the upload state changes
        recyclerView.setItemAnimator(null)
        val task = Parcels.unwrap<PublishTask>(data.getParcelableExtra<Parcelable>("data"))
        val status = data.getSerializableExtra("status") as Publisher.UploadStatus
        Logger.debug(TAG, "FEED_UPLOADING: $status > $task")
        when (status) {
            Publisher.UploadStatus.PREPARE -> {
                val oldItems = mAdapter.items
                val newItems = ArrayList(oldItems)
                // sync posts if preparing
                var replaced = false
                // A post equal to the task's post is replaced with the task's instance so its
                // upload state is current; otherwise the post is added at the top.
                for (post in posts) {
                    if (post == task.post) {
                        posts[posts.indexOf(post)] = task.post
                        replaced = true
                        break
                    }
                }
                if (!replaced) posts.add(0, task.post)
                if (mAdapter.containsItem(ProfileAdapter.ItemId.VIDEOS_COLLECTIONS)) { // invalidate all videos
                    mAdapter.removeItemAndNotify(ProfileAdapter.ItemId.VIDEOS_COLLECTIONS)
                } else { // add showroom
                    newItems.add(ProfileAdapter.ItemId.VIDEOS_COLLECTIONS)
                }
                // Applied as a diff between the snapshot taken before the change and the edited
                // copy, so only the posts row animates.
                mAdapter.applyDiffResult(ProfileAdapter.DiffCallback(oldItems, newItems))
            }
            Publisher.UploadStatus.UPLOADING -> {
                // Progress 0 to 100 is scaled by 3.6 to wheel units 0 to 360. Example: 50 becomes
                // 180.
                val progress = data.getIntExtra("progress", 0)
                Logger.debug("[UPLOADING] task -> $task, progress -> $progress")
                profilePage.runOnMainThread {
                    val item = mAdapter.findVideoItem(task.post)
                    if (item != null) {
                        item.retryImage.visibility = View.GONE
                        item.progressWheel.progress = (progress * 3.6f).toInt()
                        item.progressWheel.visibility = View.VISIBLE
                    }
                    mAdapter.refreshVideo(task.post)
                }
            }
            Publisher.UploadStatus.SUCCESS -> {
                profilePage.runOnMainThread {
                    val item = mAdapter.findVideoItem(task.post)
                    if (item != null) item.progressWheel.visibility = View.GONE
                    mAdapter.refreshVideo(task.post)
                    // The first post of a business account refreshes verification info, with no
                    // barrier attached.
                    if (user.isBiz && posts.size == 1) {
                        getVerificationInfo()
                    }
                }
            }
            Publisher.UploadStatus.FAIL -> {
                // Only the FAIL branch restores an item animator; after other statuses animations
                // stay off.
                recyclerView.setItemAnimator(DefaultItemAnimator())
                val item = mAdapter.findVideoItem(task.post)
                item?.setPost(task.post)
                // A failed post that already has a showroom id triggers a full reload of the
                // posts.
                if (!TextUtils.isEmpty(task.post.showroomId)) {
                    queryVideos(true)
                }
            }
            else -> {}
        }

    }

    /**
     * Rebuilds the header row through setAdapterItemChanged.
     */
    fun invalidateHeader(followMe: Boolean) {
        setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
    }

    /**
     * Applies one post change from a feed broadcast: "modify" refreshes extras and swaps the
     * edited post in where the original stood, "delete" removes it and rebuilds everything with
     * the refreshed user, "post" re-fetches the owner's profile, and reactions copy favorite state
     * and counts into the matching entries.
     */
    private fun handlePostAction(intent: Intent, p: Post) {
        val action = intent.getStringExtra("action") ?: return
        when (action) {
            "modify" -> {
                query(false)
                val origin = Parcels.unwrap<Post>(intent.getParcelableExtra<Parcelable>("origin"))
                // The original post is located, so a modified post keeps its place in the list;
                // nothing is swapped when it is not listed.
                val pos = posts.indexOf(origin)
                if (pos >= 0) {
                    posts[pos] = p
                    mAdapter.refreshVideo(p)
                }
            }
            "delete" -> {
                // The post is removed from the list before the full re-query rebuilds it.
                val pos = posts.indexOf(p)
                if (pos >= 0) {
                    posts.removeAt(pos)
                    invalidateAllVideos()
                }
                // The signed-in user is reloaded from UserConfig so header counts match after the
                // delete.
                user = UserConfig.getUser()
                profilePage.user = user
                query(true)
            }
            "post" -> if (user.isMe) queryUser()
            "like", "unlike", "add_reply", "remove_reply" -> {
                // Updates every entry equal to the changed post in place, without rebinding any
                // tile.
                for (post in posts) {
                    if (post == p) {
                        post.isFavorite = p.isFavorite
                        post.count = p.count
                    }
                }
            }
        }
    }

    /**
     * Keeps rows ordered by enum ordinal by inserting before the first row with a larger ordinal,
     * or at the end; a row already present is ignored. Example: rows with ordinals 0, 2 and 5 get
     * an item of ordinal 3 at index 2.
     */
    fun addAndSortItem(item: ProfileAdapter.ItemId) {
        Logger.debug(TAG, "addAndSort: " + item.name + " (" + item.ordinal + ")")
        if (mAdapter.items.contains(item)) return
        var posToAdd = mAdapter.itemCount
        for (i in 0 until mAdapter.itemCount) {
            Logger.debug(TAG, "  #$i addAndSort: " + mAdapter.getItem(i)!!.name + " (" + mAdapter.getItem(i)!!.ordinal + ")")
            if (item.ordinal < mAdapter.getItem(i)!!.ordinal) {
                posToAdd = i
                break
            }
        }
        Logger.debug(TAG, ">> addAndSort: " + item.name + " (" + item.ordinal + ") > " + posToAdd)
        mAdapter.addItemAt(posToAdd, item)
    }

    /**
     * Showing sets the global shown flag, adds the hint view once, and places it 16dp right of the
     * header's edit button and 8dp below it; it hides itself after 5000 ms or on click, which also
     * opens the ads builder. Hiding fades the view out only when it is showing.
     */
    private fun setCreateAdsHintVisible(visible: Boolean) {
        if (visible) {
            Analytics.logEvent("BP_CreateAds_BubbleShow")
            MainActivity.createAdsHintShown = true
            if (createAdsHintView == null) {
                createAdsHintView = LayoutInflater.from(context).inflate(R.layout.view_promote_your_profile, null)
                (profilePage.requireView() as ViewGroup).addView(createAdsHintView,
                        ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            var edit: TextView? = null
            val headHolder = mAdapter.getHeaderViewHolder()
            if (headHolder != null) {
                val itemView = headHolder.itemView
                if (itemView != null) {
                    edit = itemView.findViewById(R.id.edit)
                }
            }
            // The view was created just above, so this only gives a non-null local for the code
            // below.
            val hint = createAdsHintView ?: return
            val rect = Rect()
            // With no bound header the rect stays empty, so the hint lands at 16dp from the left
            // and 8dp from the top.
            edit?.getGlobalVisibleRect(rect)
            rect.left = rect.left + DisplayUtils.dpToPx(16)
            rect.bottom = rect.bottom + DisplayUtils.dpToPx(8)
            hint.setOnClickListener {
                setCreateAdsHintVisible(false)
                Analytics.logEvent("BP_CreateAds_BubbleClick")
                openBizBuilder()
            }
            // The cast holds because the view was added with MarginLayoutParams above.
            val lp = hint.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = rect.bottom
            lp.leftMargin = rect.left
            hint.layoutParams = lp
            hint.visibility = View.VISIBLE
            createAdsHintView?.startAnimation(AnimationUtils.loadAnimation(hint.context, R.anim.fade_in))
            // Every show schedules its own hide; a hide that finds the view already gone does
            // nothing.
            hint.postDelayed({ setCreateAdsHintVisible(false) }, 5000)
        } else {
            if (createAdsHintView != null && createAdsHintView!!.isShown) {
                createAdsHintView?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out))
                createAdsHintView?.visibility = View.GONE
            }
        }
    }

    /** There is no pull-to-refresh here: the end of a refresh only takes down the loading indicator. */
    fun setRefreshing(refreshing: Boolean) {
        if (!refreshing) LoadingIndicator.dismiss()
    }

    /**
     * Hides the ads hint when it is on screen, and does nothing otherwise.
     */
    fun closeOverlay() {

        if (createAdsHintView != null && createAdsHintView!!.isShown) {
            setCreateAdsHintVisible(false)
        }
    }

    /**
     * Content is judged only by the adapter's hasContent.
     */
    fun hasAdapterContent(): Boolean {
        return mAdapter.hasContent()
    }

    fun hasContent(): Boolean {
        return hasAdapterContent()
    }

    fun setAdapterItemChanged(item: ProfileAdapter.ItemId) {
        mAdapter.removeItemAndNotify(item)
    }

    /**
     * Applies only to other users' profiles; every listed geoInfo with the claimed place id is
     * removed, refreshing the header once per removal. The iterator removes entries without a
     * ConcurrentModificationException.
     */
    private fun removeGeoInfo(placeId: String?) {
        if (TextUtils.isEmpty(placeId)) return
        if (user.isMe) return
        val iterator = geoInfos.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().place.id == placeId) {
                iterator.remove()
                setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
            }
        }
    }

    /**
     * The signed-in user's change only refreshes the header. A change for the displayed user
     * copies the new status, reveals suggestions on the first nonzero status or else re-fetches
     * the profile, and copies the status into every listed post's owner. Any other user is looked
     * up among the suggested users.
     */
    private fun handleFollowStatus(user: User) {
        if (user.isMe) {
            setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
            return
        }
        // the displayed user changed
        if (user == this.user) {
            this.user.followStatus = user.followStatus
            if (this.user.followStatus != 0 && !mSuggestedUsersPresented) {
                setSuggestedUsersDisplay(true)
                mSuggestedUsersPresented = true
            } else {
                queryUser()
            }

            for (post in posts) {
                post.owner.followStatus = user.followStatus
            }
            return
        }
        // item in recommendation user changed
        var pos = 0
        for (story in suggestedUsers) {
            if (story.user == user) {
                story.user?.followStatus = user.followStatus
                val position = mAdapter.indexOfItem(ProfileAdapter.ItemId.SUGGEST)
                if (position >= 0) {
                    // Only a bound suggestions holder is refreshed; an off-screen row rebinds from
                    // the updated story later.
                    val holder = recyclerView.findViewHolderForAdapterPosition(position)
                    if (holder is SuggestedUsersViewHolder) {
                        val recycler = holder!!.itemView.findViewById<AppRecyclerView>(R.id.recyclerView)
                        recycler?.adapter?.notifyItemChanged(pos)
                    }
                }
            }
            pos++
        }
    }

    /**
     * Analytics events depend on whether the profile is a business account and whether it is the
     * viewer's own, then the message page opens with the displayed user.
     */
    fun sendMessage() {
        if (!user.isMe) Analytics.logEvent(
                if (user.isBiz) "OBP_MessageView" else "OthersProfile_MessageView"
        )
        if (user.isBiz) Analytics.logEvent(
                if (user.isMe) "BP_MessageMain" else "OBP_MessageMain"
        )
        MessagePage.openWithUser(profilePage, user)
    }

    fun shareProfile() {
        Analytics.trackEvent("Share", "ShareProfile")
        Analytics.logEvent(if (user.isMe) "Profile_Share" else "OthersProfile_Share")
        Analytics.trackScreen(if (user.isMe) "ProfileShareView_Own" else "ProfileShareView_Other")
        // The share content is built from the whole userProfile under the "profile" type.
        val shareMsg = ShareDialogUtils.ShareContent2(context!!, "profile", null, null, userProfile)
        ShareDialogUtils.showShareDialog(profilePage, shareMsg, ShareDialogUtils.ShareFrom.FROM_OTHER, null)
    }

    /**
     * For non-business accounts with a pending special trigger, adds the UPGRADE row if absent and
     * scrolls to the top; the trigger is cleared on every call, business accounts included.
     */
    fun triggerBigUpgradeCard() {
        Logger.info(TAG, "triggerBigUpgradeCard specialTrigger= $specialTrigger")
        if (!user.isBiz) {
            if (specialTrigger) {
                this.showFromSpecialTrigger = true
                Analytics.logEvent("Profile_BigUpgradeLevel" + prefs.upgradeLevel + "_SShow")
                if (!mAdapter.containsItem(ProfileAdapter.ItemId.UPGRADE)) {
                    profilePage.runOnMainThread {
                        addAndSortItem(ProfileAdapter.ItemId.UPGRADE)
                        recyclerView.layoutManager?.scrollToPosition(0)
                    }
                } else {
                    profilePage.runOnMainThread {
                        recyclerView.layoutManager?.scrollToPosition(0)
                    }
                }
            }
        }
        specialTrigger = false
    }

    /**
     * Downloads the chosen post's video into a new temporary mp4 while the loading indicator
     * shows, then reopens capture on that file. Because REQUEST_CODE_VIEW is not the gallery code,
     * startCapture first asks for camera permission.
     */
    private fun downloadVideoAndCapture(type: Int, data: Bundle?) {
        val video = FileSystem.createTempFile("mp4")
        val post = Parcels.unwrap<Post>(data?.getParcelable<Parcelable>("data"))
        // component1() is the Post's first component, passed as the download id.
        val url = post.component1()
        LoadingIndicator.show(context)
        VideoDownloader.instance.downloadVideoById(context!!, url, video, object : VideoDownloader.VideoDownloadListener {
            override fun onResult(fileId: String?, success: Boolean) {
                LoadingIndicator.dismiss(success)
                if (success) {
                    startCapture(CaptureActivity.REQUEST_CODE_VIEW, type, Uri.fromFile(video))
                }
            }
        })
    }

    /**
     * Any scroll hides the ads hint. The title stays blank while the header's visible bottom is
     * below 240dp and shows the uid once it rises above. Example: header bottom at 300dp gives a
     * blank title; at 200dp the title shows the uid.
     */
    private fun setupRecyclerScrollListener() {
        val recyclerListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (createAdsHintView != null && createAdsHintView!!.isShown) {
                    setCreateAdsHintVisible(false)
                }

                val manager = recyclerView.layoutManager as LinearLayoutManager
                val firstItemShown = manager.findFirstVisibleItemPosition()

                if (isUpgradePosition(firstItemShown)) {
                    val item = mAdapter.findHolderByItem(ProfileAdapter.ItemId.HEAD)
                    val viewRect = Rect()
                    if (item is HeaderViewHolder) {
                        item.itemView.getGlobalVisibleRect(viewRect)
                        actionBar.setTitle(if (viewRect.bottom > DisplayUtils.dpToPx(240)) "" else user.uid)
                    }
                } else {
                    // A visible UPGRADE row at the top also keeps the title blank; every other
                    // position shows the uid.
                    if (mAdapter.containsItem(ProfileAdapter.ItemId.UPGRADE) && firstItemShown == 0) {
                        actionBar.setTitle("")
                    } else {
                        actionBar.setTitle(user.uid)
                    }
                }

                // load the next page once the bottom of the videos card comes into view
                val videosItem = mAdapter.findHolderByItem(ProfileAdapter.ItemId.VIDEOS_COLLECTIONS)
                if (videosItem is VideosViewHolder) {
                    val itemRect = Rect()
                    videosItem.itemView.getGlobalVisibleRect(itemRect)
                    // Loads more once the card's bottom edge comes within 340dp of the visible
                    // area's bottom. Example with 3x density: bottom 1500, top 200 and visible
                    // bottom 1400 give 1700 <= 2420, so queryVideos(false) runs, and its guards
                    // stop repeat requests while scrolling.
                    if (videosItem.itemView.bottom + itemRect.top <= itemRect.bottom + DisplayUtils.dpToPx(340f)) {
                        queryVideos(false)
                    }
                }
            }
        }
        recyclerView.addOnScrollListener(recyclerListener)
    }

    /**
     * A blocked profile ignores the click; on another user's profile the headshot page opens only
     * when a headshot exists; on the viewer's own profile the capture menu appears.
     */
    fun handleHeadshotClick(all: Boolean, blocked: Boolean) {
        if (blocked) return
        if (!user.isMe) {
            Analytics.logEvent(if (user.isBiz) "OBP_Headshot_Click" else "OthersProfile_HeadShotClick")
            if (mAdapter.hasHeadshot()) {
                openHeadshotPage()
            }
            return
        }
        Analytics.logEvent(if (user.isBiz) "BP_HeadShotClick" else "Profile_HeadShotClick")
        showMoreMenu(all)
    }

    /**
     * Does nothing when there are no suggested users or the visibility is unchanged; each change
     * logs analytics when shown, inserts or removes the SUGGEST row, and refreshes the header.
     */
    fun setSuggestedUsersDisplay(visible: Boolean) {
        Logger.debug(TAG, "setSuggestedUsersDisplay { users: " + suggestedUsers.size + ", visible: " + visible + " }")
        if (suggestedUsers.isNotEmpty() && suggestedUsersVisible != visible) {
            suggestedUsersVisible = visible
            if (!visible) {
                mAdapter.removeItem(ProfileAdapter.ItemId.SUGGEST)
            } else {
                Analytics.logEvent(if (user.isBiz) "OBP_RecommendFrds" else "OthersProfile_RecommendFrds")
                Analytics.logEvent(if (user.isBiz) "OBP_RecommendFrds_Main" else "OthersProfile_RecommendFrds_Main")
                if (hasCampaignStories()) {
                    Analytics.logEvent("OthersProfile_RecommendB_Show")
                }
                addAndSortItem(ProfileAdapter.ItemId.SUGGEST)
            }
            setAdapterItemChanged(ProfileAdapter.ItemId.HEAD)
        }
    }

    /**
     * Strings load through parentFragment, which init sets. Upload opens the gallery flow or the
     * login dialog; later only logs; both buttons close the dialog.
     */
    private fun showNoJourneyDialog() {
        ConfirmDialog.ConfirmDialogBuilder(context!!).apply {
            setTitle(parentFragment?.getString(R.string.start_journey_with_avatar))
            setPositiveButton(parentFragment?.getString(R.string.upload_video))
            setPositiveListener { dialog ->
                Analytics.trackEvent("ProfileMapAvatar", "NoJourneyMsg2", "Upload")
                Analytics.logEvent(if (user.isBiz) "BP_NYPost_UploadClick" else "Profile_NYPost_UploadClick")
                openUploadPost()
                dialog?.dismiss()
            }
            setNegativeText(parentFragment?.getString(R.string.maybe_later))
            setNegativeListener { dialog ->
                Analytics.logEvent(if (user.isBiz) "BP_NYPost_LaterClick" else "Profile_NYPost_LaterClick")
                Analytics.trackEvent("ProfileMapAvatar", "NoJourneyMsg2", "Later")
                Analytics.logScreen(activity, "BP_View")
                dialog?.dismiss()
            }
            show()
        }
    }

    /**
     * Whether a picture exists is read from prefs before the request and handed to the callback,
     * which later feeds updatePrompts.
     */
    fun getOfficialPromptStatus(callback: CompletionBarrier? = null) {
        val hasProfilePicture = prefs.hasProfilePicture()
        Logger.debug(TAG, "[hasProfilePicture] hasProfilePicture -> $hasProfilePicture")
        ProfileApi.getOfficialPromptStatus(user.id)
                .then(OfficialPromptStatusCallback(this, callback, hasProfilePicture))
    }

    /**
     * The barrier is optional; feedUploading calls this without one after a business account's
     * first upload.
     */
    fun getVerificationInfo(callback: CompletionBarrier? = null) {
        ProfileApi.getVerificationInfo(user.id)
                .then(VerificationInfoCallback(this, callback))
    }

    /**
     * prefs must be loaded before initAdapter, and the adapter must exist before the receivers,
     * whose handlers touch it. Own profiles register a second receiver for account events, with
     * "ev.GeoinfoClaimed" delivered to both. A zero session count becomes 1 so the first session
     * matches the level-0 upgrade schedule.
     */
    override fun dispatchCreate() {
        super.dispatchCreate()
        prefs = UserPrefs.getInstance(context!!)
        openFromPost = profilePage.fromPost
        initAdapter()
        registerReceiver(broadcastReceiver, "ev.UserNotFound", "ev.FollowStatusChanged", "ev.FeedUpdated",
                "ev.PostNotFound", "ev.GeoinfoClaimed", "ev.UserBlock", "ev.UserUnblock")
        if (user.isMe) {
            registerReceiver(myBroadcastReceiver, "ev.CheckProfileHeadshot", "ev.InvalidateProfileHeadshot",
                    "ev.InvalidateProfileBackground", "ev.FFMpegConvertProgress", "ev.FFMpegConvertComplete",
                    "ev.FeedUploading", "ev.GeoinfoCollected", "ev.GeoinfoClaimed", "ev.GeoinfoUnclaimed",
                    "ev.GeoinfoUnclaimedAll", "ev.NewMessageReceived", "ev.MessageRequestReceived",
                    "ev.InvalidateProfileUidOrPassword", "ev.UserRefresh", "ev.InsightBadgeCheck")
            if (prefs.sessionCount == 0) {
                prefs.sessionCount = 1
            }
        }
    }

    override val layoutResource: Int
        get() = R.layout.profile_page_new2

    /**
     * Runs after dispatchCreate, so the adapter exists when attached. Button 0 goes back and 3
     * opens notifications; own profiles also get a menu on 2, others a context menu on 4. The
     * first full query starts before the scroll listener is installed.
     */
    override fun onViewReady(view: View) {
        super.onViewReady(view)

        recyclerView.setLayoutManager(ProfileLinearLayoutManager(recyclerView.context))
        recyclerView.setItemAnimator(DefaultItemAnimator())
        recyclerView.setAdapter(mAdapter)

        actionBar.setButtonClickListener(0, View.OnClickListener { profilePage.onBackPressed() })
        actionBar.setButtonClickListener(3, View.OnClickListener {
            Analytics.logEvent(if (user.isBiz) "BP_NotificationsClick" else "Profile_NotificationsClick")
            NotificationPage.show(profilePage)
        })
        if (user.isMe) {
            actionBar.setImageButton(2, true, R.drawable.icon_profile_menu)
            actionBar.setImageButton(3, true, R.drawable.icon_tab_notification_s)
            actionBar.setButtonClickListener(2, View.OnClickListener {
                Analytics.logEvent(if (user.isBiz) "BP_HamburgerClick" else "Profile_HamburgerClick")
                ProfileMoreFunctionsPage.show(profilePage, geoInfos, user)
            })
        } else {
            actionBar.setButtonVisible(4, true)
            actionBar.setButtonClickListener(4, View.OnClickListener {
                Analytics.logEvent(if (user.isBiz) "OBP_MoreClick" else "OthersProfile_More")
                profilePage.openContextMenu2(view)

            })
        }

        query(true)
        setupRecyclerScrollListener()
    }
}
