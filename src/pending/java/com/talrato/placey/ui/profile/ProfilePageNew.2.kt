package com.talrato.placey.ui.profile

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.callback.Callback
import com.talrato.app.common.IdGenerator
import com.talrato.app.util.AppLogger
import com.talrato.app.util.Countdown
import com.talrato.bitblast.ImageLoader2
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.Storage
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.map.JourneyMapPage
import com.talrato.placey.model.PromptModel
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.UserRelation
import com.talrato.placey.model.user.VerificationInfo
import com.talrato.placey.service.core.ServiceCore
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.service.video.VideoDownloader
import com.talrato.placey.ui.capture.CaptureActivity
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.ui.messsage.MessagePage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.ui.profile.vh.sub.BaseItemView
import com.talrato.placey.ui.profile.vh.sub.VideosItemView
import com.talrato.placey.ui.profile.view.StickyNestedLayout
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.ShareDialogUtils
import com.talrato.placey.util.TextDecorator
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.ShowroomApi
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.profile_page_new.*
import org.parceler.Parcels
import java.io.File
import java.util.Locale

class ProfilePageNew : LayerFragment(R.layout.profile_page_new), PostCubePresenter.OnPostActionListener {

    interface PostsCallback {
        fun onPostsLoaded(posts: List<Post>)
    }

    private var reloadPending: Boolean = false

    private var headerBound: Boolean = false

    private var tabsBound: Boolean = false

    private var relation: UserRelation? = null

    private var entryPageName: String? = null

    private var entryPageId: String? = null

    private var entrySource: String? = null

    private lateinit var prefs: UserPrefs

    @JvmField
    var forceRefresh: Boolean = false

    private var blocked: Boolean = false

    @JvmField
    var keepScrollPosition: Boolean = false

    private var expandIconSelected: Boolean = false

    private var bigUpgradeShown: Boolean = false

    private var bigUpgradeLogged: Boolean = false

    private var storiesLoaded: Boolean = false

    private var postsLoaded: Boolean = false

    private var followersLoaded: Boolean = false

    private var placesLoaded: Boolean = false

    private var isBusy: Boolean = false

    private var currentPosition: Int = 0

    private var lastUpdateTime: Long = 0

    private var canOpenOtherProfile: Boolean = false

    private var loadingMore: Boolean = false

    private var loadState: Int = 0

    private var menuShown: Boolean = false

    private var postAdapter: ProfileAdapter? = null

    private var view: View? = null

    private var dialog2: Dialog? = null

    private var dialogShown: Boolean = false

    private var stickyLayout: StickyNestedLayout? = null

    private var canFollow: Boolean = false

    private var userProfile: UserProfile = UserProfile()

    var user: User = userProfile.user
        private set

    private var profile: Profile = userProfile.profile

    init {
        // the result is not kept
        userProfile.relation
    }

    private var isPaused: Boolean = true

    private val currentUser: User = User()

    private val initialProfile: Profile = Profile()

    private var stories: MutableList<UserStory> = ArrayList()

    private var sourceView: String = ""

    private var firstLoad: Boolean = true

    private var ctaShowPending: Boolean = true

    private var verificationInfo: VerificationInfo = VerificationInfo()

    private var prompts: MutableList<PromptModel> = ArrayList()

    private var itemViews: MutableList<BaseItemView<Post>> = ArrayList()

    /**
     * Each fragment instance gets its own group id, so context menu items from separate instances
     * do not collide.
     */
    private val contextMenuGroupId: Int = hashCode()

    private var bizType: String = ""

    private var hasMoreVideos: Boolean = true

    /**
     * This is evaluated once, at construction, from the default user. Later changes to user do not
     * update it.
     */
    private var sortOrder: String = if (user.isMe) "time" else "interests"

    private var posts: MutableList<Post> = ArrayList()

    private var autoPlayEnabled: Boolean = true

    private val eventListener2 = object : ImageLoader2.LoadCallback {
        override fun onError() {
            canOpenOtherProfile = false
        }

        override fun onSuccess() {
            canOpenOtherProfile = true
        }
    }

    init {
        // the result is not kept
        IdGenerator.next()
    }

    /**
     * Property initializers and init blocks run in source order. The init block above draws one id
     * first, so this field and limitPosition get the following two ids.
     */
    private val initialPosition: Int = IdGenerator.next()

    private val limitPosition: Int = IdGenerator.next()

    @JvmField
    val posts2: MutableList<Post> = ArrayList()

    @JvmField
    var followByUsers: MutableList<User> = ArrayList()

    @JvmField
    var geoInfos: MutableList<GeoInfo> = ArrayList()

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String = intent.action ?: return
            var found = false
            // The switch is on the action's hash code, so every branch also compares the full
            // action string; two different actions with the same hash fall through without doing
            // anything.
            when (action.hashCode()) {
                -1544390761 ->
                    if (action == "ev.UserNotFound" && user == Parcels.unwrap<User>(intent.getParcelableExtra("data"))) {
                        val hostContext: Context? = this@ProfilePageNew.context
                        if (hostContext != null) {
                            showPopup(LoginDialogs.userNotFoundDialog(hostContext, object : Callback {
                                override fun call() {
                                    onBackPressed()
                                }
                            }))
                        }
                    }
                -1368096916 ->
                    if (action == "ev.PostNotFound") {
                        val postId: String? = intent.getStringExtra("data")
                        // The loop does not stop at the first match. Here, found only records
                        // whether the missing post is one of the posts this page holds.
                        for (post in posts2) {
                            if (post.id == postId) found = true
                        }
                        if (found) {
                            updateLoadingState(true)
                        }
                    }
                -1362970260 ->
                    if (action == "ev.UserUnblock") {
                        setBlockState(false)
                        queryUser().then(object : ApiCallback<UserProfile>() {
                            override fun onCompleted(result: UserProfile) {
                                updateUser(user, false)
                            }
                        })
                    }
                -1019155367 ->
                    if (action == "ev.GeoinfoClaimed") {
                        val data: String? = intent.getStringExtra("data")
                        updateBizField(data)
                    }
                -293040288 ->
                    if (action == "ev.FeedUpdated") {
                        val updatedPost: Post = Parcels.unwrap(intent.getParcelableExtra("data"))
                        // Feed updates for posts owned by someone else end the receiver here, so
                        // they never reach dispatchFeedAction.
                        if (updatedPost.owner != user) return
                        dispatchFeedAction(intent, updatedPost)
                    }
                121243988 ->
                    if (action == "ev.FollowStatusChanged") {
                        val changedUser: User = Parcels.unwrap(intent.getParcelableExtra("data"))
                        AppLogger.debug(TAG, "FOLLOW_STATUS_CHANGED: $changedUser")
                        updateUserInfo(changedUser)
                    }
                432383589 ->
                    if (action == "ev.UserBlock") {
                        // If the blocked user is the one shown, the page switches to the blocked
                        // state in place. A block of anyone else only triggers a fresh query.
                        if (user == Parcels.unwrap<User>(intent.getParcelableExtra("data"))) {
                            setBlockState(true)
                            user.isBlock = isBlocked
                            updateUser(user, true)
                        } else {
                            queryUser()
                        }
                    }
            }
        }
    }

    private val myBroadcastReceiver: BroadcastReceiver = MyBroadcastReceiver(this)

    private fun openHeadshotEditor() {
        // Without a network connection the tap does nothing.
        if (NetworkUtils.isAvailable(context)) {
            // 4098 for the "1" headshot type, else 4097
            val type: Int = if ("0" != user.hType && "1" == user.hType) 4098 else 4097
            val intent: Intent = Intent(context, HeadshotActivity::class.java).putExtra("type", type).putExtra("data", user.id)
            try {
                startActivity(intent)
                // If starting the editor throws, the error is dropped and the transition is
                // skipped.
                activity?.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out)
            } catch (e2: Exception) {
            }
        }
    }

    private fun getOfficialPromptStatus(callback: Countdown? = null) {
        val hasPic: Boolean = prefs.hasProfilePicture()
        AppLogger.debug(TAG, "[hasProfilePicture] hasProfilePicture -> $hasPic")
        ProfileApi.getOfficialPromptStatus(user.id).then(object : ApiCallback<List<PromptModel>>() {
            override fun onCompleted(result: List<PromptModel>) {
                prompts = result.toMutableList()
                callback?.countDown()
            }
        })
    }

    private fun openJourneyMap() {
        if (user.isBiz) Analytics.trackEvent(if (user.isMe) "BP_JourneyMapClick" else "OBP_JourneyMap_Click")
        // A user with zero posts gets the no-journey dialog even when offline. The network check
        // only guards opening the map.
        if (userProfile.count.postCount == 0) {
            showNoJourneyDialog()
        } else if (NetworkUtils.isAvailable(context)) {
            Analytics.logEvent("ProfileMapAvatar", if (user.isMe) "OwnMap" else "OthersMap")
            var targetLocation: LatLng? = null
            // The map centres on the first held post. With no posts it gets null.
            if (!posts2.isEmpty()) targetLocation = posts2.first().geo.position
            JourneyMapPage.open(this, userProfile, targetLocation, layerData)
        }
    }

    private fun openLocation() {
        if (user.isBiz) {
            Analytics.trackEvent(if (user.isMe) "BP_LocationClick" else "OBP_LocationClick")
            Analytics.trackEvent(if (user.isMe) "BP_LocationMain" else "OBP_LocationMain")
        } else {
            Analytics.trackEvent(if (user.isMe) "Profile_LocationClick" else "OthersProfile_LocationClick")
        }
        if (NetworkUtils.isAvailable(context)) {
            openJourneyMap()
        }
    }

    private fun formatQuantityString(ctx: Context, str: String, count: Int, vararg args: Any): String {
        AppLogger.debug(TAG, "getQuantityString { index: " + count + ", args: " + args.toList().toString() + "} }")
        // Locale.ENGLISH keeps count in ASCII digits whatever the device locale is; str "post_"
        // with count 3 gives "post_3".
        return TextDecorator.decorate(ctx, String.format(Locale.ENGLISH, "%s%d", str, count), *args)
    }

    private fun openMessage() {
        if (!user.isMe) Analytics.trackEvent(if (user.isBiz) "OBP_MessageView" else "OthersProfile_MessageView")
        if (user.isBiz) Analytics.trackEvent(if (user.isMe) "BP_MessageMain" else "OBP_MessageMain")
        MessagePage.start(this, user)
    }

    private fun shareProfile() {
        Analytics.logEvent("Share", "ShareProfile")
        Analytics.trackEvent(if (user.isMe) "Profile_Share" else "OthersProfile_Share")
        Analytics.logScreen(screenName = if (user.isMe) "ProfileShareView_Own" else "ProfileShareView_Other")
        val context: Context = requireContext()
        ShareDialogUtils.showShareDialogWithDefaults(
            this,
            ShareDialogUtils.ShareContent2(context, "profile", userProfile = userProfile),
            ShareDialogUtils.ShareFrom.FROM_OTHER,
            null
        )
    }

    private fun uploadPost() {
        Analytics.logEvent("Profile", "UploadPost")
        // While an upload is running, only the publishing dialog is shown and the studio is not
        // launched.
        if (ServiceCore.getInstance(context).uploads.isRunning()) {
            LoginDialogs.publishingDialog(context).show()
        } else {
            LocalBroadcast.send(context, Intent("ev.launchStudio").putExtra("open_gallery", true).putExtra("publish_from", "home"))
        }
    }

    internal fun getVerificationInfo(callback: Countdown? = null) {
        ProfileApi.getVerificationInfo(user.id).then(object : ApiCallback<VerificationInfo>() {
            override fun onCompleted(result: VerificationInfo) {
                verificationInfo = result
                callback?.countDown()
            }
        })
    }

    private fun showNoJourneyDialog() {
        Analytics.trackEvent(if (user.isBiz) "BP_NYPostMain" else "Profile_NYPostMain")
        if (!user.isMe) {
            val builder = ConfirmDialog.ConfirmDialogBuilder(requireContext())
            val message: String = String.format(getString(R.string.someone_hasnt_start_journey), user.uid)
            builder.setMessage(message)
            builder.setPositiveText(getString(R.string.ok))
            builder.setCancelable(false)
            builder.show()
        } else {
            showNoJourneyDialog2()
        }
    }

    private fun loadPendingPosts() {
        val publisher: Publisher = Publisher.getInstance(requireContext())
        for (task in publisher.listTasks()) {
            // Each match is inserted at index 0, so failed or uploading posts end up ahead of the
            // loaded ones, in the reverse of listTasks order.
            if (task.isFailed || task.isUploading) posts2.add(0, task.post)
        }
    }

    private val currentGridRecyclerView: RecyclerView?
        get() {
            val currentItem: Int = viewpager?.currentItem ?: 0
            // This returns null when there are no item views or the pager index is past the list.
            // The cast requires the current item view to be a VideosItemView.
            if (itemViews.isNotEmpty() && currentItem < itemViews.size) return (itemViews[currentItem] as VideosItemView).gridRecyclerView
            return null
        }

    private fun query(ignoreCache: Boolean) {
        AppLogger.debug(TAG, "query { id: " + user.id + ", uid: " + user.uid + ", query_basic: " + ignoreCache + " }")
        // A user with neither an id nor a uid cannot be queried, so it is handled as not found.
        if (user.id.length == 0 && user.uid.length == 0) {
            startActivitySafely(Intent("ev.UserNotFound").putExtra("data", Parcels.wrap(user)))
        } else if (NetworkUtils.isActivityValid(activity)) {
            // The cached profile and posts are cleared before querying, so the reload cannot be
            // served stale data.
            if (ignoreCache) {
                UserUtils.clearProfileCache(requireContext(), user.id)
                UserUtils.clearPostsCache(requireContext(), user.id)
                resetHeadshotUpload()
                queryUser().then(object : ApiCallback<UserProfile>() {
                    override fun onCompleted(result: UserProfile) {
                        userProfile = result
                        user = result.user
                        updateDisplay(true, false)
                    }
                })
                queryVideos(true)
            } else {
                if (user.isMe) {
                    if (user.isBiz) {
                        // The count is 2 because exactly two calls below receive this countdown:
                        // queryClaimedPlaces and getVerificationInfo each count down once.
                        val countdown = Countdown(2)
                        val observer: () -> Unit = {
                            runWhenAdded {
                                updateLoadingState(true)
                            }
                        }
                        countdown.setObserver(observer)
                        queryClaimedPlaces(countdown)
                        getVerificationInfo(countdown)
                    } else {
                        getOfficialPromptStatus()
                    }
                    // This runs right away and does not wait for the countdown above.
                    runWhenAdded {
                        bindProfile()
                        runRefreshUidModified()
                    }
                } else {
                    // The count must equal the number of calls handed the countdown:
                    // queryClaimedPlaces is added only for business users, giving 3, otherwise 2.
                    val count: Int = if (user.isBiz) 3 else 2
                    val countdown = Countdown(count)
                    val observer: () -> Unit = {
                        runWhenAdded {
                            updateDisplay(true, false)
                            hideLoading(true)
                        }
                    }
                    countdown.setObserver(observer)
                    if (user.isBiz) queryClaimedPlaces(countdown)
                    queryFollowingUsers(countdown)
                    querySuggestUsers(countdown)
                }
            }
        }
    }

    private fun downloadVideoForEdit(requestCode: Int, data: Bundle?) {
        val file: File = Storage.newFile("mp4")
        val (postId) = Parcels.unwrap<Post>(data?.getParcelable("data"))
        LoadingIndicator.show(context)
        // The activity is captured before the download starts, so the callback uses the activity
        // the request came from.
        val hostActivity: FragmentActivity? = activity
        VideoDownloader.getInstance().downloadVideoById(requireContext(), postId, file, object : VideoDownloader.VideoDownloadListener {
            override fun onResult(fileId: String, success: Boolean) {
                // The indicator is hidden on both outcomes. Capture starts only after a successful
                // download.
                LoadingIndicator.hide(success)
                if (success) startCapture(CaptureActivity.REQUEST_CODE_VIEW, requestCode, Uri.fromFile(file), hostActivity)
            }
        })
    }

    internal fun queryClaimedPlaces(callback: Countdown?) {
        // A non-business user counts down at once with no request, so a countdown that includes
        // this call still reaches its total.
        if (!user.isBiz) {
            callback?.countDown()
            return
        }
        ShowroomApi.getClaimedPlaces(user.id).then(object : ApiCallback<List<GeoInfo>>() {
            override fun onCompleted(result: List<GeoInfo>) {
                // Both this result and the one in getOfficialPromptStatus replace the held list
                // entirely instead of merging with it.
                geoInfos = result.toMutableList()
                callback?.countDown()
            }
        })
    }

    companion object {
        @JvmField
        var pendingRefreshOnResume: Boolean = false

        private val TAG: String = ProfilePageNew::class.java.simpleName
    }
}
