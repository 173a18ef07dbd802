package com.talrato.placey.ui.profile

import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrato.app.core.Callback
import com.talrato.app.core.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.PromptModel
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.UserRelation
import com.talrato.placey.model.user.VerificationInfo
import com.talrato.placey.ui.newsfeed.manager.ScrollEnableLayoutManager
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.player.VideoPlayer
import com.talrato.placey.ui.profile.adapter.PromptsAdapter
import com.talrato.placey.ui.profile.view.StickyNestedLayout
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.TextDecorator
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.BubbleTouchListener
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.RestApiHelper
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.ShowroomApi
import kotlin.jvm.internal.Ref

class ProfilePageNew : LayerFragment(), PostCubePresenter.OnPostActionListener {

    companion object {
        private val TAG = ProfilePageNew::class.java.simpleName
    }

    private lateinit var relation: UserRelation

    private var entryPageId: String? = null
    private lateinit var prefs: UserPrefs

    var blocked = false

    private var isLoading = false
    private var isLoadingMore = false
    private var needRefresh = false
    private var canOpenOtherProfile = false
    private var showOfficialAccountPrompt = false
    private var userProfile = UserProfile()
    /**
     * user and profile take the members of this first UserProfile. Assigning a new userProfile
     * later does not update them.
     */
    private var user: User = userProfile.user
    private var profile: Profile = userProfile.profile
    private lateinit var currentUser: User
    private var firstLoad = false
    private var verificationInfo = VerificationInfo()
    private var prompts = mutableListOf<PromptModel>()
    lateinit var followByUsers: List<User>
    lateinit var geoInfos: List<GeoInfo>

    interface PostsCallback {
        fun onPostsLoaded(posts: List<Post>)
    }

    private fun onHeadshotClick(withDialog: Boolean, skip: Boolean) {
        // Returns before logging, so a skipped click records no analytics.
        if (skip) {
            return
        }
        if (!user.isMe()) {
            Analytics.logEvent(if (user.isBiz()) "OBP_Headshot_Click" else "OthersProfile_HeadShotClick")
            // For another user's profile the editor opens only when canOpenOtherProfile is set.
            // Otherwise the click is just logged.
            if (canOpenOtherProfile) {
                openHeadshotEditor()
            }
        } else {
            Analytics.logEvent(if (user.isBiz()) "BP_HeadShotClick" else "Profile_HeadShotClick")

            showHeadshotDialog(withDialog)
        }
    }

    private fun hideAddProfilePicView() {
        // requireView throws when the fragment has no view, so the lookup is deferred until the
        // fragment is added.
        runWhenAdded {
            if (requireView().findViewById<RelativeLayout>(R.id.viewAddProfilePicture).visibility == View.VISIBLE) {
                requireView().findViewById<RelativeLayout>(R.id.viewAddProfilePicture)
                        .visibility = View.GONE
            }
        }
    }

    private fun queryFollowingUsers(callback: Callback) {
        ShowroomApi.queryFollowingUsers(user.id).then(FollowingUsersCallback(this, callback))
    }

    /**
     * followByUsers is lateinit and must be assigned before this runs, or the first access throws.
     */
    private fun initFollowedBy() {
        requireView().findViewById<TextView>(R.id.followByLayout).visibility = View.VISIBLE
        // Caps the plural quantity at 4 so that any list longer than three names picks one "and N
        // others" form, e.g. 5 followers gives 4.
        val followedCount = if (followByUsers.size > 3) 4 else followByUsers.size
        // Takes the first three uids, then appends a count: size minus 3 when over three, else the
        // full size. For 5 followers that is [u1, u2, u3, "2"]; for 2 it is [u1, u2, "2"].
        var params = followByUsers.map { user -> user.uid }.take(3).toMutableList()
        params.add((if (followByUsers.size > 3) followByUsers.size - 3 else followByUsers.size).toString())

        val followBy = formatQuantityString(requireContext(), "followed_by", followedCount, *params.toTypedArray())
        requireView().findViewById<TextView>(R.id.followByLayout).setOnTouchListener(BubbleTouchListener(requireView().findViewById<StickyNestedLayout>(R.id.nestedLayout), object : BubbleTouchListener.Callback {
            override fun onClick() {
                if (!user.isMe()) {
                    Analytics.logEvent(if (user.isBiz()) "OBP_Followedby_Click" else "OthersProfile_FollowedByClick")
                    Analytics.logEvent(if (user.isBiz()) "OBP_Followedby_Main" else "OthersProfile_FollowedByMain")
                }
                ProfileFollowedByPage.open(this@ProfilePageNew, user)
            }
        }))

        // Colours every entry in params, so both the names and the trailing count use label_l1.
        requireView().findViewById<TextView>(R.id.followByLayout).text = TextDecorator.applySpans(followBy, { listOf(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.label_l1))) }, params)
    }

    private fun setupHeadshotVideo() {
        val videoView = requireView().findViewById<ScaleTypeVideoView>(R.id.headshotVideoView)
        videoView.setPlayer(VideoPlayer(context, 4097))

        val headshotLayout = requireView().findViewById<RelativeLayout>(R.id.expandIconSecondView)
        // The headshot control starts disabled and dimmed to half opacity.
        headshotLayout.isEnabled = false
        headshotLayout.alpha = 0.5f

        resetHeadshotUpload()
        if (geoInfos.isNotEmpty()) {
            geoInfos.get(0)
        }
        loadPageData()
    }

    // Replaces the loaded posts with those of the given sort.
    private fun queryOtherSortVideos(reload: Boolean, sort: String) {
        Logger.log(TAG, "queryOtherSortVideos")
        PostApi.queryUserPosts(user.id, sort, "")
                .then(object : ApiCallback<Pair<List<Post>, String>>() {
                    override fun onCompleted(data: Pair<List<Post>, String>) {
                        // The list is cleared inside the callback, so current posts stay visible
                        // until the response arrives.
                        getPosts().clear()
                        getPosts().addAll(data.first)
                    }
                })
    }

    private fun buildPrompts() {
        prompts.clear()
        if (user.isBiz()) {
            // firstLoad is cleared on the first pass, so these show events fire at most once until
            // it is set again.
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
        // Sorting happens before the official-account prompt is inserted, so PromptOrder never
        // moves that prompt from the front.
        prompts.sortWith(PromptOrder.ORDER)
        // Only for non-business users with at least one setup step left. When all steps are done,
        // the official prompt was already added above as the only entry.
        if (!user.isBiz() && showOfficialAccountPrompt && (!UserPrefs.getInstance(requireContext()).hasProfilePicture() || !userProfile.profile.privateInfo.passwordModified || !userProfile.profile.privateInfo.uidModified)) {
            prompts.add(0, PromptModel(getString(R.string.prompt_official_account), false))
        }
        if (firstLoad) {
            if (showOfficialAccountPrompt) {
                Analytics.logEvent("Profile_OfficialAccountCard_Show")
            }
            // Above one prompt means the setup cards are visible. A lone official-account prompt
            // does not count.
            if (prompts.size > 1) {
                Analytics.logEvent("Profile_VerificationCardShow")
            }
            firstLoad = false
        }
    }

    private fun querySuggestUsers(callback: Callback) {
        // For the user's own profile no request is sent, and the callback is never invoked.
        if (!user.isMe()) {
            ProfileApi.querySuggestUsers(user.id).then(SuggestUsersCallback(this, callback))
        }
    }

    private fun initPromptsView() {
        if (user.isBiz()) {
            requireView().findViewById<View>(R.id.promptsLayout).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.promptsLayout).visibility = View.VISIBLE
            val layoutManager = ScrollEnableLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            layoutManager.scrollEnabled = true
            requireView().findViewById<AppRecyclerView>(R.id.promptsRecyclerView).setHasFixedSize(true)
            requireView().findViewById<AppRecyclerView>(R.id.promptsRecyclerView).layoutManager = layoutManager
            requireView().findViewById<AppRecyclerView>(R.id.promptsRecyclerView).itemAnimator = DefaultItemAnimator()
            // The adapter starts with an empty list.
            requireView().findViewById<AppRecyclerView>(R.id.promptsRecyclerView).adapter = PromptsAdapter(this, mutableListOf())
            val oPromptsRecyclerView = requireView().findViewById<AppRecyclerView>(R.id.promptsRecyclerView)

            // The touch listener shares these Ref holders across touch events, so drag and scroll
            // state persists between calls. All start at zero or false.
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

    private fun queryUser(): ApiCallback<UserProfile> {
        Logger.log(TAG, "queryUser ...")
        // Returns the request handle so callers can chain on it or cancel it.
        return RestApiHelper.queryUser(user).then(QueryUserCallback(this))
    }

}
