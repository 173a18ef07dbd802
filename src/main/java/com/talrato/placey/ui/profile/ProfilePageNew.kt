/*
 * Shows one user's profile as a fragment. The user is either the signed-in user or someone else,
 * and the page holds a header (headshot, counters, follow, message and call-to-action buttons),
 * prompt cards, an upgrade card, a suggested-users board and a paged grid of the user's videos.
 * onCreate reads a UserProfile or a bare User from the arguments and registers the broadcast
 * receivers. onFragmentCreated then takes one of two paths: for the own profile it binds from
 * UserConfig and runs updateUpgradeCardLayout; for another user it fetches the relation, the
 * profile when needed and the first page of videos, joined through CompletionBarrier counts.
 * Server answers land in callback objects and in fields such as userProfile, geoInfos, stories and
 * the post lists, and updateDisplay re-runs setHeaderView to redraw from them. findViewCached
 * keeps a view map that onDestroyView clears, so cached views belong only to the current view
 * hierarchy.
 */
package com.talrato.placey.ui.profile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.support.rastermill.FrameSequenceImageView
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.model.LatLng
import com.google.common.collect.Lists
import com.talrato.app.util.RequestCode
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.base.ClickLock
import com.talrato.bitblast.Action
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FragmentLookup
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.PermissionRequest2.PermissionCallback
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.PermissionRequest2.PermissionResult
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.map.JourneyMapPage
import com.talrato.placey.model.FollowRequestStatus
import com.talrato.placey.model.PromptModel
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserCampaign
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.UserRelation
import com.talrato.placey.model.user.VerificationInfo
import com.talrato.placey.service.core.AccountManager
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.service.core.EventManager
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.service.video.VideoDownloader
import com.talrato.placey.ui.profile.showroom.ClaimedPlaceManagementPage
import com.talrato.placey.ui.capture.CaptureActivity
import com.talrato.placey.ui.common.BizBrowserActivity
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.ui.messsage.MessagePage
import com.talrato.placey.ui.messsage.VerifyPage
import com.talrato.placey.ui.newsfeed.manager.ScrollEnableLayoutManager
import com.talrato.placey.ui.notification.NotificationPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostListPage
import com.talrato.placey.ui.post.player.VideoPlayer
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.ui.profile.adapter.PromptAdapter
import com.talrato.placey.ui.profile.adapter.VideosViewAdapter
import com.talrato.placey.ui.profile.followers.ProfileFollowersPage
import com.talrato.placey.ui.profile.following.FollowingPage
import com.talrato.placey.ui.profile.showroom.UserPostListPage
import com.talrato.placey.ui.profile.showroom.view.VideoItem
import com.talrato.placey.ui.profile.vh.sub.BaseItemView
import com.talrato.placey.ui.profile.vh.sub.VideosItemView
import com.talrato.placey.ui.profile.view.StickyNestedLayout
import com.talrato.placey.ui.profile.view.ViewPagerTableLayout
import com.talrato.placey.ui.upgrade.UpgradeAccountFragment
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.util.ShareDialogUtils
import com.talrato.placey.util.applySpans
import com.talrato.placey.util.getFormattedString
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.util.UserUtils
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.util.ViewAnimations
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.BubbleTouchListener
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.ProgressWheel
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.dialog.ListDialog
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.placey.widget.shadow.AppShadowLayout
import com.talrato.placey.widget.styled.NotificationBoard
import com.talrato.placey.widget.styled.SuggestionBoardList
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ApiErrorReporter
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.Ads
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.TranslationApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.ShowroomApi
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Objects
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.dialog_action_button.view.*
import kotlinx.android.synthetic.main.fragment_profile_new.*
import kotlinx.android.synthetic.main.profile_page_new.*
import org.json.JSONObject
import org.parceler.Parcels

/**
 * The user profile page.
 */
class ProfilePageNew : LayerFragment(R.layout.profile_page_new), PostCubePresenter.OnPostActionListener {

    /**
     * Lets a caller of reloadPosts or queryUserVideos act on the page of posts the server
     * returned. setMapLoading uses it to hide the loading view once the posts have arrived.
     */
    interface PostsCallback {
        fun onPostsLoaded(posts: List<Post>)
    }

    /**
     * When this is true and the action bar's follow text button (index 5) is visible,
     * setHeaderView clears it and schedules reloadPage 2000 ms later. One pending flag therefore
     * yields exactly one delayed reload, however often the header is rebound afterwards.
     */
    internal var reloadPending: Boolean = false

    private var headerBound: Boolean = false

    private var tabsBound: Boolean = false

    private var relation: UserRelation? = null

    /**
     * Taken from the "adPlacement" argument in onCreate, with an empty string when it is absent.
     * It is sent with follow, call, e-mail and visit events; the contact events send an empty
     * string instead when trackingSource is empty.
     */
    private var entryPageName: String? = null

    /**
     * Taken from the "adId" argument in onCreate, with an empty string when it is absent. It is
     * passed along with every event this page records through EventApi2.sendEvent.
     */
    private var entryPageId: String? = null

    private var entrySource: String? = null

    /**
     * Set in onCreate. Reading it earlier throws UninitializedPropertyAccessException, so neither
     * receiver code nor view code may touch it before onCreate has run.
     */
    internal lateinit var prefs: UserPrefs

    @JvmField
    var forceRefresh: Boolean = false

    /**
     * True while the viewed user is blocked. onFragmentCreated sets it from the relation's
     * usrBlock flag, and the block and unblock broadcasts change it. While it is set,
     * setHeaderView shows zeros and an Unblock button, and setupVideosPager hides the pager.
     */
    private var blocked: Boolean = false

    @JvmField
    var keepScrollPosition: Boolean = false

    /**
     * Whether the suggested-users board is open. setSuggestedUsersDisplay changes it only when
     * stories exist and the requested state differs, and setHeaderView copies it onto the selected
     * state of both expand icons.
     */
    private var expandIconSelected: Boolean = false

    /**
     * Set when the big upgrade card is shown through the special trigger. hideUpgradeCard clears
     * it again when the card is dismissed.
     */
    private var bigUpgradeShown: Boolean = false

    /**
     * Makes each level's "_Show" event in shouldShowUpgrade go out at most once per fragment
     * instance, even though the upgrade header can be rebuilt many times.
     */
    private var bigUpgradeLogged: Boolean = false

    internal var storiesLoaded: Boolean = false

    private var postsLoaded: Boolean = false

    internal var followersLoaded: Boolean = false

    private var placesLoaded: Boolean = false

    private var isBusy: Boolean = false

    /**
     * Index in posts of the post last opened by openPostAt. onPostAction subtracts it from the
     * returned post's index to work out how far the grid has to scroll back.
     */
    internal var currentPosition: Int = 0

    /**
     * Creation time of the newest notification event that lit the red point. It starts at 0, so on
     * the first check any event with a positive createdAt lights the point.
     */
    private var lastUpdateTime: Long = 0

    /**
     * Gate for opening another user's headshot viewer. eventListener2 sets it on success and
     * clears it on error, resetHeadshotUpload clears it, and onHeadshotClick ignores the tap while
     * it is false.
     */
    private var canOpenOtherProfile: Boolean = false

    private var loadingMore: Boolean = false

    /**
     * State of the about-me translation: 0 means nothing requested, 1 means a request is running,
     * and 2 means translatedAbout holds the result. toggleLoad moves it forward, and bindAboutMe
     * shows the loading label while it is 1.
     */
    private var loadState: Int = 0

    private var menuShown: Boolean = false

    private var postAdapter: ProfileAdapter? = null

    /**
     * Kept so the thank-you dialog for unclaimed places is not stacked. A new dialog is built only
     * when none exists yet or the last one is no longer showing.
     */
    private var unclaimedDialog: Dialog? = null

    private var dialogShown: Boolean = false

    /**
     * Found in updateUpgradeCardLayout. The scroll observer reads its mDragging and mScrolling
     * flags to hide popups while the user moves the page.
     */
    private var stickyLayout: StickyNestedLayout? = null

    /**
     * True only for another user who is neither blocked, requested nor followed.
     * updateUpgradeCardLayout computes it first, and setHeaderView recomputes it from the follow
     * state on each bind.
     */
    private var canFollow: Boolean = false

    /**
     * The whole profile as loaded; user and profile start as its parts. setUserProfile and the
     * deliverResult branches reassign all three together, so that user and profile keep pointing
     * into the current object.
     */
    private var userProfile: UserProfile = UserProfile()

    /**
     * The viewed user. isMe decides between the own-profile layout (edit, share, hamburger menu)
     * and the other-user layout (follow, message, more menu), and isBiz chooses most analytics
     * event names.
     */
    var user: User = userProfile.user

    internal var profile: Profile = userProfile.profile

    init {
        // the result is not kept
        userProfile.relation
    }

    private var isPaused: Boolean = true

    /**
     * This is not the signed-in user. It only remembers the hType of the headshot last bound, so
     * setHeadShot replays the video only when the type differs; resetHeadshotUpload stores "-1" so
     * that the next bind counts as a change.
     */
    private val currentUser: User = User()

    private val initialProfile: Profile = Profile()

    /**
     * Users for the suggestion board. A non-empty list enables the expand icons through
     * expandIconsUpdate, and setSuggestedUsersDisplay does nothing while the list is empty.
     */
    internal var stories: MutableList<UserStory> = ArrayList()

    private var sourceView: String = ""

    /**
     * Makes the prompt-card show events log only once per load. buildPrompts clears it after
     * logging, and the upgrade branch of the "ev.UserRefresh" broadcast sets it again.
     */
    internal var firstLoad: Boolean = true

    /**
     * OBP_CTAShow is logged the first time the call-to-action row is shown; this flag is then
     * cleared for the rest of the fragment's life.
     */
    private var ctaShowPending: Boolean = true

    /**
     * Server answer read by buildPrompts for the three business prompt cards (account details,
     * profile, video). VerificationInfoCallback fills it after getVerificationInfo.
     */
    internal var verificationInfo: VerificationInfo = VerificationInfo()

    /**
     * Cards of the prompts list. buildPrompts rebuilds it, updatePrompts patches it in place, and
     * updateCompleteInfo counts the completed cards and hands the list to a new PromptAdapter.
     */
    private var prompts: MutableList<PromptModel> = ArrayList()

    /**
     * Pages of the videos pager. showVideosItem fills it with a single VideosItemView, and every
     * reader casts its entries to VideosItemView, so any other item type would throw
     * ClassCastException.
     */
    private var itemViews: MutableList<BaseItemView<Post>> = ArrayList()

    /**
     * This fragment's hashCode, used as the context-menu group. onContextItemSelected passes items
     * of menus built by other fragments to the superclass untouched.
     */
    private val contextMenuGroupId: Int = hashCode()

    private var bizType: String = ""

    /**
     * Whether the server has more pages. reloadPosts sets it from whether the returned cursor is
     * non-empty, invalidateAllVideos copies it into the videos item, and refreshRecycler loads
     * more only while it is true.
     */
    private var hasMoreVideos: Boolean = true

    /**
     * Cleared when the first page loaded by uid comes back empty.
     */
    internal var mSortable: Boolean = true

    /**
     * Initialised during construction, before onCreate reads the arguments, so it looks at the
     * default user. onFragmentCreated forces "time" for the own profile, and the sort button
     * switches between "time" and "interests".
     */
    private var sortOrder: String = if (user.isMe) "time" else "interests"

    /**
     * queryOtherSortVideos fills this with the first page of the sort not currently shown. A sort
     * switch copies it into posts2, because that other sort is then the current one. openPostAt
     * and getInstreamsFromServer index into it.
     */
    @JvmField
    var posts: MutableList<Post> = ArrayList()

    private var autoPlayEnabled: Boolean = true

    /**
     * Its two outcomes set and clear canOpenOtherProfile.
     */
    private val eventListener2 = object : Action.Callback {
        override fun onError() {
            canOpenOtherProfile = false
        }

        override fun onSuccess() {
            canOpenOtherProfile = true
        }
    }

    init {
        // the result is not kept
        RequestCode.generate()
    }

    /**
     * Request code startCapture uses when captureType is 4097; limitPosition is used for every
     * other type. Both come from RequestCode.generate at construction and are exposed through the
     * getters.
     */
    private val initialPosition: Int = RequestCode.generate()

    private val limitPosition: Int = RequestCode.generate()

    /**
     * The list matched against broadcasts as the user's posts. Pending uploads are prepended to
     * it, feed updates edit it in place, openJourneyMap centres on its first post, and
     * hasEnoughReposts counts the reposts in it.
     */
    @JvmField
    val posts2: MutableList<Post> = ArrayList()

    /**
     * Users shown in the "followed by" line; initFollowedBy names at most three of them and counts
     * the rest.
     */
    @JvmField
    var followByUsers: MutableList<User> = ArrayList()

    /**
     * Claimed places of a business user. queryClaimedPlaces replaces the list, and it drives the
     * locations counter, the claimed-places page, the following page and the hamburger menu.
     */
    @JvmField
    var geoInfos: MutableList<GeoInfo> = ArrayList()

    /**
     * Registered in onCreate for every profile. Each branch first matches action.hashCode() and
     * then compares the full action string, so an unrelated action with the same hash falls
     * through without effect.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String = intent.action ?: return
            var found = false
            when (action.hashCode()) {
                -1544390761 ->
                    if (action == "ev.UserNotFound" && user == Parcels.unwrap<User>(intent.getParcelableExtra("data"))) {
                        // Reacts only when the broadcast user equals this page's user. The
                        // dialog's callback leaves the page, and without a context no dialog is
                        // shown.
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
                        // found is set only for a post id that is in posts2, so a missing post
                        // that belongs to another profile does not touch this page.
                        val postId: String? = intent.getStringExtra("data")
                        for (post in posts2) {
                            if (post.id == postId) found = true
                        }
                        if (found) {
                            updateLoadingState(true)
                        }
                    }
                -1362970260 ->
                    if (action == "ev.UserUnblock" && user == Parcels.unwrap<User>(intent.getParcelableExtra("data"))) {
                        // blocked is cleared before the fetch, so the rebind that userBlock does
                        // after the answer draws the unblocked header.
                        blocked = false
                        queryUser().then(object : ApiCallback<UserProfile>() {
                            override fun onCompleted(result: UserProfile) {
                                userBlock(user, false)
                            }
                        })
                    }
                -1019155367 ->
                    if (action == "ev.GeoinfoClaimed") {
                        // Only the claimed places are reloaded, and no barrier waits on them. For
                        // the own profile myBroadcastReceiver handles the same action too, so both
                        // receivers run for it.
                        val data: String? = intent.getStringExtra("data")
                        queryClaimedPlaces(null)
                    }
                -293040288 ->
                    if (action == "ev.FeedUpdated") {
                        val updatedPost: Post = Parcels.unwrap(intent.getParcelableExtra("data"))
                        // A post owned by anyone else ends the whole onReceive here, before
                        // handleFeedAction.
                        if (updatedPost.owner != user) return
                        handleFeedAction(intent, updatedPost)
                    }
                121243988 ->
                    if (action == "ev.FollowStatusChanged") {
                        // The broadcast carries the user whose status changed; updateFollowStatus
                        // decides whether that is this page's user, the own profile or a suggested
                        // user.
                        val changedUser: User = Parcels.unwrap(intent.getParcelableExtra("data"))
                        Logger.debug(TAG, "FOLLOW_STATUS_CHANGED: $changedUser")
                        updateFollowStatus(changedUser)
                    }
                432383589 ->
                    if (action == "ev.UserBlock") {
                        // A block of this page's user marks it blocked, copies the flag into
                        // user.isBlock and rebinds. A block of anyone else only fetches this
                        // profile again.
                        if (user == Parcels.unwrap<User>(intent.getParcelableExtra("data"))) {
                            blocked = true
                            user.isBlock = isBlocked()
                            userBlock(user, true)
                        } else {
                            queryUser()
                        }
                    }
            }
        }
    }

    /**
     * Registered in onCreate only for the own profile. Most branches touch views through
     * runWhenAdded; the branches that call queryUser, reloadPage or feedUploading directly start
     * that work from onReceive itself.
     */
    private val myBroadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context : Context, intent: Intent){
            when (intent.action){
                "ev.InvalidateProfileHeadshot" ->
                    runWhenAdded{
                        // Headshot-change events are logged only when no VerifyPage is on top, so
                        // changes made while that page is showing are not counted here.
                        if(topFragment !is VerifyPage){
                            if(user.isBiz == true){
                                Analytics.logEvent("BP_HeadShotChanged")
                            }else{
                                Analytics.logEvent("Profile_HeadShotChanged")
                            }
                        }

                        postAction{
                            val hasAccesstoken = UserConfig.hasAccessToken()

                            // The flag is stored before refreshHeadshot, so any code reading it
                            // during the rebind already sees the new state.
                            prefs.headshotUpdated = true
                            refreshHeadshot()

                            // A personal profile reloads its posts with the loading view up. A
                            // business profile without an access token reloads its claimed places
                            // instead, and one with a token does neither.
                            if(user.isBiz == false) setMapLoading(true)
                            else if(!hasAccesstoken) queryClaimedPlaces(null)
                        }
                    }
                "ev.InvalidateProfileUidOrPassword" ->
                    runWhenAdded{
                        postAction{
                            refreshUidModified()

                            val prefs = prefs
                            val hasAccesstoken = UserConfig.hasAccessToken()

                            // The flag counts only when the extra is present and true; the
                            // hasExtra check means the default passed to getBooleanExtra is never
                            // used. The new profile is applied and reloaded before the flag is set
                            // on it.
                            if(intent.hasExtra("uidModified") == true && intent.getBooleanExtra("uidModified", true) != false){
                                setUserProfile(UserConfig.getUserProfile())
                                reloadPage()
                                profile.privateInfo.uidModified = true
                                userProfile.profile.privateInfo.uidModified = true
                            }

                            if(intent.hasExtra("passwordModified") == true && intent.getBooleanExtra("passwordModified", true) != false){
                                profile.privateInfo.passwordModified = true
                                userProfile.profile.privateInfo.passwordModified = true
                            }

                            // For a personal profile setMapLoading(false) only hides the loading
                            // view, so posts reload only when an access token exists. A business
                            // profile reloads its claimed places instead.
                            if(user.isBiz == false)  setMapLoading(hasAccesstoken)
                            else queryClaimedPlaces(null)
                        }
                    }
                "ev.HashtagFollowStatusChanged" -> queryUser()
                "ev.CheckProfileHeadshot" -> updateLoadingState(true)
                "ev.InvalidateProfileBackground" -> queryUser()
                "ev.AccountStatusChanged", "ev.InvalidateProfilePrivateEmail" ->{
                    // user and profile are replaced at once, even while the fragment is not added;
                    // only the reload waits for runWhenAdded.
                    user = UserConfig.getUser()
                    profile = UserConfig.getProfile()
                    runWhenAdded{ reloadPage() }
                }
                "ev.InsightBadgeCheck" -> runWhenAdded{ refreshUidModified() }
                "ev.GeoinfoUnclaimed" ->{
                    reloadPage()
                    refreshTips(true)
                }
                "ev.GeoinfoUnclaimedAll" ->{
                    // Nested pages are closed first, then the profile is fetched, and the dialog
                    // appears only after the answer arrives.
                    popNestedFragments {}
                    queryUser().then(object : ApiCallback<UserProfile>(){
                        override fun onCompleted(userProfile: UserProfile){
                            runWhenAdded{
                                updateLoadingState(false)

                                // The campaign result extra defaults to
                                // NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS when it is missing; the
                                // message carries the user's uid.
                                val result = ClaimedPlaceManagementPage.CampaignResult.NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS
                                val message = if(intent.getIntExtra("BUNDLE_KEY_CAMPAIGN_RESULT", result.ordinal) == result.ordinal)
                                    context.resources.getString(R.string.unclaimed_geoinfos_thank_you, user.uid)
                                else
                                    context.resources.getString(R.string.unclaimed_geoinfos_thank_you, user.uid)

                                // The dialog cannot be cancelled, so only its OK button, handled
                                // by DismissOnClickListener, closes it.
                                if(unclaimedDialog == null || unclaimedDialog?.isShowing == false){
                                    unclaimedDialog = AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.ok, DismissOnClickListener).setCancelable(false).create()
                                    unclaimedDialog?.show()
                                }

                            }

                        }

                    })
                }
                "ev.GeoinfoClaimed" ->{
                    // The level is changed locally without a fetch, and the loading view is shown.
                    user.level = 3
                    updateLoadingState(true)
                }
                "ev.UserRefresh" ->{
                    // The upgrade path hides the prompt and upgrade views, sets isEditing and
                    // firstLoad, and waits on a one-count barrier for the claimed places. For a
                    // non-business user queryClaimedPlaces counts it down at once, so the
                    // barrier's single count is used up either way.
                    if(intent.hasExtra("upgrade_biz") && intent.getBooleanExtra("upgrade_biz", false)){
                        isEditing = true
                        runWhenAdded{
                            requireView().findViewById<View>(R.id.promptsLayout).visibility = View.GONE
                            requireView().findViewById<View>(R.id.upgradeAccountLayout).visibility = View.GONE
                            requireView().findViewById<View>(R.id.upgradeAccountBottomDivider).visibility = View.GONE
                        }

                        firstLoad = true
                        queryClaimedPlaces(CompletionBarrier(1).apply { addListener(ShowUpgradePromptObserver(this@ProfilePageNew)) })
                    }

                    // Runs for every "ev.UserRefresh", whether or not it carries the upgrade flag.
                    queryUser().then(UserProfileSyncCallback(this@ProfilePageNew))
                }
                "ev.GeoinfoCollected" ->{
                    intent.getBooleanExtra("result", false)
                    runWhenAdded{ reloadPage() }
                }
                "ev.RepostUpdated" ->
                    queryUser().then(object : ApiCallback<UserProfile>(){
                        override fun onCompleted(userProfile: UserProfile){
                            // Tips are re-evaluated 500 ms after the refreshed profile arrives.
                            postDelayedAction({ refreshTips(true) }, 500L)
                        }

                    })

                "ev.FeedUploading" -> feedUploading(intent)
                "ev.FFMpegConvertProgress" ->{
                    // The progress arrives as a percentage; showHeadShotProgress turns it into
                    // degrees.
                    val progress = intent.getIntExtra("BUNDLE_KEY_PROGRESS", 0)

                    runWhenAdded{
                        // A missing capture-type extra defaults to 4097, so such broadcasts also
                        // drive the headshot progress.
                        if(intent.getIntExtra("BUNDLE_KEY_CAPTURETYPE", 4097) == 4097){
                            hideAddProfilePicView()
                            showHeadShotProgress(progress)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing offline. Exceptions from startActivity are swallowed, so the transition
     * override runs only when the activity really started.
     */
    private fun openHeadshotEditor() {
        if (NetworkUtils.isConnected(context)) {
            // 4098 for the "1" headshot type, else 4097
            val type: Int = if ("0" != user.hType && "1" == user.hType) 4098 else 4097
            val intent: Intent = Intent(context, HeadshotActivity::class.java).putExtra("type", type).putExtra("data", user.id)
            try {
                startActivity(intent)
                activity?.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out)
            } catch (e2: Exception) {
            }
        }
    }

    /**
     * hasProfilePicture is read now and handed to OfficialPromptStatusCallback together with the
     * optional barrier, so the callback works with the value as it was when the request went out.
     */
    internal fun getOfficialPromptStatus(callback: CompletionBarrier? = null) {
        val hasPic: Boolean = prefs.hasProfilePicture()
        Logger.debug(TAG, "[hasProfilePicture] hasProfilePicture -> $hasPic")
        ProfileApi.getOfficialPromptStatus(user.id).then(OfficialPromptStatusCallback(this, callback, hasPic))
    }

    /**
     * With postCount 0 a dialog explains that there is no journey yet. Otherwise the map opens
     * only when online, centred on the first post of posts2, or with no target when posts2 is
     * empty.
     */
    private fun openJourneyMap() {
        if (user.isBiz) Analytics.trackEvent(if (user.isMe) "BP_JourneyMapClick" else "OBP_JourneyMap_Click")
        if (userProfile.count.postCount == 0) {
            showNoJourneyDialog()
        } else if (NetworkUtils.isConnected(context)) {
            Analytics.logEvent("ProfileMapAvatar", if (user.isMe) "OwnMap" else "OthersMap")
            var targetLocation: LatLng? = null
            if (!posts2.isEmpty()) targetLocation = posts2.first().geo.position
            JourneyMapPage.show(this, userProfile, targetLocation, isBottomNavigationShown)
        }
    }

    /**
     * Logs the tap under the business or personal event names, then opens the journey map;
     * openJourneyMap checks the network a second time.
     */
    private fun openLocation() {
        if (user.isBiz) {
            Analytics.trackEvent(if (user.isMe) "BP_LocationClick" else "OBP_LocationClick")
            Analytics.trackEvent(if (user.isMe) "BP_LocationMain" else "OBP_LocationMain")
        } else {
            Analytics.trackEvent(if (user.isMe) "Profile_LocationClick" else "OthersProfile_LocationClick")
        }
        if (NetworkUtils.isConnected(context)) {
            openJourneyMap()
        }
    }

    /**
     * The resource key is the prefix with the count appended, for example "followed_by" and 4 give
     * "followed_by4", and args fill its placeholders. Locale.ENGLISH keeps the digits ASCII
     * whatever the device locale is.
     */
    private fun formatQuantityString(ctx: Context, str: String, count: Int, vararg args: Any): String {
        Logger.debug(TAG, "getQuantityString { index: " + count + ", args: " + args.toList().toString() + "} }")
        return getFormattedString(ctx, String.format(Locale.ENGLISH, "%s%d", str, count), *args)
    }

    private fun openMessage() {
        if (!user.isMe) Analytics.trackEvent(if (user.isBiz) "OBP_MessageView" else "OthersProfile_MessageView")
        if (user.isBiz) Analytics.trackEvent(if (user.isMe) "BP_MessageMain" else "OBP_MessageMain")
        MessagePage.openWithUser(this, user)
    }

    /**
     * Logs the share from three angles, then opens the share dialog for the whole userProfile.
     */
    private fun shareProfile() {
        Analytics.logEvent("Share", "ShareProfile")
        Analytics.trackEvent(if (user.isMe) "Profile_Share" else "OthersProfile_Share")
        Analytics.logScreen(screenName = if (user.isMe) "ProfileShareView_Own" else "ProfileShareView_Other")
        val context: Context = requireContext()
        ShareDialogUtils.showShareDialog(
            this,
            ShareDialogUtils.ShareContent2(context, "profile", profile = userProfile),
            ShareDialogUtils.ShareFrom.FROM_OTHER,
            null
        )
    }

    /**
     * While any publish task is uploading, a dialog is shown instead of starting another upload.
     * Otherwise a local broadcast asks for the studio with the gallery open.
     */
    private fun uploadPost() {
        Analytics.logEvent("Profile", "UploadPost")
        if (Publisher.getInstance(requireContext()).listTasks().any { it.isUploading }) {
            LoginDialogs.publishingDialog(context).show()
        } else {
            LocalBroadcast.send(context, Intent("ev.launchStudio").putExtra("open_gallery", true).putExtra("publish_from", "home"))
        }
    }

    /**
     * The answer goes to VerificationInfoCallback, which also receives the optional barrier.
     */
    internal fun getVerificationInfo(callback: CompletionBarrier? = null) {
        ProfileApi.getVerificationInfo(user.id).then(VerificationInfoCallback(this, callback))
    }

    /**
     * Another user gets a plain dialog naming their uid; the own profile gets the upload prompt of
     * showNoJourneyDialog2.
     */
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

    /**
     * Posts of failed or uploading tasks are each inserted at index 0, so they end up ahead of the
     * loaded posts in reverse task order. Without a context the method returns before doing
     * anything.
     */
    internal fun loadPendingPosts() {
        val publisher: Publisher = Publisher.getInstance(context ?: return)
        for (task in publisher.listTasks()) {
            if (task.isFailed || task.isUploading) posts2.add(0, task.post)
        }
    }

    /**
     * Returns the grid of the pager's current page, or null when there are no pages or the index
     * lies beyond them. A missing viewpager counts as page 0.
     */
    internal val currentGridRecyclerView: RecyclerView?
        get() {
            val currentItem: Int = viewpager?.currentItem ?: 0
            if (itemViews.isNotEmpty() && currentItem < itemViews.size) return (itemViews[currentItem] as VideosItemView).gridRecyclerView
            return null
        }

    /**
     * An empty id together with an empty uid means the user cannot be looked up, so an
     * "ev.UserNotFound" intent is started instead. Nothing happens when there is no activity or it
     * is finishing.
     */
    private fun query(ignoreCache: Boolean) {
        Logger.debug(TAG, "query { id: " + user.id + ", uid: " + user.uid + ", query_basic: " + ignoreCache + " }")
        if (user.id.length == 0 && user.uid.length == 0) {
            startActivitySafely(Intent("ev.UserNotFound").putExtra("data", Parcels.wrap(user)))
        } else if (activity?.isFinishing == false) {
            // The cache-ignoring path clears the profile and posts caches, resets the headshot
            // views, refetches and rebinds the profile, and reloads the videos. reloadPage,
            // removeVideoAt, updateFollowStatus and several broadcasts come here through
            // query(true).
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
                // The follow-up queries (claimed places, prompts, events / followers, suggestions)
                // run once the profile is back, with one countdown.
                queryUser().then(ProfileQueryCallback(this))
                // The header is bound at once with what the page holds.
                updateDisplay(true, false)
            }
        }
    }

    private fun downloadVideoForEdit(requestCode: Int, data: Bundle?) {
        val file: File = FileSystem.createTempFile("mp4")
        // The post comes from the result bundle under "data", and its first component is taken as
        // the id. A missing post throws here, which deliverResult catches and prints.
        val (postId) = Parcels.unwrap<Post>(data?.getParcelable("data"))
        LoadingIndicator.show(context)
        // The activity is captured before the download starts, so the callback can still start the
        // capture after this fragment has detached.
        val hostActivity: FragmentActivity? = activity
        VideoDownloader.instance.downloadVideoById(requireContext(), postId, file, object : VideoDownloader.VideoDownloadListener {
            override fun onResult(fileId: String?, success: Boolean) {
                LoadingIndicator.hide(success)
                // The loader closes with the success flag. On success the capture opens with the
                // view request code and the given code as capture type.
                if (success) startCapture(CaptureActivity.REQUEST_CODE_VIEW, requestCode, Uri.fromFile(file), hostActivity)
            }
        })
    }

    /**
     * A non-business user has no claimed places, so the barrier is counted down at once and no
     * request is made. For a business user geoInfos is replaced by the answer before the
     * count-down.
     */
    internal fun queryClaimedPlaces(callback: CompletionBarrier?) {
        if (!user.isBiz) {
            callback?.countDown()
            return
        }
        ShowroomApi.getClaimedPlaces(user.id).then(object : ApiCallback<List<GeoInfo>>() {
            override fun onCompleted(result: List<GeoInfo>) {
                geoInfos = result.toMutableList()
                callback?.countDown()
            }
        })
    }

    private var isLoading = false
    private var isLoadingMore = false
    private var needRefresh = false
    internal var showOfficialAccountPrompt = false

    /**
     * skip set to true ignores the tap. setHeaderView passes isHeadshotUploading() for both
     * arguments, so taps are ignored during an upload. For the own profile withDialog becomes the
     * dialog's view-only flag.
     */
    private fun onHeadshotClick(withDialog: Boolean, skip: Boolean) {
        if (skip) {
            return
        }
        if (!user.isMe) {
            Analytics.logEvent(if (user.isBiz) "OBP_Headshot_Click" else "OthersProfile_HeadShotClick")
            // For another user the viewer opens only after eventListener2 has reported success.
            if (canOpenOtherProfile) {
                openHeadshotEditor()
            }
        } else {
            Analytics.logEvent(if (user.isBiz) "BP_HeadShotClick" else "Profile_HeadShotClick")

            showHeadshotDialog(withDialog)
        }
    }

    private fun hideAddProfilePicView() {
        runWhenAdded {
            if (requireView().findViewById<RelativeLayout>(R.id.viewAddProfilePicture).visibility == View.VISIBLE) {
                requireView().findViewById<RelativeLayout>(R.id.viewAddProfilePicture)
                        .visibility = View.GONE
            }
        }
    }

    internal fun queryFollowingUsers(callback: CompletionBarrier) {
        ShowroomApi.queryFollowingUsers(user.id).then(FollowingUsersCallback(this, callback))
    }

    /**
     * Names at most three users and counts the others. With 5 users followedCount is 4, params are
     * three uids plus "2", and the key is "followed_by4". With 2 users followedCount is 2, params
     * are both uids plus "2", and the key is "followed_by2".
     */
    internal fun initFollowedBy() {
        requireView().findViewById<TextView>(R.id.followByLayout).visibility = View.VISIBLE
        val followedCount = if (followByUsers.size > 3) 4 else followByUsers.size
        var params = followByUsers.map { user -> user.uid }.take(3).toMutableList()
        // With more than three users the last parameter is the number beyond the three named;
        // otherwise it is the list size itself.
        params.add((if (followByUsers.size > 3) followByUsers.size - 3 else followByUsers.size).toString())

        val followBy = formatQuantityString(requireContext(), "followed_by", followedCount, *params.toTypedArray())
        requireView().findViewById<TextView>(R.id.followByLayout).setOnTouchListener(BubbleTouchListener(requireView().findViewById<StickyNestedLayout>(R.id.nestedLayout), object : BubbleTouchListener.Callback {
            override fun onClick() {
                if (!user.isMe) {
                    Analytics.logEvent(if (user.isBiz) "OBP_Followedby_Click" else "OthersProfile_FollowedByClick")
                    Analytics.logEvent(if (user.isBiz) "OBP_Followedby_Main" else "OthersProfile_FollowedByMain")
                }
                ProfileFollowedByPage.open(this@ProfilePageNew, user)
            }
        }))

        // applySpans colours each parameter inside the formatted text with label_l1, so the names
        // and the count stand out.
        requireView().findViewById<TextView>(R.id.followByLayout).text = applySpans(followBy, { listOf(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.label_l1))) }, params)
    }

    /**
     * Prepares the headshot video player, disables and dims the second expand icon until
     * expandIconsUpdate enables it, resets the headshot views, and then starts the cached page
     * load through loadPageData.
     */
    private fun setupHeadshotVideo() {
        val videoView = requireView().findViewById<ScaleTypeVideoView>(R.id.headshotVideoView)
        videoView.setPlayer(VideoPlayer(requireContext(), 4097))

        val headshotLayout = requireView().findViewById<RelativeLayout>(R.id.expandIconSecondView)
        headshotLayout.isEnabled = false
        headshotLayout.alpha = 0.5f

        resetHeadshotUpload()
        if (geoInfos.isNotEmpty()) {
            geoInfos.get(0)
        }
        loadPageData()
    }

    // Replaces the loaded posts with those of the given sort.
    internal fun queryOtherSortVideos(reload: Boolean, sort: String) {
        Logger.log(TAG, "queryOtherSortVideos")
        // Only the first page (empty cursor) is requested. posts is cleared only when the answer
        // arrives, so it keeps its old content until then, and also when the request fails.
        PostApi.queryUserPosts(user.id, sort, "")
                .then(object : ApiCallback<Pair<List<Post>, String>>() {
                    override fun onCompleted(data: Pair<List<Post>, String>) {
                        posts.clear()
                        posts.addAll(data.first)
                    }
                })
    }

    /**
     * Worked case for a personal profile: picture set, password set, username not customised,
     * official flag on. That gives three cards after sorting, then the official card at index 0,
     * four cards in all. With all three tasks done and the flag on, only the official card is
     * listed.
     */
    internal fun buildPrompts() {
        prompts.clear()
        if (user.isBiz) {
            if (firstLoad) {
                Analytics.logEvent("BP_VerificationCardShow")
                firstLoad = false
            }
            prompts.add(PromptModel(getString(R.string.prompt_complete_account_details), verificationInfo.accountDetailCard.isAccountDetailComplete()))
            prompts.add(PromptModel(getString(R.string.prompt_complete_your_profile), verificationInfo.profileCard.isProfileComplete()))
            prompts.add(PromptModel(getString(R.string.prompt_post_a_video), verificationInfo.postVideoCard.hasVideo))
        } else {
            if (prefs.hasProfilePicture() && userProfile.profile.privateInfo.passwordModified && userProfile.profile.privateInfo.uidModified && showOfficialAccountPrompt) {
                prompts.add(PromptModel(getString(R.string.prompt_official_account), false))
            } else {
                prompts.add(PromptModel(getString(R.string.profile_add_profile_picture), prefs.hasProfilePicture()))
                prompts.add(PromptModel(getString(R.string.profile_set_password), userProfile.profile.privateInfo.passwordModified))
                prompts.add(PromptModel(getString(R.string.profile_customize_username), userProfile.profile.privateInfo.uidModified))
            }
        }
        // PromptOrder.ORDER fixes the order of the three task cards before the official card may
        // be put in front of them.
        prompts.sortWith(PromptOrder.ORDER)
        if (!user.isBiz && showOfficialAccountPrompt && (!UserPrefs.getInstance(requireContext()).hasProfilePicture() || !userProfile.profile.privateInfo.passwordModified || !userProfile.profile.privateInfo.uidModified)) {
            prompts.add(0, PromptModel(getString(R.string.prompt_official_account), false))
        }
        // The show events go out once per load, and "Profile_VerificationCardShow" needs more than
        // one card.
        if (firstLoad) {
            if (showOfficialAccountPrompt) {
                Analytics.logEvent("Profile_OfficialAccountCard_Show")
            }
            if (prompts.size > 1) {
                Analytics.logEvent("Profile_VerificationCardShow")
            }
            firstLoad = false
        }
    }

    /**
     * For the own profile nothing is requested and the barrier is not counted down, so a caller
     * viewing the own profile must not wait on it.
     */
    internal fun querySuggestUsers(callback: CompletionBarrier) {
        if (!user.isMe) {
            ProfileApi.querySuggestUsers(user.id).then(SuggestUsersCallback(this, callback))
        }
    }

    /**
     * A business profile hides the prompts. Otherwise the horizontal list starts with an empty
     * adapter, and updateCompleteInfo then swaps in one over prompts.
     */
    internal fun initPromptsView() {
        if (user.isBiz) {
            requireView().findViewById<View>(R.id.promptsLayout).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.promptsLayout).visibility = View.VISIBLE
            val layoutManager = ScrollEnableLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            layoutManager.scrollEnabled = true
            requireView().findViewById<AppRecyclerView>(R.id.promptsRecyclerView).setHasFixedSize(true)
            requireView().findViewById<AppRecyclerView>(R.id.promptsRecyclerView).layoutManager = layoutManager
            requireView().findViewById<AppRecyclerView>(R.id.promptsRecyclerView).itemAnimator = DefaultItemAnimator()
            requireView().findViewById<AppRecyclerView>(R.id.promptsRecyclerView).adapter = PromptAdapter(this, mutableListOf())
            val oPromptsRecyclerView = requireView().findViewById<AppRecyclerView>(R.id.promptsRecyclerView)

            // The Ref holders let StickyTouchListener keep and change the gesture's deltas,
            // velocity, target x and dragging and scrolling flags between touch events.
            val mDeltaX = Ref.FloatRef()
            mDeltaX.element = 0f
            val mDeltaY = Ref.FloatRef()
            mDeltaY.element = 0f
            val xVelocity = Ref.FloatRef()
            xVelocity.element = 0f
            val mScrollToX = Ref.FloatRef()
            mScrollToX.element = 0f
            val mIsScrolling = Ref.BooleanRef()
            mIsScrolling.element = false
            val mIsDragging = Ref.BooleanRef()
            mIsDragging.element = false
            oPromptsRecyclerView.setOnTouchListener(StickyTouchListener(mDeltaX, xVelocity, mDeltaY, mScrollToX, mIsDragging, mIsScrolling, this, layoutManager))

            updateCompleteInfo()
        }
    }

    /**
     * Returns the chained ApiCallback, so callers can attach their own .then after
     * QueryUserCallback has applied the answer.
     */
    internal fun queryUser(): ApiCallback<UserProfile> {
        Logger.log(TAG, "queryUser ...")
        return DeviceManager.fetchUserProfile(user).then(QueryUserCallback(this))
    }

    internal var mLoadingVideos = false
    private var mSuggestVisible = false
    private var mStickyNestedState = false

    private var mStories = listOf<UserStory>()

    // Paging value returned with each page of the user's videos and sent back with the next request.
    private var mUserVideosCursor: String? = null

    /**
     * First page of videos for the videos item view. showVideosItem passes this same list object,
     * and loadUserVideosByUid and queryUserVideos clear and refill it.
     */
    @JvmField
    val mProfileVideosInitPosts: MutableList<Post> = ArrayList()

    /**
     * Styles the suggestion board and arbitrates its gestures with the sticky nested layout, then
     * hands it the stories when there are any.
     */
    internal fun setupSuggestUsers() {
        with(findViewCached(R.id.suggestUserLayout) as SuggestionBoardList) {
            (findViewCached(R.id.list_background) as LinearLayout).setBackgroundResource(R.color.backgrounds_1st)
            (findViewCached(R.id.list_background) as LinearLayout).setPaddingRelative(
                (findViewCached(R.id.list_background) as LinearLayout).paddingStart,
                this@ProfilePageNew.resources.getDimensionPixelOffset(R.dimen.spacing_2x),
                (findViewCached(R.id.list_background) as LinearLayout).paddingEnd,
                (findViewCached(R.id.list_background) as LinearLayout).paddingBottom
            )
            (findViewCached(R.id.list_arrow_up) as ImageView).visibility = View.VISIBLE
            canScrollVertically = true

            // Gesture state shared by the touch listener below; ACTION_DOWN resets all of it.
            var startY = 0f
            var deltaY = 0f
            var startX = 0f
            var deltaX = 0f
            var isInitial = false
            var isParentScroll = false
            parentView = findViewCached(R.id.nestedLayout) as StickyNestedLayout
            // The first move of a gesture decides the owner: vertical drags go to the nested layout,
            // other drags stay with the suggestion list.
            (findViewCached(R.id.users_recyclerView) as AppRecyclerView).setOnTouchListener(object :
                View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        // The down event is fed to the nested layout as well, so it starts from
                        // the same touch point if the gesture turns out vertical.
                        MotionEvent.ACTION_DOWN -> {
                            startY = event.rawY
                            startX = event.rawX
                            deltaY = 0f
                            deltaX = 0f
                            isParentScroll = false
                            isInitial = false
                            (findViewCached(R.id.nestedLayout) as StickyNestedLayout).onTouchEvent(event)

                        }
                        MotionEvent.ACTION_MOVE -> {
                            deltaY = event.rawY - startY
                            deltaX = event.rawX - startX
                            // A drag with |dy| 40 and |dx| 10 goes to the nested layout; isInitial
                            // is reset, so each later move is judged again. A drag with |dx| 30
                            // and |dy| 5 enables the list and leaves isInitial true, so the rest
                            // of that gesture skips this block.
                            if (!isInitial) {
                                isInitial = true
                                if (Math.abs(deltaY) > Math.abs(deltaX)) {
                                    isParentScroll = true
                                    isInitial = false
                                    (findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanScroll(true)
                                    (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).mLayoutManager.setScrollEnabled(false)
                                    (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).canScrollVertically =
                                        false
                                    (findViewCached(R.id.nestedLayout) as StickyNestedLayout).onTouchEvent(event)

                                } else {
                                    // After a vertical decision, a later move that is more
                                    // horizontal still goes to the nested layout, because
                                    // isParentScroll stays true until ACTION_UP.
                                    if (isParentScroll) {
                                        (findViewCached(R.id.nestedLayout) as StickyNestedLayout).onTouchEvent(event)

                                    } else {
                                        (findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanScroll(false)
                                        (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).mLayoutManager.setScrollEnabled(
                                            true
                                        )
                                        (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).canScrollVertically =
                                            true
                                    }
                                }
                            }
                        }
                        // Lifting the finger restores scrolling for both views; other actions are
                        // not handled here.
                        MotionEvent.ACTION_UP -> {
                            isInitial = false
                            isParentScroll = false
                            (findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanScroll(true)
                            (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).mLayoutManager.setScrollEnabled(true)
                            (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).canScrollVertically = true

                        }
                    }
                    // Returning false lets the RecyclerView process every event itself as well.
                    return false
                }

            })

            (findViewCached(R.id.users_recyclerView) as AppRecyclerView).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                // States above 0 mean the list is dragging or settling, so the nested layout's
                // animated scroll is allowed only while the list is idle.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    (findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanAnimateScroll(
                        newState <= 0
                    )

                }
            })
        }

        // The board gets the stories only when there are any.
        if (stories.isNotEmpty()) {
            (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).setSuggestedUsers(this, stories)
        }
    }


    /**
     * Sends both the given cursor and the stored mUserVideosCursor, then stores the returned
     * cursor. On reset it clears the first-page list before appending.
     */
    private fun queryUserVideos(reset: Boolean, cursor: String, callback: PostsCallback? = null) {
        Logger.log(TAG, "queryUserVideos")

        PostApi.getUserVideos(user.id, cursor, mUserVideosCursor).then(
            object : ApiCallback<Pair<List<Post>, String>>() {
                override fun onCompleted(data: Pair<List<Post>, String>) {
                    mUserVideosCursor = data.second
                    if (reset) {
                        mProfileVideosInitPosts.clear()
                    }
                    mProfileVideosInitPosts.addAll(data.first)
                    callback?.onPostsLoaded(data.first)
                }
            }
        )


    }


    /**
     * For the own personal profile, shouldShowUpgrade picks the big card or the small tips line.
     * That call has side effects of its own, such as clearing specialTrigger or animating the card
     * to its small form. The touch handlers below are set for every profile.
     */
    private fun updateUpgradeHeader() {
        if (user.isMe) {
            if (user.isBiz) {
                findViewCached(R.id.upgradeAccountLayout)!!.visibility = View.GONE
            } else {
                findViewCached(R.id.upgradeAccountLayout)!!.visibility = View.VISIBLE
                findViewCached(R.id.upgradeAccountBottomDivider)!!.visibility = View.VISIBLE
                if (shouldShowUpgrade()) {

                    (findViewCached(R.id.upgradeClose) as ImageView).visibility = View.VISIBLE
                    (findViewCached(R.id.imageUpgradeAccount) as FrameSequenceImageView).visibility = View.VISIBLE
                    (findViewCached(R.id.textUpgradeToOfficial) as TextView).visibility = View.VISIBLE
                    (findViewCached(R.id.textUpgradeToOfficialContext) as TextView).visibility = View.VISIBLE
                    (findViewCached(R.id.applyButton) as TextView).visibility = View.VISIBLE
                    (findViewCached(R.id.textSmallTips) as TextView).visibility = View.GONE
                    Analytics.logEvent("Profile_BigUpgrade_Show")
                } else {
                    (findViewCached(R.id.upgradeClose) as ImageView).visibility = View.GONE
                    (findViewCached(R.id.imageUpgradeAccount) as FrameSequenceImageView).visibility = View.GONE
                    (findViewCached(R.id.textUpgradeToOfficial) as TextView).visibility = View.GONE
                    (findViewCached(R.id.textUpgradeToOfficialContext) as TextView).visibility = View.GONE
                    (findViewCached(R.id.applyButton) as TextView).visibility = View.GONE
                    (findViewCached(R.id.textSmallTips) as TextView).visibility = View.VISIBLE
                    Analytics.logEvent("Profile_UpgradeHeader_Show")
                }
            }
        }

        (findViewCached(R.id.upgradeClose) as ImageView).setOnTouchListener(
            BubbleTouchListener(
                findViewCached(R.id.nestedLayout) as StickyNestedLayout,
                object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        Analytics.logEvent("Profile_BigUpgrade_Close")
                        // The event name embeds the level: level 2 gives
                        // "Profile_BigUpgradeLevel2_SClose" when isReady is set and
                        // "Profile_BigUpgradeLevel2_Close" otherwise.
                        Analytics.logEvent(
                            if (isReady) {
                                "Profile_BigUpgradeLevel" + prefs.upgradeLevel + "_SClose"
                            } else {
                                "Profile_BigUpgradeLevel" + prefs.upgradeLevel + "_Close"
                            }
                        )
                        Analytics.logEvent("Profile_UpgradeHeader_Show")
                        (this@ProfilePageNew).hideUpgradeCard(false)
                    }
                })
        )

        (findViewCached(R.id.applyButton) as TextView).setOnTouchListener(
            BubbleTouchListener(
                findViewCached(R.id.nestedLayout) as StickyNestedLayout,
                object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        Analytics.logEvent("Profile_BigUpgrade_Upgrade")
                        Analytics.logEvent(
                            "Profile_BigUpgradeLevel" + prefs.upgradeLevel + "_SUpgrade"
                        )

                        openUpgrade(true)
                        (this@ProfilePageNew).hideUpgradeCard(false)
                    }
                })
        )

        (findViewCached(R.id.textSmallTips) as TextView).setOnTouchListener(
            BubbleTouchListener(
                findViewCached(R.id.nestedLayout) as StickyNestedLayout,
                object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        Analytics.logEvent("Profile_UpgradeHeader_Click")
                        openUpgrade(false)
                    }
                })
        )


        findViewCached(R.id.upgradeAccountLayout)!!.setOnTouchListener(
            BubbleTouchListener(
                findViewCached(R.id.nestedLayout) as StickyNestedLayout,
                object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        Analytics.logEvent("Profile_BigUpgrade_Upgrade")
                        // The whole card passes true exactly when the small tips line is gone,
                        // that is, while the big card is showing.
                        openUpgrade((findViewCached(R.id.textSmallTips) as TextView).visibility == View.GONE)
                        (this@ProfilePageNew).hideUpgradeCard(false)
                    }
                })
        )

        // The animation is stopped now, and UpgradeImageRunnable is posted to run 200 ms later.
        with(findViewCached(R.id.imageUpgradeAccount) as FrameSequenceImageView) {
            stopAnimation()
            postDelayed(UpgradeImageRunnable(this, this@ProfilePageNew), 200L)
        }

    }


    /**
     * Rebuilds the pager with one VideosItemView over mProfileVideosInitPosts; any previous pages
     * are dropped.
     */
    internal fun showVideosItem() {
        itemViews.clear()
        itemViews.add(
            VideosItemView(
                this@ProfilePageNew,
                getString(R.string.videos),
                user,
                mProfileVideosInitPosts
            )
        )
        setupVideosPager(itemViews)
    }

    /**
     * Replaces the first-page list with the answer. An empty answer clears mSortable, and a
     * non-empty one is handed to the video cache. The barrier is counted down on success and on
     * error, so the waiting observer gets its count either way.
     */
    private fun loadUserVideosByUid(cursor: String, callback: CompletionBarrier?) {
        Logger.log(TAG, "queryUserVideosByUid")
        PostApi.getUserVideosByUid(user.uid, cursor, mUserVideosCursor).then(object : ApiCallback<Pair<List<Post>, String>>() {
            override fun onCompleted(data: Pair<List<Post>, String>) {
                val posts = data.first
                mUserVideosCursor = data.second
                mProfileVideosInitPosts.clear()
                mProfileVideosInitPosts.addAll(posts)
                if (posts.isEmpty()) {
                    mSortable = false
                } else {

                    context?.let { VideoCacheUtils.cachePosts(it, posts, TAG) }
                }

                callback?.countDown()
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                callback?.countDown()
            }

        })
    }
    private var isPreviewShown = false
    private var isAtBottom = false
    /**
     * When true, the close tap on the big upgrade card logs the "_SClose" variant of the level
     * event.
     */
    internal var isReady = false
    private var isHeadshotUpdating = false
    internal var isEditing = false
    /**
     * Paging cursor for reloadPosts: "" asks for the first page, and each answer stores the cursor
     * for the next one.
     */
    internal var videosCursor: String? = null

    /**
     * Pages gathered by reloadPosts and cleared on reload. For the own profile queryVideos may
     * seed it from AccountManager.posts.
     */
    @JvmField
    val allVideos: MutableList<Post> = ArrayList()

    /**
     * Runs for the own profile 50 ms after onFragmentCreated. Header, headshot (which starts
     * query(false)) and about text are bound first, then tips and listeners. It ends with
     * query(user.isMe), so the own profile also runs the cache-ignoring query after the cached
     * one.
     */
    internal fun updateUpgradeCardLayout() {
        stickyLayout = findViewCached(R.id.stickyLayout) as StickyNestedLayout?

        (findViewCached(R.id.nestedLayout) as StickyNestedLayout).visibility = View.VISIBLE


        updateUpgradeHeader()
        setupHeadshotVideo()
        bindAboutMe()

        val tableLayout = findViewCached(R.id.tableLayout) as ViewPagerTableLayout
        tableLayout.parentView = findViewCached(R.id.nestedLayout) as StickyNestedLayout

        // A globally disabled upload tip stays gone, but the board is still prepared below.
        if (MainActivity.uploadTipDisabled) {
            (findViewCached(R.id.uploadTipLayout) as AppShadowLayout).visibility = View.GONE
        }
        val uploadTip = findViewCached(R.id.uploadTip) as NotificationBoard
        if (findViewCached(R.id.uploadTipLayout) != null) {
            uploadTip.setShadowLayout(findViewCached(R.id.uploadTipLayout) as AppShadowLayout)
        }
        // The tip is hidden and its text set. The shadow is then refreshed and hidden with alpha 0
        // in a posted runnable, which runs after the text change has been queued.
        uploadTip.hide(false)
        val bizDetailTipText = uploadTip.findCachedView<TextView>(R.id.goTipText) as TextView
        bizDetailTipText.text = getString(R.string.hint_post_your_first_video)
        (uploadTip.findCachedView<TextView>(R.id.goTipText) as TextView).post {
            (findViewCached(R.id.uploadTipLayout) as AppShadowLayout?)?.refresh()
            (findViewCached(R.id.uploadTipLayout) as AppShadowLayout?)?.alpha = 0f
            (findViewCached(R.id.uploadTipLayout) as AppShadowLayout?)?.visibility = View.GONE
        }

        canFollow = !user.isMe && !user.isBlock && !user.isFollowRequested && !user.isFollowing

        // scroll changed handling
        stickyLayout?.viewTreeObserver?.addOnScrollChangedListener {
            // Runs on every scroll change of the view tree. Any exception is printed instead of
            // ending the app.
            try {
                // While the user drags or flings, the create-ads bubble and the upload tip are
                // hidden.
                if (stickyLayout != null && (stickyLayout!!.mDragging || stickyLayout!!.mScrolling)) {
                    val comment = contentView
                    if (comment?.isShown == true) {
                        showContentView(false)
                    }
                    if ((findViewCached(R.id.uploadTip) as NotificationBoard?)?.isShowing() == true) {
                        (findViewCached(R.id.uploadTip) as NotificationBoard?)?.hide()
                    }
                }

                // handle actionBar title
                val rect = Rect()
                // The action bar title shows the uid once the header's visible bottom is at or
                // above 240 dp from the screen top, and is blank otherwise.
                findViewCached(R.id.headerLayout)?.getGlobalVisibleRect(rect)
                (findViewCached(R.id.actionBar) as HapticActionBar?)?.setTitle(if (rect.bottom <= DisplayUtils.dpToPx(240)) user.uid else "")

                // isShow is true between onFragmentVisible and onFragmentInvisible. Once the
                // action row's visible bottom reaches 72 dp, the follow text button (5) replaces
                // the more button (4). Each newly shown button fades in and becomes visible 200 ms
                // later.
                if (isShow) {
                    // show actionBar button
                    val actionViewRect = Rect()
                    (findViewCached(R.id.actionView) as LinearLayout?)?.getGlobalVisibleRect(actionViewRect)
                    val actionBar = findViewCached(R.id.actionBar) as HapticActionBar?
                    actionBar?.let { bar ->
                        if (actionViewRect.bottom <= DisplayUtils.dpToPx(72)) {
                            // show the follow text button
                            bar.setButtonVisible(4, false)
                            if (bar.getButton(5)!!.visibility != View.VISIBLE) {
                                bar.getButton(5)?.startAnimation(AnimationUtils.loadAnimation(bar.context, R.anim.fade_in))
                                bar.postDelayed({ bar.setButtonVisible(5, true) }, (200).toLong())
                            } else {
                                bar.setButtonVisible(5, true)
                            }
                        } else {
                            // show the more button
                            bar.setButtonVisible(5, false)
                            if (bar.getButton(4)!!.visibility != View.VISIBLE) {
                                bar.getButton(4)?.startAnimation(AnimationUtils.loadAnimation(bar.context, R.anim.fade_in))
                                bar.postDelayed({ bar.setButtonVisible(4, true) }, (200).toLong())
                            } else {
                                bar.setButtonVisible(4, true)
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // On scroll listener
        (findViewCached(R.id.nestedLayout) as StickyNestedLayout?)?.setOnScrollListener(object : StickyNestedLayout.OnScrollListener {
            override fun onScroll(isBottom: Boolean) {
                // Only under MainActivity does scrolling recolour the bottom navigation and hide
                // the upload tip and the complete-account bubble.
                if (activity is MainActivity) {
                    (activity as MainActivity).bottomNavigationView?.animateBackground(!isBottom)
                    if ((findViewCached(R.id.uploadTip) as NotificationBoard?)?.isShowing() == true) {
                        (findViewCached(R.id.uploadTip) as NotificationBoard?)?.hide()
                    }

                    if ((findViewCached(R.id.viewCompleteAccountDetail) as FrameLayout?)?.visibility == View.VISIBLE) {
                        updateCompleteAccountBubble(false)
                    }
                }
            }
        })

        (findViewCached(R.id.actionBar) as HapticActionBar?)?.let { actionBar ->
            // back
            actionBar.setButtonClickListener(0, object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }
            })
            // notification
            actionBar.setButtonClickListener(3, object : View.OnClickListener {
                override fun onClick(v: View) {
                    Analytics.logEvent(if (user.isBiz) "BP_NotificationsClick" else "Profile_NotificationsClick")
                    NotificationPage.show(this@ProfilePageNew)
                }
            })
            // The own profile gets the hamburger (2) and notification (3) icons. Other users get
            // the more (4) and follow text (5) buttons.
            if (user.isMe) {
                actionBar.setImageButton(2, true, R.drawable.icon_profile_menu, ContextCompat.getColor(actionBar.context, R.color.label_l1))
                actionBar.setImageButton(3, true, R.drawable.icon_tab_notification_s, ContextCompat.getColor(actionBar.context, R.color.label_l1))

                // hamburger
                actionBar.setButtonClickListener(2, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Analytics.logEvent(if (user.isBiz) "BP_HamburgerClick" else "Profile_HamburgerClick")
                        ProfileMoreFunctionsPage.show(this@ProfilePageNew, geoInfos, user)
                    }
                })
            } else {
                actionBar.setImageButton(4, true, R.drawable.icon_general_more_vertical, ContextCompat.getColor(actionBar.context, R.color.label_l1))
                // more
                actionBar.setButtonClickListener(4, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Analytics.logEvent(if (user.isBiz) "OBP_MoreClick" else "OthersProfile_More")
                        openContextMenu2(v)
                    }
                })

                // follow
                actionBar.setTextButton(false, (findViewCached(R.id.followText) as TextView).text.toString(), getFollowButtonColor())
                // The text button starts with the current follow label, and a tap on it is ignored
                // while the user is already followed or requested.
                actionBar.setButtonClickListener(5, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (!user.isFollowing && !user.isFollowRequested) {
                            if (!user.isMe) {
                                Analytics.logEvent(if (user.isBiz) "OBP_FollowTextClick" else "OthersProfile_FollowTextClick")
                            }
                            onFollowButtonClick()
                        }
                    }
                })
            }
        }
        // Marks loading complete, then queries. For the own profile isMe is true, so the caches
        // are ignored.
        setLoadCompleted(true)
        query(user.isMe)
    }

    /**
     * The edit-profile alert stays visible until the username has been customised.
     */
    internal fun refreshUidModified() {
        setEditAlertVisible(!profile.privateInfo.uidModified)
    }

    /**
     * Clears the upload state and hides the camera, overlay and progress views. hType "-1" makes
     * the next setHeadShot replay the video, but setHeadShot still returns at once if the headshot
     * was already bound; refreshHeadshot clears that flag first.
     */
    private fun resetHeadshotUpload() {
        canOpenOtherProfile = false
        isHeadshotUpdating = false
        (findViewCached(R.id.imageCamera) as ImageView).visibility = View.GONE
        findViewCached(R.id.headshotUploadingView)!!.visibility = View.GONE
        (findViewCached(R.id.headshotProgressWheel) as ProgressWheel).visibility = View.GONE
        currentUser.hType = "-1"
        (findViewCached(R.id.headshotVideoView) as ScaleTypeVideoView).release()
        setHeadShot()
    }

    private fun checkNotificationStatus() {
        // the first event newer than the last one seen turns on the red point
        val requested = ServiceRegistry.getInstance(context).eventManager.events
        // lastUpdateTime moves to the found event's time, so the same event is not counted twice.
        // The loop stops at the first newer event in list order, so a newer one later in the list
        // is recorded only on a later call.
        for (event in requested) {
            if (event.createdAt > lastUpdateTime) {
                lastUpdateTime = event.createdAt
                (findViewCached(R.id.actionBar) as HapticActionBar).setRedPointVisible(3, true)
                break
            }
        }
        // For a private account, a follow-request status newer than the stored last-view timestamp
        // also lights the point. The stored value defaults to 0.
        if (user.isPrivate) {
            ServiceRegistry.getInstance(context).requestManager.fetchRequestStatus { status: FollowRequestStatus ->
                val tsLastView = prefs.getLong("notification_follow_request_view:timestamp", 0L)
                if (status.timestamp > tsLastView) {
                    (findViewCached(R.id.actionBar) as HapticActionBar).setRedPointVisible(3, true)
                }
            }
        }
    }

    /**
     * Does nothing while the card is hidden. Each dismissal raises the dismiss count and resets
     * the show count. autoHide hides card and divider after 500 ms; otherwise the card animates to
     * its small tips form and stays visible.
     */
    private fun hideUpgradeCard(autoHide: Boolean) {
        if (findViewCached(R.id.upgradeAccountLayout)!!.visibility == View.VISIBLE) {
            prefs.upgradeCardDismissCount = prefs.upgradeCardDismissCount + 1
            prefs.upgradeCardShowCount = 0
            if (bigUpgradeShown) {
                bigUpgradeShown = false
            }
            MainActivity.upgradeCardPending = false

            if (autoHide) {
                postDelayedAction({
                    findViewCached(R.id.upgradeAccountLayout)!!.visibility = View.GONE
                    findViewCached(R.id.upgradeAccountBottomDivider)!!.visibility =  View.GONE
                }, 500)
            } else {
                animateUpgradeCard(autoHide)
            }
        }
    }

    /**
     * On reload the cursor goes back to "" and hasMoreVideos to true before anything loads. A
     * private profile the viewer does not follow hands off to QueryVideosAction and returns before
     * the grid is built.
     */
    internal fun queryVideos(isReload: Boolean) {
        Logger.debug(TAG, "queryVideos: isReload=$isReload, allVideos=${allVideos.size}, profileVideos=${AccountManager.posts.size}")
        if (isReload) {
            videosCursor = ""
            hasMoreVideos = true
            if (user.isMe) {
                runWhenAdded { onReloadOwnVideos() }
                // The own profile's cached posts seed allVideos only when allVideos is empty,
                // cached posts exist and no publish task is listed.
                if (allVideos.size == 0 && !AccountManager.posts.isEmpty()) {
                    if (Publisher.getInstance(requireContext()).listTasks().isEmpty()) {
                        allVideos.addAll(AccountManager.posts)
                        loadPendingPosts()
                        invalidateAllVideos()
                    }
                }
            } else if (!user.isMe && user.isPrivate && !user.isFollowing) {
                runWhenAdded(QueryVideosAction(this))
                return
            }
        }

        // Then the single grid page is rebuilt, and the current sort is reloaded from its first
        // page.
        showVideosItem()

        reloadPosts(true, sortOrder)

        // For other users the opposite sort is fetched too; a current "interests" order fills
        // posts with "time".
        if (!user.isMe) {
            queryOtherSortVideos(true, if (Objects.equals(sortOrder, "time")) "interests" else "time")
        }
    }

    /**
     * Copies hasMoreVideos into the first page and asks it to redraw through runWhenAdded. With no
     * pages nothing happens.
     */
    internal fun invalidateAllVideos() {
        Logger.debug(TAG, "invalidateAllVideos")
        if (!itemViews.isEmpty() && itemViews.size > 0) {
            val video = itemViews[0] as VideosItemView
            video.hasMore = hasMoreVideos
            runWhenAdded { video.invalidateVideos() }
        }
    }
    private var specialTrigger = false
    private var isShow = false
    private var isAlreadySetHeadShot = false
    /**
     * The create-ads bubble; setCreateAdsHintVisible inflates it once and adds it to rootView.
     */
    private var contentView: View? = null
    private var translatedAbout: String? = null
    /**
     * Which text bindAboutMe shows. toggleLoad flips it once a translation exists.
     */
    private var aboutTranslationShowing = false
    internal var pendingName: String? = null
    private val eventListener = object : Action.Callback {
        override fun onError() {
        }

        override fun onSuccess() {
            // The image can arrive after the fragment's view is gone, and requireView() would
            // throw then, so the overlay is hidden only while a view exists.
            if (view != null) {
                requireView().findViewById<View>(R.id.headshotUploadingView).visibility = View.GONE
            }
        }
    }

    /**
     * With username and password done and showOfficial set, the list is cleared and becomes only
     * the official card. Otherwise a leading official card is removed, the three known cards take
     * their isAdd from the argument and the profile flags, and the official card goes back to the
     * front when showOfficialAccount is set.
     */
    internal fun updatePrompts(showOfficial: Boolean) {
        if (userProfile.profile.privateInfo.uidModified && userProfile.profile.privateInfo.passwordModified && showOfficial) {
            prompts.clear()
            if (prompts.indexOf(PromptModel(getString(R.string.prompt_official_account), false)) != -1 || prompts.isEmpty()) {
                prompts.add(0, PromptModel(getString(R.string.prompt_official_account), false))
            }
        } else {
            if (prompts.isNotEmpty() && prompts[0].name == getString(R.string.prompt_official_account)) {
                prompts.removeAt(0)
            }
            var profilePrompt: PromptModel? = null
            // Unknown card names are skipped, and so are cards whose value is already right, so
            // profilePrompt ends as the last card that actually changed. For example, only the
            // password card changing from false to true moves it to the end.
            for (prompt in prompts) {
                val name = prompt.name
                if (name == getString(R.string.profile_add_profile_picture)) {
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
        // updateCompleteInfo redraws the counter and swaps the adapter for both branches.
        updateCompleteInfo()
    }

    /**
     * Throws on a null post. Each page refreshes the matching video with the new post.
     */
    private fun updateVideoItems(post: Post?) {
        for (itemView in itemViews) {
            (itemView as VideosItemView).refreshVideo(post!!)
        }
    }

    /**
     * With username and password done and isAdded set, the prompts are hidden unless the official
     * card is wanted; otherwise updatePrompts patches the list.
     */
    private fun updatePromptsVisibility(isAdded: Boolean) {
        if (profile.privateInfo.uidModified && profile.privateInfo.passwordModified && isAdded && !showOfficialAccount) {
            val promptsView = requireView().findViewById<View>(R.id.promptsLayout)
            promptsView.visibility = View.GONE
        } else {
            updatePrompts(isAdded)
        }
        // Same completion state: specialTrigger makes the next upgrade check show the big card,
        // the profile is marked completed app-wide, and the stored update type is cleared.
        if (profile.privateInfo.uidModified && profile.privateInfo.passwordModified && isAdded) {
            specialTrigger = true
            MainActivity.profileCompleted = true
            prefs.haveUpdateType = 0
        }
    }

    /**
     * Shows the translation in place of the original while it is toggled on. The translation link
     * is hidden for the own profile and for empty text. Its tag keeps the original, so toggleLoad
     * always translates the original, even while the translation is showing.
     */
    private fun bindAboutMe() {
        val aboutContent =
            if (aboutTranslationShowing) translatedAbout else profile.publicInfo.about
        val aboutMeTextView = requireView().findViewById<TextView>(R.id.aboutMeTextView)
        aboutMeTextView.text = aboutContent
        val bioWebTextView = requireView().findViewById<TextView>(R.id.websiteTextView)
        val translationTextView = requireView().findViewById<TextView>(R.id.translationTextView)
        translationTextView.visibility =
            if (user.isMe || TextUtils.isEmpty(aboutContent)) View.GONE else View.VISIBLE
        translationTextView.setOnClickListener { v: View ->
            toggleLoad(
                v as TextView
            )
        }
        translationTextView.tag = profile.publicInfo.about
        // The website row shows only with a non-empty web value, underlined through HTML.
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
        // The about container hides only when both the about text and the website are empty.
        val bioWebContainer = requireView().findViewById<LinearLayout>(R.id.viewAboutMe)
        bioWebContainer.visibility =
            if (TextUtils.isEmpty(aboutContent) && TextUtils.isEmpty(profile.bizInfo.web)) View.GONE else View.VISIBLE
        aboutMeTextView.visibility = if (TextUtils.isEmpty(aboutContent)) View.GONE else View.VISIBLE
        if (loadState == 1) {
            translationTextView.setText(R.string.loading)
        } else {
            translationTextView.setText(if (aboutTranslationShowing) R.string.see_original else R.string.see_translation)
        }
    }

    /**
     * True when any suggested story belongs to a UserCampaign whose campaign is running. It is
     * used for a campaign analytics event.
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

    /**
     * Looks the view up through view? rather than the cache, so after the view is gone it returns
     * quietly. The click listener is rebuilt on each call with the current show value.
     */
    private fun updateCompleteAccountBubble(show: Boolean) {
        val viewCompleteAccount =
            view?.findViewById<FrameLayout>(R.id.viewCompleteAccountDetail)
        if (viewCompleteAccount != null) {
            viewCompleteAccount.setOnClickListener(
                CompleteDetailsClickListener(
                    viewCompleteAccount,
                    this,
                    show
                )
            )
            if (show) {
                // The show event is logged only when this page is on top.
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
                    // The view is looked up again, because after five seconds the fragment's view
                    // may be gone.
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

    /**
     * The bubble is inflated once, added to rootView, placed under the follow button and hidden
     * again after 5 s. Hiding it with dismiss left true may chain the complete-account bubble one
     * second later.
     */
    private fun setCreateAdsHintVisible(show: Boolean, dismiss: Boolean = true) {
        if (show) {
            if (topFragment is ProfilePageNew) {
                Analytics.logEvent("BP_CreateAds_BubbleShow")
            }
            MainActivity.createAdsHintShown = true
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
                // Worked offset: a follow button whose visible rect starts at x 100 and ends at y
                // 500 gives the bubble a left margin 6 dp past 100 and a top margin 8 dp past 500.
                location.left += DisplayUtils.dpToPx(6)
                location.bottom += DisplayUtils.dpToPx(8)

                contentView.setOnTouchListener(
                    BubbleTouchListener(
                        requireView().findViewById<StickyNestedLayout>(R.id.nestedLayout),
                        object : BubbleTouchListener.Callback {
                            override fun onClick() {
                                setCreateAdsHintVisible(false)
                                Analytics.logEvent("BP_CreateAds_BubbleClick")
                                openBizAdsBuilder()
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
                contentView.postDelayed({ setCreateAdsHintVisible(false) }, 5000L)
            }
        } else {
            // Only a shown bubble is hidden. With the email missing or the password unchanged, and
            // dismiss true, the complete-account bubble follows after 1000 ms; onFragmentInvisible
            // passes false, so no bubble follows there.
            if (contentView?.isShown == true) {
                contentView?.startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.fade_out
                    )
                )
                contentView?.visibility = View.GONE
                if ((TextUtils.isEmpty(UserConfig.getProfile().privateInfo.email) || !UserConfig.getProfile().privateInfo.passwordModified) && dismiss) {
                    postDelayedAction({ updateCompleteAccountBubble(true) }, 1000L)
                }
            }
        }
    }

    /**
     * Binds once, until isAlreadySetHeadShot is cleared. Type "0" loads an image and hides the
     * video view; any other type replays the video only when it differs from the last bound type.
     * The camera icon shows for the own profile unless the upload overlay is shown.
     */
    private fun setHeadShot() {
        Logger.log(TAG, "setHeadShot isAlreadySetHeadShot: $isAlreadySetHeadShot")
        if (isAlreadySetHeadShot) {
            return
        }
        val officialV = requireView().findViewById<ImageView>(R.id.imageOfficial)
        officialV.visibility = if (user.isShowBizIcon) View.VISIBLE else View.GONE
        val headShotImage = requireView().findViewById<CircleImageView>(R.id.headshotImageVIew)
        headShotImage.visibility = View.VISIBLE
        headShotImage.setBackgroundResource(R.drawable.circle_gray)
        Logger.log(TAG, "HeadshotType: " + user.hType)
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
        val isFollowOrUnfollow: Boolean = !isHeadshotUploading()
        val captureImage = requireView().findViewById<ImageView>(R.id.imageCamera)
        captureImage.visibility =
            if (user.isMe && isFollowOrUnfollow) View.VISIBLE else View.GONE
        currentUser.hType = user.hType
        initialProfile.bizInfo.setCType(profile.bizInfo.getCType())
        isAlreadySetHeadShot = true
    }

    /**
     * The percentage is turned into the wheel's degrees: 50 gives 180, and 100 gives 360.
     */
    private fun showHeadShotProgress(progress: Int) {
        requireView().findViewById<View>(R.id.headshotUploadingView).visibility = View.VISIBLE
        requireView().findViewById<ProgressWheel>(R.id.headshotProgressWheel).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageCamera).visibility = View.GONE
        requireView().findViewById<ProgressWheel>(R.id.headshotProgressWheel)
            .setProgress((progress.toFloat() * 3.6f).toInt())
    }

    internal var showOfficialAccount = false

    internal fun onAdsBuilderClick() {
        Analytics.logEvent("BP_AdsBuilderClick")
        openBizAdsBuilder()
    }

    /**
     * Nothing happens without an activity or a context. Gallery captures start at once. All others
     * ask for the camera and record-audio permissions and start only when the camera is granted
     * and the fragment is still added. captureType 4097 selects initialPosition as request code;
     * any other type selects limitPosition.
     */
    private fun startCapture(requestCode: Int, captureType: Int, data: Uri?, theActivity: Activity?) {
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
            if (requestCode == CaptureActivity.REQUEST_CODE_GALLERY) {
                startActivityForResult(
                    intent,
                    if (captureType == 4097) initialPosition else limitPosition
                )
                act.overridePendingTransition(R.anim.slide_in_bottom, 0)
            } else {
                val request = PermissionRequest2(act)
                request.addPermission(Manifest.permission.CAMERA, R.string.permission_camera_rationale)
                request.addPermission(
                    Manifest.permission.RECORD_AUDIO,
                    R.string.permission_record_audio_rationale,
                    false
                )

                request.request(object : PermissionCallback {
                    override fun onResult(results: Array<PermissionResult>, grantAll: Boolean) {
                        for (permissionResult in results) {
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

    /**
     * Either enables both expand icons at full opacity, or disables them and dims them to half.
     */
    internal fun expandIconsUpdate(isEnable: Boolean) {
        val expandIconFrame = requireView().findViewById<RelativeLayout>(R.id.expandIconView)
        expandIconFrame.isEnabled = isEnable
        expandIconFrame.alpha = if (isEnable) 1.0f else 0.5f
        val expandIconSecondFrame =
            requireView().findViewById<RelativeLayout>(R.id.expandIconSecondView)
        expandIconSecondFrame.isEnabled = isEnable
        expandIconSecondFrame.alpha = if (isEnable) 1f else 0.5f
    }


    // Fills the profile header (names, counters, action buttons) and wires the header's touch handlers.
    internal fun setHeaderView() {
        setHeadShot()
        // Following counts users, places and hashtags together; 10 users, 2 places and 3 hashtags
        // show 15.
        val followCount = userProfile.count.followingCount + userProfile.count.followingLocationCount + userProfile.count.followingHashtag
        textNickName.text = user.name
        textUid.text = user.uid
        videosTitleTextView.setSizeToFit()
        // A blocked profile shows 0 in every counter, whatever the real counts are.
        videosCountTextView.text = if (blocked) "0" else formatCompactNumber(userProfile.count.postCount)
        locationsView.visibility = if (user.isBiz && !blocked && geoInfos.size > 0) View.VISIBLE else View.GONE
        locationsCountTextView.text = if (blocked) "0" else formatCompactNumber(geoInfos.size)
        // Singular labels are used for exactly one item, and also while the profile is blocked.
        locationsTitleTextView.setText(if (blocked || geoInfos.size == 1) R.string.location else R.string.locations)
        videosTitleTextView.setText(if (userProfile.count.postCount == 1 || blocked) R.string.talrato else R.string.videos)
        videosTitleTextView.requestLayout()
        followersTitleTextView.setText(if (userProfile.count.followerCount == 1) R.string.follower else R.string.followers)
        followersCountTextView.text = if (blocked) "0" else formatCompactNumber(userProfile.count.followerCount)
        followingsCountTextView.text = if (blocked) "0" else formatCompactNumber(followCount)
        followersView.isEnabled = !blocked && userProfile.count.followerCount > 0
        followingsView.isEnabled = !blocked
        followByLayout.visibility = if (blocked) View.GONE else View.VISIBLE
        followText.tag = user
        // Own profile: the follow slot becomes the ads builder for business accounts, the message
        // slot becomes edit profile, and the email and picture nudges appear for business
        // accounts.
        if (user.isMe) {
            followText.visibility = if (user.isBiz) View.VISIBLE else View.GONE
            followText.setText(if (user.isBiz) R.string.ads_builder else R.string.follow)
            secondActionView.visibility = View.GONE
            // The event is logged only when the add-email row is about to appear, that is, when it
            // was gone before this bind.
            if (viewAddEmail.visibility == View.GONE && user.isBiz && (profile.privateInfo.email.isNullOrEmpty())) {
                Analytics.logEvent("BP_AddEmailMain")
            }
            viewAddEmail.visibility = if (user.isBiz && (profile.privateInfo.email.isNullOrEmpty())) View.VISIBLE else View.GONE
            if (viewAddProfilePicture.visibility == View.GONE && user.isBiz && !profile.privateInfo.email.isNullOrEmpty() && !prefs.hasProfilePicture() && (viewAddEmail.visibility == View.GONE)) {
                Analytics.logEvent("BP_AddProfilePic_Show")
            }
            // The add-picture row appears only after an email exists and while no profile picture
            // is set, and never together with the add-email row.
            viewAddProfilePicture.visibility = if (user.isBiz && !profile.privateInfo.email.isNullOrEmpty() && !prefs.hasProfilePicture()) (if (viewAddEmail.visibility == View.GONE) View.VISIBLE else View.GONE) else View.GONE

            messageText.setTextColor(ContextCompat.getColor(messageText.context, R.color.label_l1))
            messageText.setText(R.string.edit_profile)

            messageFrontSpace.visibility = if (user.isBiz) View.VISIBLE else View.GONE
            expandFrontSpace.visibility = View.VISIBLE
            expandIconView.visibility = if (user.isPrivate) View.GONE else View.VISIBLE
            expandIconImage.setImageResource(R.drawable.ic_share_f)
            messageView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                override fun onClick() {
                    openEditProfileAt(0)
                }
            }))

            // Taps on the uid and the nickname open the editor at cursor 1 and 2; the edit button
            // opens it at 0.
            textUid.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                override fun onClick() {
                    Analytics.logEvent(if (user.isBiz) "BP_UsernameClick" else "Profile_UsernameClick")
                    openEditProfileAt(1)
                }
            }))
            textNickName.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                override fun onClick() {
                    Analytics.logEvent(if (user.isBiz) "BP_NicknameClick" else "Profile_NicknameClick")
                    openEditProfileAt(2)
                }
            }))
            viewAddEmail.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                override fun onClick() {
                    Analytics.logEvent("BP_AddEmail_Click")
                    val data = Bundle()
                    data.putString("data", profile.privateInfo.email)
                    Analytics.logEvent("BP_AddEmailPageMain")
                    startFragmentForResult(ChangeEmailPage(), ChangeEmailPage.REQUEST_CODE, data)
                }
            }))
            viewAddProfilePicture.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                override fun onClick() {
                    Analytics.logEvent("BP_AddProfilePic_Click")
                    showHeadshotDialog(false)
                }
            }))
            secondActionView.visibility = View.GONE
            imgPrivate.visibility = if (user.isPrivate) View.VISIBLE else View.GONE
        } else {
            val actionNames = requireContext().resources.getStringArray(R.array.action_types)
            expandIconImage.setImageResource(R.drawable.selector_profile_suggested_user)
            if (user.isBiz) {
                // An empty action type becomes "6" when the business info is empty and "1"
                // otherwise, and a number above the array size becomes "6". The label is the entry
                // at the type minus one, so "1" picks the first action name.
                if (profile.bizInfo.actionType == "") {
                    if (profile.bizInfo.isEmpty()) {
                        profile.bizInfo.actionType = "6"
                    } else {
                        profile.bizInfo.actionType = "1"
                    }
                } else if (profile.bizInfo.actionType != "" && profile.bizInfo.actionType.toInt() > actionNames.size) {
                    profile.bizInfo.actionType = "6"
                }
                ctsText.text = actionNames[profile.bizInfo.actionType.toInt()-1]
            }
            // For a blocked profile only the unblock button remains, and it appears only for
            // private or business profiles.
            if (blocked) {
                messageView.visibility = if (user.isPrivate || user.isBiz) View.VISIBLE else View.GONE
                messageText.setText(R.string.unblock)
                messageText.setTextColor(Color.WHITE)
                messageView.background = messageText.context.getDrawable(R.drawable.round_corner_primary_bg_6)
                messageView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        onUnblockClick()
                    }
                }))
                expandFrontSpace.visibility = View.GONE
                expandIconView.visibility = View.GONE
                secondActionView.visibility = View.GONE
                followText.visibility = View.GONE
                messageFrontSpace.visibility = View.GONE
            } else {
                // Requested: the button shows Requested in grey, and following is disabled. When
                // the action bar's follow button is showing and reloadPending is set, the page
                // reloads after 2 s.
                if (user.isFollowRequested) {
                    followText.isSelected = true
                    followText.setTextColor(ContextCompat.getColor(followText.context, R.color.label_l1))
                    followText.setText(R.string.requested)
                    followText.background = followText.context.getDrawable(R.drawable.round_corner_grey_bg_6)
                    actionBar.setTextButton(actionBar.getButton(5)!!.visibility == View.VISIBLE, getString(R.string.requested), getFollowButtonColor())
                    canFollow = false
                    if (actionBar.getButton(5)!!.visibility==View.VISIBLE && reloadPending) {
                        reloadPending = false
                        postDelayedAction({
                            reloadPage()
                        }, 2000)
                    }else{
                        canFollow = false
                    }
                    // The call-to-action replaces the expand icon only for business profiles with
                    // complete contact info.
                    if (user.isBiz && !hasIncompleteBizInfo(user) && !blocked) {
                        secondActionView.visibility = View.VISIBLE
                        expandFrontSpace.visibility = View.GONE
                        expandIconView.visibility = View.GONE
                    } else {
                        secondActionView.visibility = View.GONE
                        expandFrontSpace.visibility = View.VISIBLE
                        expandIconView.visibility = View.VISIBLE
                    }
                    messageView.visibility = View.GONE
                    messageFrontSpace.visibility = View.GONE

                } else {
                    followText.visibility = View.VISIBLE
                    followText.setText(if (user.isFollowing) R.string.following else R.string.follow)
                    followText.setTextColor(if (user.isFollowing) ContextCompat.getColor(followText.context, R.color.label_l1) else Color.WHITE)
                    followText.background = if (user.isFollowing) followText.context.getDrawable(R.drawable.round_corner_grey_bg_6) else followText.context.getDrawable(R.drawable.round_corner_primary_bg_6)
                    actionBar.setTextButton(actionBar.getButton(5)!!.visibility == View.VISIBLE, getString(if (user.isFollowing) R.string.following else R.string.follow), getFollowButtonColor())
                    canFollow = !user.isFollowing
                    if (actionBar.getButton(5)!!.visibility==View.VISIBLE && reloadPending) {
                        reloadPending = false
                        postDelayedAction({
                            reloadPage()
                        }, 2000)
                    }
                    if (user.isBiz && !hasIncompleteBizInfo(user) && !blocked) {
                        secondActionView.visibility = View.VISIBLE
                        expandFrontSpace.visibility = View.GONE
                        expandIconView.visibility = View.GONE
                        if (ctaShowPending) {
                            Analytics.logEvent("OBP_CTAShow")
                            ctaShowPending = false
                        }
                    } else {
                        secondActionView.visibility = View.GONE
                        expandFrontSpace.visibility = View.VISIBLE
                        expandIconView.visibility = View.VISIBLE
                    }
                    messageText.setText(R.string.message)
                    messageText.setTextColor(ContextCompat.getColor(messageText.context, R.color.label_l1))
                    // Messaging is offered to followers and on public profiles.
                    if (user.isFollowing || !user.isPrivate) {
                        messageView.visibility = View.VISIBLE
                        messageFrontSpace.visibility = View.VISIBLE
                    } else {
                        messageView.visibility = View.GONE
                        messageFrontSpace.visibility = View.GONE
                    }
                    messageView.background = messageText.context.getDrawable(R.drawable.round_corner_grey_bg_6)
                    messageView.setOnTouchListener(BubbleTouchListener(nestedLayout,object : BubbleTouchListener.Callback {
                        override fun onClick() {
                            openMessage()
                        }
                    }) )
                }
            }

            expandIconsUpdate(stories.isNotEmpty())
            expandIconView.isSelected = user.isFollowing || user.isFollowRequested
            expandIconSecondView.isSelected = user.isFollowing || user.isFollowRequested
            expandIconView.isSelected = expandIconSelected
            expandIconSecondView.isSelected = expandIconSelected
        }
        // The handlers below are set on every bind and replace the previous ones.
        headshotLayout.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                onHeadshotClick(isHeadshotUploading(), isHeadshotUploading())

            }
        }))
        ctsText.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                showBizContactDialog()
            }
        }))
        expandIconView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                if (user.isMe) {
                    Analytics.logEvent(if (user.isBiz) "BP_ShareClick" else "Profile_ShareClick")
                    ShareDialogUtils.showShareDialog(this@ProfilePageNew, ShareDialogUtils.ShareContent2(requireContext(), "profile", profile = userProfile), ShareDialogUtils.ShareFrom.FROM_OTHER, null)
                } else {
                    toggleSuggestedUsers()
                }
            }
        }))
        expandIconSecondView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                toggleSuggestedUsers()
            }
        }))

        followText.setOnTouchListener(BubbleTouchListener(nestedLayout,object : BubbleTouchListener.Callback {
            override fun onClick() {
                // The follow tap is queued under the fixed uid "followbtn", not sticky, instead of
                // being run directly.
                InteractionTaskQueue.postTask(object : InteractionTaskQueue.InteractionTask {
                    override val isSticky = false
                    override val uid = "followbtn"
                    override fun doTask() {
                        FollowButtonCallback(this@ProfilePageNew).onClick()
                    }
                })
            }
        }))

        locationsView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                if (!isBlocked()) onClaimedClick()
            }
        }))
        videosView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                onVideosClicked()
            }
        }))
        followersView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                onFollowersClick()
            }
        }))
        followingsView.setOnTouchListener(BubbleTouchListener(nestedLayout, object : BubbleTouchListener.Callback {
            override fun onClick() {
                openFollowingPage()
            }
        }))
    }

    /**
     * The "cmpId" argument. When it is empty, the additional tracking events in follow, call and
     * e-mail are not sent.
     */
    private var trackingSource: String? = null
    private var excludeLastPrompt = false
    private var stateChanged = false
    /**
     * Set by refreshTips. setShowHintBubble acts only while it is true and clears it first.
     */
    private var hintBubblePending = false

//////////////////////////////////////////////////////////////////////////////////////////////////
// Follow ////////////////////////////////////////////////////////////////////////////////////////
    internal fun onFollowButtonClick() {
        // Follow and unfollow taps are logged separately. The tracked follow event goes out only
        // for a new follow with a tracking source, and the page reloads only when
        // followUserFromFragment reports confirmation.
        if (!user.isMe && !user.isFollowing)   Analytics.logEvent(if (user.isBiz) "OBP_FollowClick" else "OthersProfile_FollowClick")
        if (!user.isMe && user.isFollowing) {
            Analytics.logEvent(if (user.isBiz) "OBP_UnfollowClcik" else "OthersProfile_UnfollowClick")
            Analytics.logEvent(if (user.isBiz) "OBP_UnfollowMain" else "OthersProfile_UnfollowMain")
        }

        if (!user.isMe && !user.isFollowing && !TextUtils.isEmpty(trackingSource)) {
            EventApi2.sendEvent(user.id, "321", "", "", trackingSource, 0, entryPageId, entryPageName)
        }

        UserUtils.followUserFromFragment(this@ProfilePageNew, user) { confirmed ->
            if (confirmed) reloadPage()
        }
    }

    private fun onClaimedClick() {
        // Nothing opens without claimed places.
        if (geoInfos.size==0) return
        if (user.isBiz) Analytics.logEvent(if (user.isMe) "BP_ClaimedClick" else "OBP_Claimed_Click")
        ClaimedPlaceManagementPage.start(this, user, geoInfos)
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Complete information //////////////////////////////////////////////////////////////////////////
    private fun updateCompleteInfo() {
        // Counts the prompts already marked isAdd.
        var completeCount = 0

        // count the prompts already filled in
        for (promptModel in prompts) if (promptModel.isAdd) completeCount++

        textCompleteInfo.text = getString(if (user.isBiz) R.string.profile_complete_biz else R.string.profile_complete)
        textCompleteInfo.visibility = if (user.isShowBizIcon) View.GONE else View.VISIBLE

        var completeSize = prompts.size
        // For a personal profile with excludeLastPrompt, the last card is left out of the total;
        // when that leaves 0, both texts hide.
        if (!user.isBiz && excludeLastPrompt) {
            completeSize = prompts.size - 1
            if (completeSize == 0 && excludeLastPrompt) {
                textCompleteInfo.visibility = View.GONE
                textNumberComplete.visibility = View.GONE
            }
            else textNumberComplete.visibility = View.VISIBLE
        }

        // The string marks the number in braces. Example with "{2} of 3": start is 0, end is the
        // "}" index 2 minus 1, so 1; the braces are removed to give "2 of 3", and the span 0..1
        // colours "2".
        val completeText = getString(R.string.profile_of_complete, completeCount.toString(), completeSize.toString())

        val start = completeText.indexOf("{")
        val end = completeText.indexOf("}") - 1
        val spanny = SpannableString(completeText.replace("{", "").replace("}", ""))
        spanny.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.primary_p1)), if (start == 0) start else start - 1, end, 0)
        spanny.setSpan(StyleSpan(Typeface.NORMAL), if (start == 0) start else start - 1, end, 0)
        textNumberComplete.text = spanny
        // swapAdapter installs a new PromptAdapter over prompts.
        promptsRecyclerView.swapAdapter(PromptAdapter(this, prompts), false)
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Biz ///////////////////////////////////////////////////////////////////////////////////////////
    private fun showBizContactDialog() {
        Analytics.logEvent("OBP_CTAClick")
        // A channel counts as available when its value is non-empty.
        val emailValid = !profile.bizInfo.email.isNullOrEmpty()
        val phoneValid = !profile.bizInfo.phone.isNullOrEmpty()
        val urlValid = !profile.bizInfo.redirectPage.isNullOrEmpty()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_action_button, null)

        view.viewEmail.visibility = if (profile.bizInfo.email.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.viewPhone.visibility = if (profile.bizInfo.phone.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.viewUrl.visibility = if (profile.bizInfo.redirectPage.isNullOrEmpty()) View.GONE else View.VISIBLE

        if (emailValid) view.apply { textEmail.text = profile.bizInfo.email }
        if (phoneValid) view.apply { textPhoneNumber.text = profile.bizInfo.phone }
        if (urlValid) view.apply { textUrl.text = profile.bizInfo.redirectPage }

        view.viewEmail.setOnClickListener { sendBizEmail() }
        view.viewPhone.setOnClickListener { callBizPhone() }
        view.viewUrl.setOnClickListener { openBizLink() }

        val actionTypes = requireContext().resources.getStringArray(R.array.action_types)
        // Same action-type normalisation as in setHeaderView; the dialog title is the resulting
        // label.
        if (profile.bizInfo.actionType == "") profile.bizInfo.actionType = if (profile.bizInfo.isEmpty()) "6" else "1"
        else {
            if (profile.bizInfo.actionType != "" && profile.bizInfo.actionType.toInt() > actionTypes.size) profile.bizInfo.actionType = "6"
        }
        val actionType = actionTypes[profile.bizInfo.actionType.toInt() - 1]

        // When exactly one channel exists, its action runs straight away. No channel or several
        // channels open the dialog, which with no channel shows only the title.
        if (emailValid && !phoneValid && !urlValid) { sendBizEmail() }
        else if (!emailValid && phoneValid && !urlValid) callBizPhone()
        else if (!emailValid && !phoneValid && urlValid) { openBizLink() }
        else {
            ConfirmDialog.ConfirmDialogBuilder(requireContext()).apply {
                setTitle(actionType)
                setContentView(view)
                setCancelable(true)
                show()
            }
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Layout ////////////////////////////////////////////////////////////////////////////////////////
    private fun bindPresenterCallback() {
        // The opened post page, if any, gets a PostPaginationLoader bound to it and to this page.
        val page = getPostPage()
        page?.setFeedLoader(PostPaginationLoader(page, this))
    }

    /**
     * The special trigger wins at once: it is cleared, bigUpgradeShown is set and true is
     * returned. Otherwise the stored level and session count decide, and every false answer
     * animates the card to its small form.
     */
    private fun shouldShowUpgrade(): Boolean {
        Logger.info(TAG, "LEVEL: ${prefs.upgradeLevel} SessionCount: ${prefs.sessionCount} specialTrigger: $specialTrigger")

        if (specialTrigger || MainActivity.upgradeTriggered) {
            specialTrigger = false
            bigUpgradeShown = true
            Analytics.logEvent("Profile_BigUpgradeLevel${prefs.upgradeLevel}_SShow")
            return true
        }

        val show: Boolean
        // Level 0 shows on sessions 1, 4, 7 and 10; level 1 on 3, 6 and 9; level 2 on 5, 10 and
        // 15; level 3 on 10 and 20. Any other level never shows.
        when (prefs.upgradeLevel) {
            0 -> {
                // Level 0: show Upgrade banner at the first session and every 3 sessions after
                show = ((prefs.sessionCount == 1) || ((prefs.sessionCount - 1) % 3) == 0)
                if (show) {
                    if (!bigUpgradeLogged) Analytics.logEvent("Profile_BigUpgradeLevel0_Show")
                    bigUpgradeLogged = true
                } else {
                    Analytics.logEvent("Profile_UpgradeHeader_Show")
                    animateUpgradeCard(false)
                }
            }
            1 -> {
                // Show Upgrade banner every 3 sessions level 1
                show = (prefs.sessionCount % 3) == 0 && (prefs.sessionCount > 1)
                if (show) {
                    if (!bigUpgradeLogged) Analytics.logEvent("Profile_BigUpgradeLevel1_Show")
                    bigUpgradeLogged = true
                } else {
                    Analytics.logEvent("Profile_UpgradeHeader_Show")
                    animateUpgradeCard(false)
                }
            }
            2 -> {
                // Show Upgrade banner every 5 sessions level 2
                show = (prefs.sessionCount % 5) == 0
                if (show) {
                    if (!bigUpgradeLogged) Analytics.logEvent("Profile_BigUpgradeLevel2_Show")
                    bigUpgradeLogged = true
                } else {
                    Analytics.logEvent("Profile_UpgradeHeader_Show")
                    animateUpgradeCard(false)
                }
            }
            3 -> {
                // Show Upgrade banner every 10 sessions level 3
                show = (prefs.sessionCount % 10) == 0
                if (show) {
                    if (!bigUpgradeLogged) Analytics.logEvent("Profile_BigUpgradeLevel3_Show")
                    bigUpgradeLogged = true
                } else {
                    Analytics.logEvent("Profile_UpgradeHeader_Show")
                    animateUpgradeCard(false)
                }
            }
            else -> {
                show = false
                Analytics.logEvent("Profile_UpgradeHeader_Show")
                animateUpgradeCard(false)
            }
        }
        return show
    }

    /**
     * Runs only while a refresh is pending and clears the flag first. With fewer than two reposts
     * the repost hint shows. Otherwise a hintCount divisible by 3 (0 included) opens the headshot
     * flow in view-only mode, and failing that, a missing email or unchanged password opens the
     * full headshot flow and the complete-account bubble. Once MainActivity.hintBubbleShown is
     * set, none of this runs.
     */
    private fun setShowHintBubble() {
        if (!hintBubblePending) return
        hintBubblePending = false

        postAction {
            if (!hasEnoughReposts() && !MainActivity.hintBubbleShown) {
                // hintCount is raised to at least 1 here, and showRepostHint then adds 1 more.
                if (prefs.hintCount == 0) {
                    prefs.hintCount = 1
                }
                showRepostHint()
            } else if (prefs.hintCount % 3 == 0 && !MainActivity.hintBubbleShown) {
                reloadContent(true)
            } else {
                val prefEmail = UserConfig.getProfile().privateInfo.email
                if ((prefEmail.isNullOrEmpty() || !UserConfig.getProfile().privateInfo.passwordModified) && !MainActivity.hintBubbleShown) {
                    reloadContent(false)
                    updateCompleteAccountBubble(true)
                }
            }
            MainActivity.hintBubbleShown = true
        }
    }

    /**
     * Incomplete when the action type is "6", or when email, phone and web are all empty.
     */
    private fun hasIncompleteBizInfo(user: User): Boolean {
        if (
            profile.bizInfo.actionType == "6"
            || (profile.bizInfo.email.isNullOrEmpty()
            && profile.bizInfo.phone.isNullOrEmpty()
            && profile.bizInfo.web.isNullOrEmpty())
        ) return true
        return false
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Suggested Users ///////////////////////////////////////////////////////////////////////////////
    private fun toggleSuggestedUsers() {
        // Flips the board relative to the current selected state.
        setSuggestedUsersDisplay(!expandIconSelected)
    }

    internal fun setSuggestedUsersDisplay(show: Boolean) {
        Logger.debug(TAG, "setSuggestedUsersDisplay { users: ${stories.size}, visible: $show }")

        // With no stories or no change there is no work. Hiding only hides the board. Showing logs
        // events and shows the board only while the action row's visible bottom lies below 72 dp,
        // but the selected state flips either way.
        if (stories.isNotEmpty() && expandIconSelected != show) {
            expandIconSelected = show

            when  {
                !show -> suggestUserLayout.visibility = View.GONE
                else -> {
                    Analytics.logEvent(if (user.isBiz) "OBP_UserSuggestion_PullDown" else "OthersProfile_UserSuggestion_PullDown")
                    Analytics.logEvent(if (user.isBiz) "OBP_UserSuggestion_Main" else "OthersProfile_UserSuggestion_Main")
                    if (isCampaignStory) Analytics.logEvent("OthersProfile_RecommendB_Show")

                    val rect = Rect()
                    actionView?.getGlobalVisibleRect(rect)
                    if (rect.bottom > DisplayUtils.dpToPx(72)) suggestUserLayout.visibility = View.VISIBLE
                }
            }

            expandIconsUpdate(stories.isNotEmpty())
        }
    }

    /**
     * Stops at the second repost; with reposts at indexes 1 and 4 it returns true while looking at
     * index 4.
     */
    private fun hasEnoughReposts(): Boolean {
        val repostSize = 2
        if (posts2.size > 0) {
            var repostCount = 0
            posts2.forEach {
                if (it.repost.isRepost && (++repostCount == repostSize)) return true
            }
        }
        return false
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Followers /////////////////////////////////////////////////////////////////////////////////////
    private fun onFollowersClick() {
        if (user.isBiz) Analytics.logEvent(if (user.isMe) "BP_FollowersClick" else "OBP_Follower_Click")
        else Analytics.logEvent(if (user.isMe) "Profile_FollowerClick" else "OthersProfile_FollowerClick")

        // The tap is logged even with no followers, but the page opens only with at least one.
        if (userProfile.count.followerCount == 0) return
        ProfileFollowersPage.openByUserProfile(this@ProfilePageNew, userProfile)
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Bizs //////////////////////////////////////////////////////////////////////////////////////////
    private fun sendBizEmail() {
        Analytics.trackEvent("BizProfile", "email button")
        Analytics.logEvent("OBP_CTAEmailClick")
        // The entry page name is sent only with a tracking source, and with one a second event
        // follows. The chooser gets a mailto URI with empty subject and text.
        EventApi2.sendEvent(user.id, "23", null, null, trackingSource, if (user.isFollowing) 1 else 0, entryPageId, if (TextUtils.isEmpty(trackingSource)) "" else entryPageName, null)
        if (!TextUtils.isEmpty(trackingSource)) {
            EventApi2.sendEvent(user.id, "233", null, null, trackingSource, if (user.isFollowing) 1 else 0, entryPageId, entryPageName, null)
        }
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", profile.bizInfo.email, null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
        startActivity(Intent.createChooser(emailIntent, "Send email..."))
    }

    private fun openFollowingPage() {
        if (!user.isBiz) Analytics.logEvent(if (user.isMe) "Profile_FollowingClick" else "OthersProfile_FollowingClick")
        else Analytics.logEvent(if (user.isMe) "BP_FollowingClick" else "OBP_Following_Click")

        // Returns before opening when following users, places and hashtags are all zero.
        userProfile.count.run { if (followingCount == 0 && followingLocationCount == 0 && followingHashtag == 0) return }
        FollowingPage.start(this, userProfile, geoInfos)
    }

    private var canShowPreview = false
    private var hasHeadshot: Boolean = false

    /**
     * Set by setupVideosPager; reading it earlier throws.
     */
    private lateinit var videosViewAdapter: VideosViewAdapter

    /**
     * Requests CALL_PHONE, and results[0] is the one permission asked for. The number is the
     * country code plus the phone with null parts as "", so "+1" and "2345" dial "tel:+12345".
     * This uses bizInfo, while the context menu uses publicInfo.
     */
    private fun callBizPhone() {
        Analytics.trackEvent("BizProfile", "call button")
        Analytics.logEvent("OBP_CTAPhoneClick")
        user.let {
            EventApi2.sendEvent(it.id, "21", null, null, trackingSource, if (it.isFollowing) 1 else 0, entryPageId,
                    if (TextUtils.isEmpty(trackingSource)) "" else entryPageName, null)
        }
        if (TextUtils.isEmpty(trackingSource).not()) {
            user.let {
                EventApi2.sendEvent(it.id, "231", null, null, trackingSource, if (it.isFollowing) 1 else 0, entryPageId,
                        entryPageName, null)
            }
        }
        val b = PermissionRequest2(requireActivity())
        b.addPermission("android.permission.CALL_PHONE", R.string.permission_call_rationale)
        b.request(object : PermissionCallback {
            override fun onResult(results: Array<PermissionResult>, showedRationale: Boolean) {
                if (results[0].granted) {
                    val phone = String.format("%s%s", profile.bizInfo.countryCode ?: "", profile.bizInfo.phone ?: "")
                    startActivity(Intent("android.intent.action.CALL", Uri.parse("tel:$phone")))
                }
            }
        })
    }

    /**
     * Passes straight to onHeadshotClick; missingPinAvatar set to true makes it do nothing.
     */
    private fun reloadContent(headshotExist: Boolean, missingPinAvatar: Boolean = false) {
        onHeadshotClick(headshotExist, missingPinAvatar)
    }

    /**
     * The adapter is built anew on each call. A sort tap under ClickLock flips sortOrder and its
     * label, moves posts (the other sort's list) into posts2, redraws, reloads the new sort, and
     * fetches the opposite sort again into posts.
     */
    private fun setupVideosPager(items: List<BaseItemView<Post>>) {
        videosViewAdapter = VideosViewAdapter(requireContext(), items)
        val sortTextView = requireView().findViewById<AppTextView>(R.id.textSortText)
        sortTextView.text = getString(if (sortOrder == "interests") R.string.sort_by_relevance else R.string.sort_by_time)
        val sortLayout = requireView().findViewById<LinearLayout>(R.id.sortLayout)
        sortLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ClickLock.tryLock(object : Callback {
                    override fun call() {
                        if (sortOrder == "interests") {
                            Analytics.logEvent(if (user.isBiz) "OBP_SortTime" else "OthersProfile_SortTime")
                            val textSortText = requireView().findViewById<AppTextView>(R.id.textSortText)
                            textSortText.text = getString(R.string.sort_by_time)
                            sortOrder = "time"
                        } else {
                            Analytics.logEvent(if (user.isBiz) "OBP_SortRelevance" else "OthersProfile_SortRelevance")
                            val textSortText = requireView().findViewById<AppTextView>(R.id.textSortText)
                            textSortText.text = getString(R.string.sort_by_relevance)
                            sortOrder = "interests"
                        }
                        posts2.clear()
                        posts2.addAll(posts)
                        invalidateAllVideos()
                        reloadPosts(true, sortOrder)
                        queryOtherSortVideos(true, if (sortOrder == "time") "interests" else "time")
                        refreshTips(true)
                    }
                })
            }
        })
        val viewPager = requireView().findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = videosViewAdapter
        viewPager.currentItem = 0
        // A blocked profile keeps the pager's space in the layout but does not draw it.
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

    /**
     * viewOnly drops the capture and upload entries, choosing a post needs at least one post, and
     * the view entry needs hasHeadshot. With no entries nothing opens. Clicks map back by index
     * into the same list of string ids.
     */
    private fun showHeadshotDialog(viewOnly: Boolean) {
        val items = Lists.newArrayList<Int>()
        if (!viewOnly) {
            items.add(R.string.profile_menu_take_a_video_or_photo)
            items.add(R.string.profile_menu_upload_a_video_or_photo)
        }
        if (!viewOnly && userProfile.count.postCount > 0) {
            items.add(R.string.profile_menu_choose_a_talrato)
        }
        Logger.verbose("AAAA", "hasHeadshot=$hasHeadshot")
        if (hasHeadshot) {
            items.add(R.string.profile_menu_view_profile_photo_or_video)
        }
        if (items.size == 0) return
        val currentActivity = activity
        val dialog = ListDialog(requireContext())
        dialog.setItems(items)
        dialog.setOnItemClickListener(DialogInterface.OnClickListener { _, which ->
            when (items[which]) {
                R.string.profile_menu_take_a_video_or_photo -> {
                    Analytics.logEvent(if (user.isBiz) "BP_HeadshotDialog_Film" else "Profile_HeadshotDialog_Film")
                    startCapture(CaptureActivity.REQUEST_CODE_CAMERA, 4097, null, currentActivity)
                }
                R.string.profile_menu_upload_a_video_or_photo -> {
                    Analytics.logEvent(if (user.isBiz) "BP_HeadshotDialog_Upload" else "Profile_HeadshotDialog_Upload")
                    startCapture(CaptureActivity.REQUEST_CODE_GALLERY, 4097, null, currentActivity)
                }
                R.string.profile_menu_choose_a_talrato -> {
                    Analytics.logEvent(if (user.isBiz) "BP_HeadshotDialog_Select" else "Profile_HeadshotDialog_Select")
                    openPostList(REQUEST_GET_EDIT_VIDEO_URL_FOR_CHASING)
                }
                R.string.profile_menu_view_profile_photo_or_video -> openHeadshotEditor()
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
        // The lead event is logged before the business check, so it is recorded for personal
        // accounts too.
        if (user.isBiz.not()) return
        BizBrowserActivity.launch(requireActivity(),
                "/builder?utm_source=DemoApp&utm_medium=BPAdsBuilder&utm_campaign=LoginorCreateAds&tracker_source=DemoApp_BPAdsBuilder_LoginorCreateAds")
    }

    /**
     * Confirming broadcasts "ev.UserUnblock" locally, and broadcastReceiver then refetches and
     * rebinds the page.
     */
    internal fun onUnblockClick() {
        Analytics.logEvent("OthersProfile_UnBlockClick")
        BlockUtils.showUnblockUserDialog(requireContext(), this, user, false, {
            LocalBroadcast.send(context, Intent("ev.UserUnblock").putExtra("data", Parcels.wrap(user)))
        })
    }

    private fun showUploadTip() {
        val tip = view?.findViewById<NotificationBoard>(R.id.uploadTip)
        if (tip != null) {
            tip.show()
            Analytics.logEvent("BP_PostVideos_BubbleShow")
            // The tip hides itself after 5 s, and a tap hides it at once.
            tip.postDelayed({
                tip.hide()
            }, 5000L)
            tip.setOnClickListener {
                tip.hide()
            }
        }
    }

    /**
     * Every page drops the item at the index, then the whole profile reloads with caches ignored.
     */
    private fun removeVideoAt(index: Int) {
        for (view in itemViews) {
            (view as VideosItemView).removeItem(index)
        }
        query(true)
    }

    /**
     * Only when previews are allowed and a page exists; the preview starts 500 ms later from the
     * main thread.
     */
    private fun showPreview() {
        if (canShowPreview && !itemViews.isEmpty()) {
            runOnMainThread {
                val view = itemViews[0] as VideosItemView
                postDelayedAction({ view.showPreview() }, 500L)
            }
        }
    }

    private fun handleFeedAction(intent: Intent, post: Post) {
        when (intent.getStringExtra("action")) {
            "delete" -> {
                // Post equality decides the index. A missing post skips the removal, but user is
                // still reloaded from UserConfig.
                posts2.indexOf(post).also {
                    if (it >= 0) removeVideoAt(it)
                }
                this@ProfilePageNew.user = UserConfig.getUser()
            }
            "like", "add_reply", "remove_reply", "unlike" -> for (p in posts2) {
                // Every equal post gets the new favourite flag and counts.
                if (p == post) {
                    p.isFavorite = post.isFavorite
                    p.count = post.count
                }
            }
            "modify" -> {
                // The cached query runs first. The old post from "origin" is replaced at its
                // index, and the pages are refreshed, only when it is found.
                query(false)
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
        val builder = ConfirmDialog.ConfirmDialogBuilder(requireContext())
        // The texts come from the parent fragment's resources.
        builder.setMessage(parentFragment?.getString(R.string.start_journey_with_avatar))
        builder.setPositiveText(parentFragment?.getString(R.string.upload_video))
        builder.setPositiveListener(object : ConfirmDialog.ConfirmDialogListener {
            override fun onClick(dialog: ConfirmDialog?) {
                Analytics.trackEvent("ProfileMapAvatar", "NoJourneyMsg2", "Upload")
                Analytics.logEvent(if (user.isBiz) "BP_NYPost_UploadClick" else "Profile_NYPost_UploadClick")
                uploadPost()
                dialog?.dismiss()
            }
        })
        builder.setNegativeText(parentFragment?.getString(R.string.maybe_later))
        builder.setNegativeListener(object : ConfirmDialog.ConfirmDialogListener {
            override fun onClick(dialog: ConfirmDialog?) {
                Analytics.logEvent(if (user.isBiz) "BP_NYPost_LaterClick" else "Profile_NYPost_LaterClick")
                Analytics.trackEvent("ProfileMapAvatar", "NoJourneyMsg2", "Later")
                Analytics.trackScreen(activity, "BP_View")
                dialog?.dismiss()
            }
        })
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * PREPARE replaces an equal post or prepends it. UPLOADING and SUCCESS touch the views on the
     * main thread, while PREPARE and FAIL run on the receiver's thread.
     */
    private fun feedUploading(intent: Intent) {
        val task = Parcels.unwrap<PublishTask>(intent.getParcelableExtra<Parcelable>("data"))
        val status = intent.getSerializableExtra("status") as Publisher.UploadStatus
        Logger.debug(TAG, "FEED_UPLOADING: $status > $task")
        when (status) {
            Publisher.UploadStatus.PREPARE -> {
                var found = false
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
                val progress = intent.getIntExtra("progress", 0)
                Logger.debug(TAG, "[UPLOADING] task -> $task, progress -> $progress")
                runOnMainThread {
                    findVideoItem(task.post)?.let {
                        it.retryImage.visibility = View.GONE
                        // Percentage to degrees: 25 percent draws 90.
                        it.progressWheel.setProgress((progress * 3.6f).toInt())
                        it.progressWheel.visibility = View.VISIBLE
                    }
                    updateVideoItems(task.post)
                }
            }
            Publisher.UploadStatus.SUCCESS -> {
                Logger.debug(TAG, "UploadStatus.SUCCESS")
                runOnMainThread {
                    findVideoItem(task.post)?.let {
                        it.progressWheel.visibility = View.GONE
                    }
                    updateVideoItems(task.post)
                    // The first post of a business profile also reloads the claimed places.
                    if (user.isBiz && posts2.size == 1) queryClaimedPlaces(null)
                }
            }
            Publisher.UploadStatus.FAIL -> {
                Logger.debug(TAG, "UploadStatus.FAIL")
                findVideoItem(task.post)?.setPost(task.post)
                // A failed task with a showroom id reloads all videos.
                if (!TextUtils.isEmpty(task.post.showroomId)) queryVideos(true)
            }
            else -> {
            }
        }
    }

    /**
     * Set by updateFollowStatus whenever a follow status broadcast arrives.
     */
    private var followStatusChanged = false
    /**
     * The first follow change of this page's user opens the suggestions; once this is set, later
     * changes reload the page instead.
     */
    private var suggestedUsersShown = false
    private var contentLoaded = false
    private var pageResumed = false


    interface OnPostsLoadedListener {
        fun onPostsLoaded(posts: List<Post>)
    }

    /**
     * false animates the card out and switches it to the small tips line; true animates the big
     * card in. The layout itself stays visible, and requestLayout remeasures after the visibility
     * changes.
     */
    private fun animateUpgradeCard(show: Boolean) {
        if (!show) {
            AnimationUtils2.animateOut(findViewCached(R.id.upgradeAccountLayout)!!, Consumer<Animation> { },
                    Consumer<Animation> {
                        (findViewCached(R.id.upgradeClose) as ImageView).visibility = View.GONE
                        (findViewCached(R.id.imageUpgradeAccount) as FrameSequenceImageView).visibility = View.GONE
                        (findViewCached(R.id.textUpgradeToOfficial) as TextView).visibility = View.GONE
                        (findViewCached(R.id.textUpgradeToOfficialContext) as TextView).visibility = View.GONE
                        (findViewCached(R.id.applyButton) as TextView).visibility = View.GONE
                        (findViewCached(R.id.textSmallTips) as TextView).visibility = View.VISIBLE
                        findViewCached(R.id.upgradeAccountLayout)!!.requestLayout()
                    })
        }
        else {
            AnimationUtils2.animateIn(findViewCached(R.id.upgradeAccountLayout)!!, Consumer<Animation> { },
                    Consumer<Animation> {
                        (findViewCached(R.id.upgradeClose) as ImageView).visibility = View.VISIBLE
                        (findViewCached(R.id.imageUpgradeAccount) as FrameSequenceImageView).visibility = View.VISIBLE
                        (findViewCached(R.id.textUpgradeToOfficial) as TextView).visibility = View.VISIBLE
                        (findViewCached(R.id.textUpgradeToOfficialContext) as TextView).visibility = View.VISIBLE
                        (findViewCached(R.id.applyButton) as TextView).visibility = View.VISIBLE
                        (findViewCached(R.id.textSmallTips) as TextView).visibility = View.GONE
                        findViewCached(R.id.upgradeAccountLayout)!!.requestLayout()
                    })
        }
    }

    /**
     * Own profile: the profile comes from UserConfig, and the progress bar shows for 50 ms before
     * updateUpgradeCardLayout. Other user: the relation, the profile by uid when needed, and the
     * first videos by uid are requested in parallel.
     */
    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        if (user.isMe) {
            userProfile = UserConfig.getUserProfile()
            user = userProfile.user
            profile = userProfile.profile
            userProfile.relation

            Analytics.logEvent(if (user.isBiz) "BP_Main" else "Profile_Main")
            setScreenName(if (user.isBiz) "BP_View" else "ProfileView_Own")

            sortOrder = "time"
            val progressBar = (findViewCached(R.id.progressBar) as ProgressBar)
            progressBar.visibility = View.VISIBLE
            postDelayedAction({
                (findViewCached(R.id.progressBar) as ProgressBar).visibility = View.GONE
                updateUpgradeCardLayout()
            }, 50L)
        }
        else {
            // The interests barrier counts 2. loadUserVideosByUid supplies one count, and the
            // barrier is also handed to ShowProfileObserver.
            val interests = CompletionBarrier(2)
            interests.addListener(SortByInterestsObserver(this))

            // the profile itself still has to be fetched when its id is missing
            val upload = CompletionBarrier(if (userProfile.user.id.isEmpty()) 2 else 1)
            // upload counts the relation, plus the profile fetch when the id is empty.
            upload.addListener(ShowProfileObserver(this, interests))

            (findViewCached(R.id.uploadTipLayout) as AppShadowLayout).visibility = View.GONE
            (findViewCached(R.id.progressBar) as ProgressBar).visibility = View.VISIBLE

            ProfileApi.getRelation(user.uid).then(object : ApiCallback<UserRelation>() {
                override fun onCompleted(userRelation: UserRelation) {
                    // usrBlock equal to 1 means blocked.
                    blocked = userRelation.usrBlock == 1
                    upload.countDown()
                }

                // On a relation error the barrier is not counted down, and the page closes through
                // an error dialog; without a context nothing is shown.
                override fun onError(e: ResponseException) {
                    super.onError(e)
                    // if any error occurs here, close current page.
                    val ctx = context ?: return
                    showPopup(LoginDialogs.createErrorDialog(ctx) {
                        onBackPressed()
                    })
                }
            })
            if (userProfile.user.id.isEmpty()) {
                DeviceManager.getUserProfile(user.uid).then(ProfileLoadCallback(this, upload))
            }
            loadUserVideosByUid("interests", interests)
        }
    }

    override fun onBackPressed(): Boolean {
        val backPressed = super.onBackPressed()
        // System.gc is only a hint, which the runtime may ignore.
        System.gc()
        return backPressed
    }

    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        // Hides the popups without chaining the complete-account bubble, then marks the page
        // invisible.
        if (contentView != null && contentView!!.isShown) {
            setCreateAdsHintVisible(false, false)
        }
        val uploadTipBoard = findViewCached(R.id.uploadTip) as NotificationBoard?
        if (uploadTipBoard != null && uploadTipBoard.isShowing()) uploadTipBoard.hide()
        val completeBubble = findViewCached(R.id.viewCompleteAccountDetail) as FrameLayout?
        if (completeBubble != null) {
            if (completeBubble.isShown) updateCompleteAccountBubble(false)
        }
        setVisibleState(false)
    }

    /**
     * Finds the cell showing a post on the current page through the adapter's holder. Returns null
     * when the post is not bound, the argument is not a Post, or the cell is not a VideoItem.
     */
    private fun findVideoItem(any: Any?): VideoItem? {
        var item: VideoItem? = null
        val pager = findViewCached(R.id.viewpager) as ViewPager
        val position = pager.currentItem
        if (itemViews.isNotEmpty() && position < itemViews.size) {
            val view = itemViews[position] as VideosItemView
            if (any is Post) {
                val adapter = view.adapter
                val holder = adapter?.findHolderByItem(any)
                val theView = if (adapter == null || holder == null) null else holder.itemView
                item = if (theView is VideoItem) theView else null
            }
        }
        return item
    }

    fun getLimitPosition(): Int {
        return limitPosition
    }

    fun getInitialPosition(): Int {
        return initialPosition
    }

    /**
     * Only for other users with a non-empty batch. Collects up to 10 ids starting at position; 33
     * posts from position 28 give 5.
     */
    fun getInstreamsFromServer(position: Int, size: Int) {
        Logger.info(TAG, "getInstreamsFromServer position:$position size:$size")
        if (!user.isMe && size > 0) {
            val list = ArrayList<String>()
            var index = position
            val count = posts.size
            val end = Math.min(position + 10, count)
            while (index < end) list.add(posts[index++].id)
            Logger.debug(TAG, "getInstreamsFromServer for ${list.size} posts")
            // The ads go into the opened post page's list (InstreamAdsCallback).
            Ads.getInstreamAds(14, position, null).then(InstreamAdsCallback(this, position))
        }
    }

    fun refreshRecycler() {
        // Throws when no grid exists. It scrolls to the top, then loads the next page if there is
        // one.
        val rv = currentGridRecyclerView!!
        rv.smoothScrollToPosition(0)
        if (hasMoreVideos) reloadPosts(false, sortOrder)
    }

    /**
     * Invalid positions do nothing. The ad batch is min(remaining, 6), so 20 posts from position
     * 17 give 3. Every post is stamped with entry and placement, and the page gets a new list of
     * the same posts. getPostPage()!! throws if no page opened.
     */
    fun openPostAt(position: Int) {
        currentPosition = position
        val list = posts
        if (list.isNotEmpty() && position in 0..list.size - 1) {
            val source = list
            val size = Math.min(list.size - position, 6)
            getInstreamsFromServer(position, size)

            if (source == posts) {
                if (user.isMe) Analytics.logEvent(if (user.isBiz) "BP_AllVideoClick" else "Profile_AllVideoClick")
                else Analytics.logEvent(if (user.isBiz) "OBP_AllVideoClick" else "OthersProfile_AllVideoClick")
            }
            val entryPoint = if (user.isMe) 5 else 6
            val placement = "23"
            for (post: Post in list) {
                post.entry = entryPoint
                post.placement = placement
            }
            val bundle = Bundle()
            bundle.putSerializable("profile_user_source", user)

            val postList = ArrayList<Post>()
            postList.addAll(list)
            val post = postList[position]
            onPostClicked(post, postList, position, "profile_all_videos", bundle, null, null, false)
            bindPresenterCallback()

            startPostPage(bundle)
            getPostPage()!!.feedSource = Pagination.create(30)

            val perTimeEvent = if (user.isMe) {
                if (user.isBiz) "Post_BPMain_PerTime" else "Post_ProfileMain_PerTime"
            } else {
                if (user.isBiz) "Post_OBPMain_PerTime" else "Post_OthersProfileMain_PerTime"
            }
            Analytics.logEvent(perTimeEvent)

            val screenName = if (user.isMe) {
                if (user.isBiz) "Post_BP_View" else "Post_Profile_View"
            } else {
                if (user.isBiz) "Post_OBP_View" else "Post_OthersProfile_View"
            }
            Analytics.trackScreen(activity, screenName)
        }
    }

    internal fun getSortOrder(): String = sortOrder

    fun isBlocked(): Boolean {
        return blocked
    }

    /**
     * isShown needs the view and all its ancestors visible; the !! throws when the view does not
     * exist.
     */
    fun isHeadshotUploading(): Boolean {
        val view = findViewCached(R.id.headshotUploadingView)
        return view!!.isShown
    }

    /**
     * For a personal account with specialTrigger set, the card is redrawn when it is hidden or
     * small, so that updateUpgradeHeader can show the big card. If it is already big, nothing is
     * redrawn. specialTrigger is cleared at the end either way.
     */
    private fun triggerBigUpgradeCard() {
        Logger.debug(TAG, "triggerBigUpgradeCard specialTrigger= $specialTrigger")
        if (!user.isBiz && specialTrigger) {
            bigUpgradeShown = true
            val event = "Profile_BigUpgradeLevel${prefs.upgradeLevel}_SShow"
            Analytics.logEvent(event)

            if (findViewCached(R.id.upgradeAccountLayout)!!.visibility == View.GONE || (findViewCached(R.id.textSmallTips) as TextView).visibility == View.VISIBLE) {
                runWhenAdded {
                    updateUpgradeHeader()
                }
            }
            else {
                runWhenAdded { }
                specialTrigger = false
                return
            }
        }
        specialTrigger = false
    }

    /**
     * Ignored for an empty id and for the own profile. Each match is removed, and the header is
     * rebound after each removal.
     */
    private fun removeGeoInfo(id: String) {
        if (!TextUtils.isEmpty(id)) {
            if (this.user.isMe) {
                return
            }
            val iterator = geoInfos.iterator()
            while (iterator.hasNext()) {
                val geoInfo = iterator.next()
                if (geoInfo.place.id == id) {
                    iterator.remove()
                    updateDisplay(true, false)
                }
            }
        }
    }

    /**
     * Keeps all three fields in step; the own profile is also saved to UserConfig.
     */
    internal fun setUserProfile(newProfile: UserProfile) {
        userProfile = newProfile
        this.user = userProfile.user
        profile = userProfile.profile
        if (this.user.isMe) {
            UserConfig.setUserProfile(userProfile)
            UserConfig.save()
        }
    }

    /**
     * The parameter shadows the field, so this.blocked is the field. The method rebinds the
     * header, rebuilds the pages, hides the loading view, then calls RefreshListObserver.
     */
    private fun userBlock(user: User, blocked: Boolean) {
        this.blocked = blocked
        runWhenAdded() {
            updateDisplay(true, false)
            showVideosItem()
            updateLoadingState(false)
        }
        RefreshListObserver(this).call()
    }

    /**
     * Own profile: rebind only. This page's user: status 0, or suggestions already shown, reloads
     * the page; otherwise the suggestions open once, and every post's owner takes the new status.
     * Anyone else: suggested users whose status differs get it, and the board is rebuilt once per
     * match.
     */
    private fun updateFollowStatus(user: User) {
        followStatusChanged = true
        if (this.user.isMe) {
            updateDisplay(true, false)
        }
        else if (this.user == user) {
            if (user.followStatus == 0 || suggestedUsersShown) {
                query(true)
            }
            else {
                setSuggestedUsersDisplay(true)
                suggestedUsersShown = true
            }
            for (post: Post in posts) post.owner.followStatus = user.followStatus
        }
        else {
            for (story: UserStory in stories) {
                if (story.user == user && !(story.user != null && story.user!!.followStatus == user.followStatus)) {
                    if (story.user != null) story.user!!.followStatus = user.followStatus
                    setupSuggestUsers()
                }
            }
        }
    }

    /**
     * Returns a colour resource id, not a colour: primary_p1 for Follow, label_l2 for Following or
     * Requested.
     */
    private fun getFollowButtonColor(): Int {
        val text = (findViewCached(R.id.followText) as TextView).text.toString()
        return if (text != getString(R.string.following) && text != getString(R.string.requested)) R.color.primary_p1 else R.color.label_l2
    }

    private fun onVideosClicked() {
        if (user.isMe) {
            Analytics.logEvent(if (user.isBiz) "BP_Videos" else "Profile_VideoClick")
        }
        else {
            Analytics.logEvent(if (user.isBiz) "OBP_Videos_Click" else "OthersProfile_VideoClick")
        }
        openPostList(0)
    }

    /**
     * Goes from state 0 to a request and on to 2. Taps during state 1 are ignored, and at state 2
     * each tap toggles. The rebind is posted to the text view.
     */
    private fun toggleLoad(textView: TextView) {
        if (loadState == 0) {
            loadState = 1
            textView.setText(R.string.loading)
            val text = textView.tag as String
            TranslationApi.translate(text).then(object : ApiCallback<String>() {
                override fun onCompleted(source: String) {
                    translatedAbout = source
                    aboutTranslationShowing = true
                    loadState = 2
                    textView.post {
                        bindAboutMe()
                    }
                }
            })
        }
        else if (loadState == 2) {
            aboutTranslationShowing = !aboutTranslationShowing
            textView.post {
                bindAboutMe()
            }
        }
    }

    private fun openPostList(position: Int) {
        UserPostListPage.show(this, position, userProfile)
    }
    private var shouldTrackBizMain = false

    private var flagged = false

    /**
     * Only the own profile with RESULT_OK does per-code work; every other result just re-enables
     * chat. The first matching branch wins.
     */
    override fun deliverResult(requestCode: Int, resultCode: Int, bundle: Bundle?) {
        super.deliverResult(requestCode, resultCode, bundle)
        if (user.isMe && resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                EditProfilePage.REQ_CAPTURE,
                ChangePasswordPage.DEFAULT_MODE -> ChatManager.getInstance().setCanShow(true)

                ChangeEmailPage.REQUEST_CODE -> {
                    ChatManager.getInstance().setCanShow(true)
                    // userProfile, user and profile must be reassigned together, or user and
                    // profile keep pointing into the old profile. The !! calls throw if
                    // UserConfig holds no profile.
                    userProfile = UserConfig.getUserProfile()
                    user = userProfile.user
                    profile = userProfile.profile
                    updateDisplay(true, false)
                }

                // Reloads the profile from UserConfig, then rebinds the header, the completion
                // counter and the toolbar.
                ProfileMoreFunctionsPage.REQUEST_CODE, ProfileSettingsPage.REQUEST_CODE -> {
                    ChatManager.getInstance().setCanShow(true)
                    userProfile = UserConfig.getUserProfile()
                    user = userProfile.user
                    profile = userProfile.profile
                    updateDisplay(true, false)
                    updateCompleteInfo()
                    invalidateToolbar()
                }
                DISPLAY_VIDEO_IN_GALLERY -> queryVideos(true)
                // Download errors are printed, not thrown.
                REQUEST_GET_EDIT_VIDEO_URL_FOR_CHASING -> {
                    try {
                        downloadVideoForEdit(DISPLAY_VIDEO_EDIT_AS_CHASING, bundle)
                    } catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                REQUEST_GET_EDIT_VIDEO_URL_FOR_REPLACING -> {
                    try {
                        downloadVideoForEdit(DISPLAY_VIDEO_EDIT_AS_REPLACING, bundle)
                    } catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                UpgradeAccountFragment.REQUEST_CODE -> ChatManager.getInstance().setCanShow(true)

                AccountDetailPage.TIMEZONE_REQUEST_CODE -> {
                    ChatManager.getInstance().setCanShow(true)
                    userProfile = UserConfig.getUserProfile()
                    user = userProfile.user
                    profile = userProfile.profile
                }
            }
        } else ChatManager.getInstance().setCanShow(true)
    }

    fun openAccountDetail() {
        startFragmentForResult(AccountDetailPage(), AccountDetailPage.TIMEZONE_REQUEST_CODE, null)
    }

    /**
     * isShow becomes true here. The companion's refresh flag is shared by all instances and is
     * consumed by the first page that becomes visible. Business profiles send a visit event on
     * each show.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()
        setVisibleState(true)

        if (pendingRefreshOnResume) {
            query(true)
            pendingRefreshOnResume = false
        }

        if (user.isBiz) {
            EventApi2.sendEvent(user.id, "10", null, null, trackingSource, 0, entryPageId, null, null)
        }
        updateLoadingState(false)
        ChatManager.getInstance().setCanShow(true)

        // The shared app bars are shown again only while logged in.
        context?.apply {
            if (AppConfig.getInstance(requireContext()).isLoggedIn) {
                MainActivity.tabBar()?.visibility = View.VISIBLE
                MainActivity.titleView()?.visibility = View.VISIBLE
                MainActivity.subtitleView()?.visibility = View.VISIBLE
                MainActivity.leftIcon()?.visibility = View.VISIBLE
                MainActivity.rightIcon()?.visibility = View.VISIBLE
            }
        }

        if (shouldTrackBizMain) {
            Analytics.track("BP_Main")
            shouldTrackBizMain = false
        }
    }

    /**
     * "isResetPwd" carries passwordModified, and chat stays hidden until deliverResult re-enables
     * it.
     */
    internal fun openChangePassword() {
        val bundle = Bundle()
        bundle.putBoolean("isResetPwd", UserConfig.getProfile().privateInfo.passwordModified)
        ChatManager.getInstance().setCanShow(false)
        startFragmentForResult(
                ChangePasswordPage(),
            ChangePasswordPage.DEFAULT_MODE,
            bundle)
    }

    internal fun openEditProfile() {
        ChatManager.getInstance().setCanShow(false)
        val bundle = Bundle()
        bundle.putInt("cursor_index", 0)
        startFragmentForResult(
                EditProfilePage(),
            EditProfilePage.REQ_CAPTURE,
            bundle)
    }

    /**
     * The page draws its own action bar, so the shared toolbar is reset and hidden.
     */
    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    fun hidePopups() {
        val popupView = contentView
        if (popupView != null && popupView.isShown) {
            showContentView(false)
        }
        val uploadTip = view?.findViewById<NotificationBoard>(R.id.uploadTip)
        if (uploadTip != null && uploadTip.isShowing()) {
            uploadTip.hide()
        }
        val completeAccountDetail = view?.findViewById<FrameLayout>(R.id.viewCompleteAccountDetail)
        if (completeAccountDetail != null && completeAccountDetail.isShown) {
            updateCompleteAccountBubble(false)
        }
    }

    /**
     * Items of foreign groups, or any item while the page is not actively resumed, go to super.
     * The ids match onCreateContextMenu: 2 message, 3 share, 4 report, 5 block, 6 unblock, 7 call,
     * 8 e-mail, 10 and 11 notifications off and on.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (contextMenuGroupId != item.groupId || !isActivelyResumed()) {
            return super.onContextItemSelected(item)
        }
        when (item.itemId) {
            2 -> {
                // When the login or terms check fails, the lambda repeats this selection later.
                if (!UserUtils.checkLoginTermsOkWithAction(requireContext(), this, { onContextItemSelected(item) })) {
                    Logger.info(ProfilePage.TAG, "checkLoginTerms false")
                    return true
                }
                Analytics.track("OthersProfile_SendMessage")
                openMessage()
                return true
            }
            3 -> {
                if (!UserUtils.checkLoginTermsOkWithAction(requireContext(), this, { onContextItemSelected(item) })) {
                    Logger.info(TAG, "checkLoginTerms false")
                    return true
                }
                Analytics.track("OthersProfile_MoreShareClick")
                shareProfile()
                return true
            }
            4 -> {
                Analytics.track("OthersProfile_Report")
                UserUtils.reportUser(this, user)
                return true
            }
            5 -> {
                Analytics.track("OthersProfile_MoreBlockClick")
                BlockUtils.showBlockUserDialog(requireContext(), this, user, {
                    startActivitySafely(Intent("ev.UserBlock").putExtra("data", Parcels.wrap(user)))
                })
                return true
            }
            6 -> {
                Analytics.track("OthersProfile_MoreUnBlockClick")
                BlockUtils.showUnblockUserDialog(requireContext(), this, user, true, {
                    startActivitySafely(Intent("ev.UserUnblock").putExtra("data", Parcels.wrap(user)))
                })
                return true
            }
            7 -> {
                Analytics.trackEvent("BizProfile", "call button")
                if (user.isBiz) {
                    Analytics.track(if (user.isMe) "BP_ContactCallClick" else "OBP_ContactCallClick")
                } else {
                    Analytics.track(if (user.isMe) "Profile_ContactCallClick" else "OthersProfile_ContactCall")
                }
                // send call event for biz
                EventApi2.sendEvent(user.id, "21", null, null, trackingSource, if (user.isFollowing) 1 else 0, entryPageId, if (TextUtils.isEmpty(trackingSource)) "" else entryPageName, null)
                if (!TextUtils.isEmpty(trackingSource)) {
                    EventApi2.sendEvent(user.id, "231", null, null, trackingSource, if (user.isFollowing) 1 else 0, entryPageId, entryPageName, null)
                }

                val permissionRequest = PermissionRequest2.Builder(requireActivity())
                permissionRequest.addPermission(Manifest.permission.CALL_PHONE,
                        R.string.permission_call_rationale)
                permissionRequest.request(PermissionRequest2.PermissionCallback { results, _ ->
                    if (results[0].granted) {
                        val tel = String.format("%s%s", profile.publicInfo.countryCode ?: "", profile.publicInfo.phone ?: "")
                        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel))
                        startActivity(intent)
                    }
                })
                return true
            }
            8 -> {
                Analytics.trackEvent("BizProfile", "email button")
                if (user.isBiz) {
                    Analytics.track(if (user.isMe) "BP_ContactEmailClick" else "OBP_ContactEmailClick")
                } else {
                    Analytics.track(if (user.isMe) "Profile_ContactEmailClick" else "OthersProfile_ContactEmail")
                }

                EventApi2.sendEvent(user.id, "23", null, null, trackingSource, if (user.isFollowing) 1 else 0, entryPageId, if (TextUtils.isEmpty(trackingSource)) "" else entryPageName, null)
                if (!TextUtils.isEmpty(trackingSource)) {
                    EventApi2.sendEvent(user.id, "233", null, null, trackingSource, if (user.isFollowing) 1 else 0, entryPageId, entryPageName, null)
                }

                val uri = Uri.fromParts("mailto", profile.bizInfo.email, null)
                val it = Intent(Intent.ACTION_SENDTO, uri)
                it.putExtra(Intent.EXTRA_SUBJECT, "")
                it.putExtra(Intent.EXTRA_TEXT, "")
                startActivity(Intent.createChooser(it, "Send email..."))
                return true
            }
            10, 11 -> {
                if (item.itemId == 11) {
                    Analytics.track("OthersProfile_TurnonNotif")
                }
                LoadingIndicator.show(context)
                // enable is the opposite of the current setting, and the !! throws when there is
                // no relation. Enabling for a user not yet followed follows first and runs the
                // action afterwards; a false answer shows a toast.
                val enable = !userProfile.relation!!.isPostAttention
                val apiCallback = object : ApiCallback<Boolean>() {
                    override fun onCompleted(result: Boolean) {
                        LoadingIndicator.hide()
                        if (result) userProfile.relation!!.setPostAttention(enable)
                        else ToastUtils.show(activity)
                    }
                }
                val action = Callback { UserUtils.setPostAttention(requireContext(), user, enable).then(apiCallback) }

                if (enable && !user.isFollowing) {
                    UserUtils.followUser(context, user, action)
                } else action.call()
                return true
            }
            else -> return super.onContextItemSelected(item)
        }
    }

    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        val item: Any? = Parcels.unwrap(data.getParcelable<Parcelable>("current_item"))
        Logger.info(TAG, "onClosePresenter [$this] $viewSource: $item")

        when (viewSource) {
            "profile_all_videos" -> {
                if (item != null) {
                    val index = posts2.indexOf(item as Post)
                    val realIndex = index - currentPosition
                    // Example: a 1080 px screen gives (540 - 1.5) * 1.37 ≈ 737.7, so 737 as an
                    // int; a realIndex of 4 then scrolls 4 * 737 / 2 = 1474 px.
                    val cellWidth = (DisplayUtils.getScreenWidth() / 2 - 1.5f) * 1.37f
                    val rect = Rect()
                    currentGridRecyclerView?.getGlobalVisibleRect(rect)
                    val nestedLayout = view?.findViewById<StickyNestedLayout>(R.id.nestedLayout)
                    // Scrolling by the grid's top brings the grid to the top of the screen first.
                    nestedLayout?.scrollBy(0, rect.top)
                    currentGridRecyclerView?.scrollBy(0, realIndex * cellWidth.toInt() / 2)

                    // there is a post delay to wait for scrolling complete before take the real visual rect
                    postAction {
                        // Falls back to rootLayout when the cell is not bound.
                        val cell = findVideoItem(item) ?: rootLayout
                        if (cell != null) {
                            val visibleRect = Rect()
                            cell.getGlobalVisibleRect(visibleRect)
                            val fragment = FragmentLookup.findFragment(hostFragmentManager, PostListPage.TAG) as PostListPage<*>?
                            if (fragment != null)
                                ViewAnimations.closeVideoPageFromRect(this@ProfilePageNew, fragment, visibleRect, null)
                        }
                    }
                } else {
                    val rect = Rect()
                    rootLayout?.getGlobalVisibleRect(rect)
                    val fragment = FragmentLookup.findFragment(hostFragmentManager, PostListPage.TAG) as PostListPage<*>?
                    if (fragment != null)
                        ViewAnimations.closeVideoPageFromRect(this, fragment, rect, null)
                }
            }
            else -> {
                // Other sources close the presenter onto this page's view.
                presenter.closeWithView(this, view)
                Logger.warn(TAG, "onClosePresenter: cannot find any matched item: $item")
            }
        }
    }

    fun openEditProfileAt(cursorIndex: Int){
        Analytics.track(if (user.isBiz) "BP_EditProfile" else "Profile_EditProfile")
        ChatManager.getInstance().setCanShow(false)
        val bundle = Bundle()
        bundle.putInt("cursor_index", cursorIndex)
        startFragmentForResult(
            EditProfilePage(),
            EditProfilePage.REQ_CAPTURE,
            bundle)
    }

    private var previewEnabled: Boolean = false

    // When set, the next context menu offers only the contact entries (call / e-mail)
    @JvmField
    var showContactMenu = false
    /**
     * Created on first use and cleared in onDestroyView. A miss stores null, so the lookup runs
     * again next time.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // "data" sets all three profile fields, and "user_data" then replaces only user. Missing
        // strings default to "".
        arguments?.let { args ->
            if (args.get("data") != null) {
                userProfile = Parcels.unwrap<UserProfile>(args.getParcelable<Parcelable>("data"))
                user = userProfile.user
                profile = userProfile.profile
                val relation = userProfile.relation
            }
            if (args.get("user_data") != null) {
                user = Parcels.unwrap<User>(args.getParcelable<Parcelable>("user_data"))
            }

            trackingSource = args.getString("cmpId", "")
            entryPageId = args.getString("adId", "")
            entryPageName = args.getString("adPlacement", "")
            args.getBoolean("isFromPost", false)
        }
        isBottomNavigationShown = true
        // prefs is set here, before the receivers are registered.
        prefs = UserPrefs.getInstance(requireContext())

        // These events are handled for every profile.
        registerAlwaysReceiver(broadcastReceiver, "ev.UserNotFound", "ev.FollowStatusChanged", "ev.FeedUpdated", "ev.PostNotFound", "ev.GeoinfoClaimed", "ev.UserBlock", "ev.UserUnblock")
        if (user.isMe) {
            registerAlwaysReceiver(myBroadcastReceiver, "ev.CheckProfileHeadshot", "ev.InvalidateProfileHeadshot", "ev.InvalidateProfileBackground", "ev.FFMpegConvertProgress", "ev.FFMpegConvertComplete", "ev.FeedUploading", "ev.GeoinfoCollected", "ev.GeoinfoClaimed", "ev.GeoinfoUnclaimed", "ev.GeoinfoUnclaimedAll", "ev.NewMessageReceived", "ev.MessageRequestReceived", "ev.InvalidateProfileUidOrPassword", "ev.UserRefresh", "ev.InsightBadgeCheck", "ev.RepostUpdated", "ev.HashtagFollowStatusChanged", "ev.AccountStatusChanged", "ev.InvalidateProfilePrivateEmail")
            // step is raised from 0 to 1 for the own profile.
            if (prefs.step == 0){
                prefs.step = 1
            }
        }

        if (AppConfig.getInstance(requireContext()).isDebugEnabled) {
            MainActivity.bannerContainer()?.visibility = View.VISIBLE
            MainActivity.titleView()?.visibility = View.VISIBLE
            MainActivity.subtitleView()?.visibility = View.VISIBLE
            MainActivity.leftIcon()?.visibility = View.VISIBLE
            MainActivity.rightIcon()?.visibility = View.VISIBLE
        }
        // Read once here; canPreview returns it.
        previewEnabled = ServiceRegistry.getInstance(getContext()).accountManager.userStatus.canPreview
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Contact mode: call when a public phone exists, e-mail when a business e-mail exists. The
        // flag resets, so the next menu is the normal one.
        if (showContactMenu) {
            if (!profile.publicInfo.phone.isNullOrEmpty()) {
                menu.add(contextMenuGroupId, 7, 0, R.string.call)
            }

            if (!profile.bizInfo.email.isNullOrEmpty()) {
                menu.add(contextMenuGroupId, 8, 0, R.string.email)
            }
            showContactMenu = false
        } else {
            // The post-notification toggle appears for visible content: 10 turns notifications
            // off, 11 turns them on.
            if (!blocked && (user.isFollowing || !user.isPrivate)) {
                menu.add(contextMenuGroupId, if (userProfile.relation.isPostAttention) 10 else 11, 0, if (userProfile.relation.isPostAttention) R.string.post_notification_off else R.string.post_notification_on)
            }
            if (!user.isMe) {
                if (!blocked) {
                    menu.add(contextMenuGroupId, 2, 0, R.string.send_message)
                }
                if (!user.isPrivate && !blocked) {
                    menu.add(contextMenuGroupId, 3, 0, R.string.share)
                }
                if (blocked) {
                    menu.add(contextMenuGroupId, 6, 0, R.string.unblock)
                    menu.add(contextMenuGroupId, 4, 0, R.string.report)
                } else {
                    menu.add(contextMenuGroupId, 4, 0, R.string.report)
                    menu.add(contextMenuGroupId, 5, 0, R.string.block)
                }
            }
            // The view is unregistered after each normal build, so it opens no menu again until
            // something registers it anew.
            unregisterForContextMenu(v)
        }
    }

    /**
     * Releases the receivers, the playing video and the caching, and restores the navigation
     * background.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        unregisterReceiver(myBroadcastReceiver)
        if(!itemViews.isEmpty() && (itemViews[0] as VideosItemView).currentPlayingVideo != null) {
            (itemViews[0] as VideosItemView).currentPlayingVideo?.releaseVideo()
        }
        VideoCacheUtils.shutdownCaching(requireContext(), TAG)
        if (activity is MainActivity) {
            (activity as MainActivity).bottomNavigationView?.animateBackground(true)
        }
        if (AppConfig.getInstance(requireContext()).isDebugEnabled) {
            MainActivity.titleView()?.visibility = View.GONE
            MainActivity.subtitleView()?.visibility = View.GONE
            MainActivity.leftIcon()?.visibility = View.GONE
            MainActivity.rightIcon()?.visibility = View.GONE
        }
    }

    /**
     * Shows the loader. On success it stores the announcement, rebinds and calls complete(true),
     * and AnnouncementStatusCallback is chained after that.
     */
    fun onSetAnnouncementStatus(status: String) {
        LoadingIndicator.show(getContext())
        ProfileApi.setAnnouncementStatus(status).then(object : ApiCallback<JSONObject>() {
            override fun onCompleted(response: JSONObject) {
                user.setAnnouncement(response.optJSONObject("announcement"))
                updateDisplay(true, false)
                complete(true)
            }
        }).then(AnnouncementStatusCallback(this))
    }

    fun openUpgrade(openFromBigCard: Boolean) {
        startFragmentForResult(UpgradeAccountFragment(), UpgradeAccountFragment.REQUEST_CODE, Bundle().apply {
            putBoolean("openFromBigCard", openFromBigCard)
        })
    }

    fun openStudio() {
        // An empty account card gets the login dialog instead of the studio.
        if (ServiceRegistry.getInstance(context).accountManager.isEmptyAccountCard()) {
            LoginDialogs.create(context).show()
        } else {
            LocalBroadcast.send(context, Intent("ev.launchStudio").putExtra("open_gallery", true).putExtra("publish_from", "home"))
        }
    }

    fun canPreview(): Boolean {
        return previewEnabled
    }

    private fun onPreviewStateChanged(canPreview: Boolean) {
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * The cache is created lazily; without a root view the lookup returns null and caches nothing.
     */
    override fun findViewCached(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!!.get(viewId)
        if (view == null) {
            val rootView = getView() ?: return null
            view = rootView.findViewById(viewId)
            viewCache?.put(viewId, view)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    object NoOpAnimationConsumer : Consumer<Animation>{
        override fun accept(t: Animation?){
        }
    }

    /**
     * Used as the OK button of the unclaimed thank-you dialog.
     */
    object DismissOnClickListener : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface, which: Int){
            dialog.dismiss()
        }
    }


    /** Re-queries the profile through the page's API and re-binds it. */
    internal fun reloadPage() {
        // Goes through query(true), so caches are cleared and the videos reload too.
        query(true)
    }

    /** Re-binds the header views from the current user and profile. */
    internal fun updateDisplay(headerChanged: Boolean, keepScroll: Boolean) {
        // setHeaderView runs only through runWhenAdded.
        runWhenAdded { setHeaderView() }
    }

    /**
     * Loads a page of the user's videos in the given sort into allVideos (from the start on reload)
     * and hands the page to UserVideosCallback, which fills posts and calls the callback.
     */
    internal fun reloadPosts(reload: Boolean, sort: String, callback: PostsCallback? = null) {
        // The cursor is "" on reload, otherwise videosCursor or "". Each answer updates
        // hasMoreVideos from the cursor, and an empty cursor means no more pages.
        PostApi.queryUserPosts(user.id, sort, if (reload) "" else videosCursor ?: "")
                .then(object : ApiCallback<Pair<List<Post>, String>>() {
                    override fun onCompleted(data: Pair<List<Post>, String>) {
                        if (reload) allVideos.clear()
                        allVideos.addAll(data.first)
                        videosCursor = data.second
                        hasMoreVideos = data.second.isNotEmpty()
                        runWhenAdded { invalidateAllVideos() }
                        // UserVideosCallback receives the same data after allVideos has been
                        // updated.
                        UserVideosCallback(this@ProfilePageNew, callback, reload).onCompleted(data)
                    }
                })
    }

    /** Shows or hides the page's loading view. */
    internal fun updateLoadingState(loading: Boolean) {
        (findViewCached(R.id.progressBar) as ProgressBar?)?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** The page's data load (profile, claimed places, prompts, lists), served from the caches. */
    private fun loadPageData() {
        // The cached query path.
        query(false)
    }

    /** Re-evaluates the page's hint bubbles (repost / complete-account hints). */
    private fun refreshTips(show: Boolean) {
        // Passing false clears the pending flag, so nothing shows.
        hintBubblePending = show
        setShowHintBubble()
    }

    /** Reloads the posts the journey map is drawn from, with the loading view up meanwhile. */
    internal fun setMapLoading(loading: Boolean) {
        // false only hides the loader; true reloads the current sort and hides the loader when the
        // posts arrive.
        updateLoadingState(loading)
        if (loading) reloadPosts(true, sortOrder, object : PostsCallback {
            override fun onPostsLoaded(posts: List<Post>) {
                runWhenAdded { updateLoadingState(false) }
            }
        })
    }

    /** The own profile lists its videos by time only: the sort bar is hidden. */
    private fun onReloadOwnVideos() {
        // Hidden whenever the own profile's videos reload.
        findViewCached(R.id.sortLayout)?.visibility = View.GONE
    }

    /** The repost hint in the tip bubble; each show is counted. */
    private fun showRepostHint() {
        // The counter rises before the view check, so it counts even when no view exists.
        prefs.hintCount = prefs.hintCount + 1
        val tip = view?.findViewById<NotificationBoard>(R.id.uploadTip) ?: return
        (tip.findCachedView<TextView>(R.id.goTipText) as TextView).text = getString(R.string.share_moments_and_repost)
        tip.show()
    }

    private fun setVisibleState(show: Boolean) {
        isShow = show
    }

    /** Binds the headshot again, e.g. after it changed. */
    private fun refreshHeadshot() {
        // Clears the bound flag so setHeadShot runs in full.
        isAlreadySetHeadShot = false
        setHeadShot()
    }

    private fun showContentView(show: Boolean) {
        contentView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Sets the order the user's videos are listed in ("time" or "interests"). */
    internal fun setSortBy(sort: String) {
        // Only the field changes; nothing reloads here.
        sortOrder = sort
    }

    companion object {

        /**
         * Shared by every instance; the next page to become visible refreshes and clears it.
         */
        @JvmField
        var pendingRefreshOnResume: Boolean = false

        val TAG: String = ProfilePageNew::class.java.simpleName

        private const val DISPLAY_VIDEO_EDIT_AS_CHASING = 4097
        private const val DISPLAY_VIDEO_EDIT_AS_REPLACING = 4098
        const val DISPLAY_VIDEO_IN_GALLERY = 4097
        const val REQUEST_GET_EDIT_VIDEO_URL_FOR_CHASING = 8193
        const val REQUEST_GET_EDIT_VIDEO_URL_FOR_REPLACING = 8194

        /**
         * Nothing happens offline or without a top fragment.
         */
        @JvmStatic
        fun start(host: LayerFragment, args: Bundle) {
            if (NetworkUtils.isConnected(host.getActivity()))
            host.topFragment?.startFragment(ProfilePageNew(),args)
        }

        /**
         * Open the profile page with the specified user.
         *
         * @param host the parent layer fragment
         * @param user the user to display
         */
        @JvmOverloads
        @JvmStatic
        fun openUser(host: LayerFragment,
                     user: User = UserConfig.getUser(),
                     trackingSource: String? = "",
                     entryPageId: String? = "",
                     entryPageName: String? = "",
                     callback: Consumer<Boolean>? = null,
                     isFeedFollow: Boolean? = false,
                     isFromPost: Boolean? = null
        ) {
            // No UserProfile is passed, so the page gets the user under "user_data".
            open(host, null, user, trackingSource, entryPageId, entryPageName, callback, isFeedFollow, isFromPost)
        }

        /**
         * Open the profile page with the specified uid.
         *
         * @param host the parent layer fragment
         * @param uid the uid of the user to display
         */
        @JvmOverloads
        @JvmStatic
        fun openByUid(host: LayerFragment,
                      uid: String,
                      trackingSource: String?,
                      entryPageId: String?,
                      entryPageName: String?,
                      callback: Consumer<Boolean>? = null,
                      isFeedFollow: Boolean? = false
        ) {
            // The own uid reuses the current user; any other uid gets a User holding only that
            // uid.
            val currentUser = UserConfig.getUser()
            openUser(host, if (currentUser.uid != uid) User("", "", uid) else currentUser, trackingSource, entryPageId, entryPageName, callback, isFeedFollow)
        }

        fun open(host: LayerFragment, profile: UserProfile?, user: User, trackingSource: String?, entryPageId: String?, entryPageName: String?, callback: Consumer<Boolean>?, isFeedFollow: Boolean?, isFromPost: Boolean?) {
            Logger.debug(tag(), "open: $user")
            // Nothing happens offline. The arguments are built inside runWhenAdded, a profile wins
            // over the user, and null Booleans become false.
            if (NetworkUtils.isConnected(host.getContext())) {
                host.runWhenAdded({
                    val args = Bundle()
                    if (profile != null) {
                        args.putParcelable("data", Parcels.wrap(profile))
                    } else {
                        args.putParcelable("user_data", Parcels.wrap(user))
                    }
                    args.putString("cmpId", trackingSource)
                    args.putString("adId", entryPageId)
                    args.putString("adPlacement", entryPageName)
                    args.putBoolean("isFeedFollow", isFeedFollow == true)
                    args.putBoolean("isFromPost", isFromPost == true)
                    start(host, args)
                })
            }
        }

        fun tag(): String {
            return ProfilePageNew.TAG
        }
    }
    /** Redraws the videos grid after a page of posts came in (UserVideosCallback). */
    internal fun refreshPostsView() {
        // Redraws the current grid when the page is added.
        runWhenAdded { currentGridRecyclerView?.adapter?.notifyDataSetChanged() }
    }
}
