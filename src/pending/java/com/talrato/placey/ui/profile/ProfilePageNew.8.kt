package com.talrato.placey.ui.profile

import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import com.talrato.app.log.AppLogger
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.PromptModel
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.ui.biz.ClaimedPlaceManagementPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.profile.adapter.PromptAdapter
import com.talrato.placey.ui.profile.followers.ProfileFollowersPage
import com.talrato.placey.ui.profile.following.FollowingPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DensityUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import kotlinx.android.synthetic.main.dialog_action_button.view.*
import kotlinx.android.synthetic.main.profile_page_new.*

class ProfilePageNew : LayerFragment(), PostCubePresenter.OnPostActionListener {

    private var trackingSource: String? = null
    private var entryPageId: String? = null
    private var entryPageName: String? = null
    private var blocked: Boolean = false
    private lateinit var prefs: UserPrefs
    @JvmField
    var expandIconSelected: Boolean = false
    private var specialTrigger = false
    private var bigUpgradeShown = false
    private var bigUpgradeLogged = false

    private var lastUpdateTime = 0L
    private var excludeLastPrompt = false
    private var stateChanged = false

    private var userProfile: UserProfile = UserProfile()
    // user and profile are copied from the initial userProfile; reassigning userProfile does not
    // update them.
    private var user: User = userProfile.user
    private var profile: Profile = userProfile.profile
    private var stories: List<UserStory> = arrayListOf()
    private var firstLoad = false
    private var prompts: List<PromptModel> = arrayListOf()
    private var hintBubblePending = false

//////////////////////////////////////////////////////////////////////////////////////////////////
// Follow ////////////////////////////////////////////////////////////////////////////////////////
    private fun onFollowButtonClick() {
        // These events use the follow state before the toggle below changes it.
        if (!user.isMe && !user.isFollowing)   Analytics.logEvent(if (user.isBiz) "OBP_FollowClick" else "OthersProfile_FollowClick")
        if (!user.isMe && user.isFollowing) {
            Analytics.logEvent(if (user.isBiz) "OBP_UnfollowClcik" else "OthersProfile_UnfollowClick")
            Analytics.logEvent(if (user.isBiz) "OBP_UnfollowMain" else "OthersProfile_UnfollowMain")
        }

        // Event "321" is sent only for a follow, not an unfollow, and only when a tracking source
        // is set.
        if (!user.isMe && !user.isFollowing && !TextUtils.isEmpty(trackingSource)) {
            EventApi2.sendEvent(user.id, "321", "", "", trackingSource, 0, entryPageId, entryPageName)
        }

        // The page reloads only when the follow action is confirmed.
        UserUtils.followUserFromFragment(this@ProfilePageNew, user) { confirmed ->
            if (confirmed) reloadPage()
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Claim place ///////////////////////////////////////////////////////////////////////////////////
    @JvmField
    var geoInfos: List<GeoInfo> = listOf()

    private fun onClaimedClick() {
        // This does nothing when there are no claimed places.
        if (geoInfos.size==0) return
        if (user.isBiz) Analytics.logEvent(if (user.isMe) "BP_ClaimedClick" else "OBP_Claimed_Click")
        ClaimedPlaceManagementPage.startClaimedPlaceManagement(this, user, geoInfos)
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Complete information //////////////////////////////////////////////////////////////////////////
    private fun updateCompleteInfo() {
        // This counts over every prompt, including one left out of completeSize below.
        var completeCount = 0

        // count the prompts already filled in
        for (promptModel in prompts) if (promptModel.isAdd()) completeCount++

        textCompleteInfo.text = getString(if (user.isBiz) R.string.profile_complete_biz else R.string.profile_complete)
        textCompleteInfo.visibility = if (user.isShowBizIcon) View.GONE else View.VISIBLE

        var completeSize = prompts.size
        // For non-biz users the last prompt is left out of the total. Example: 3 prompts give "x
        // of 2", and 1 prompt gives 0 and hides both texts.
        if (!user.isBiz && excludeLastPrompt) {
            completeSize = prompts.size - 1
            if (completeSize == 0 && excludeLastPrompt) {
                textCompleteInfo.visibility = View.GONE
                textNumberComplete.visibility = View.GONE
            }
            else textNumberComplete.visibility = View.VISIBLE
        }

        val completeText = getString(R.string.profile_of_complete, completeCount.toString(), completeSize.toString())

        // The resource text must contain one "{" and one "}"; without them start is -1 and setSpan
        // throws. end is shifted down by one because the "{" is removed first. Example: "of {3}"
        // gives start 3, end 4, text "of 3", span 2..4.
        val start = completeText.indexOf("{")
        val end = completeText.indexOf("}") - 1
        val spanny = SpannableString(completeText.replace("{", "").replace("}", ""))
        spanny.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.primary_p1)), if (start == 0) start else start - 1, end, 0)
        spanny.setSpan(StyleSpan(Typeface.NORMAL), if (start == 0) start else start - 1, end, 0)
        textNumberComplete.text = spanny
        promptsRecyclerView.swapAdapter(PromptAdapter(this, prompts), false)
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Biz ///////////////////////////////////////////////////////////////////////////////////////////
    private fun showBizContactDialog() {
        Analytics.logEvent("OBP_CTAClick")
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
        // An empty actionType becomes "6" when bizInfo is empty and "1" otherwise, and values
        // above the array size become "6". The change is written back into profile.bizInfo, so it
        // persists beyond this dialog.
        if (profile.bizInfo.actionType == "") profile.bizInfo.actionType = if (profile.bizInfo.isEmpty()) "6" else "1"
        else {
            if (profile.bizInfo.actionType != "" && profile.bizInfo.actionType.toInt() > actionTypes.size) profile.bizInfo.actionType = "6"
        }
        // actionType is 1-based, so "1" picks actionTypes[0]. It must parse as an Int of at least
        // 1, and the array must hold at least 6 entries for the "6" default to index safely.
        val actionType = actionTypes[profile.bizInfo.actionType.toInt() - 1]

        // With exactly one contact channel, its action runs at once with no dialog. With two or
        // three, or with none, the dialog opens; with none, every row in it is GONE.
        if (emailValid && !phoneValid && !urlValid) { sendBizEmail() }
        else if (!emailValid && phoneValid && !urlValid) callBizPhone()
        else if (!emailValid && !phoneValid && urlValid) { openBizLink() }
        else {
            ConfirmDialog.ConfirmDialogBuilder(requireContext()).apply {
                setTitle(actionType)
                setView(view)
                setCancelable(true)
                show()
            }
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Layout ////////////////////////////////////////////////////////////////////////////////////////
    private fun bindPresenterCallback() {
        val page = getPostPage()
        // When there is no post page, no loader is set.
        page?.setPostLoader(PostPaginationLoader(page, this))
    }

    private fun shouldShowUpgrade(): Boolean {
        AppLogger.info(TAG, "LEVEL: ${prefs.getLevel()} SessionCount: ${prefs.getSessionCount()} specialTrigger: $specialTrigger")

        // specialTrigger fires once and is cleared here, but MainActivity.upgradeTriggered is not
        // cleared, so while it stays set every call returns true.
        if (specialTrigger || MainActivity.upgradeTriggered) {
            specialTrigger = false
            bigUpgradeShown = true
            Analytics.logEvent("Profile_BigUpgradeLevel${prefs.getLevel()}_SShow")
            return true
        }

        val show: Boolean
        when (prefs.getLevel()) {
            0 -> {
                // Level 0: show Upgrade banner at the first session and every 3 sessions after
                show = ((prefs.getSessionCount() == 1) || ((prefs.getSessionCount() - 1) % 3) == 0)
                if (show) {
                    // bigUpgradeLogged keeps the big-upgrade show event to once per page instance,
                    // however often this runs.
                    if (!bigUpgradeLogged) Analytics.logEvent("Profile_BigUpgradeLevel0_Show")
                    bigUpgradeLogged = true
                } else {
                    Analytics.logEvent("Profile_UpgradeHeader_Show")
                    showUpgradeBanner(false)
                }
            }
            1 -> {
                // Show Upgrade banner every 3 sessions level 1
                show = (prefs.getSessionCount() % 3) == 0 && (prefs.getSessionCount() > 1)
                if (show) {
                    if (!bigUpgradeLogged) Analytics.logEvent("Profile_BigUpgradeLevel1_Show")
                    bigUpgradeLogged = true
                } else {
                    Analytics.logEvent("Profile_UpgradeHeader_Show")
                    showUpgradeBanner(false)
                }
            }
            2 -> {
                // Show Upgrade banner every 5 sessions level 2
                show = (prefs.getSessionCount() % 5) == 0
                if (show) {
                    if (!bigUpgradeLogged) Analytics.logEvent("Profile_BigUpgradeLevel2_Show")
                    bigUpgradeLogged = true
                } else {
                    Analytics.logEvent("Profile_UpgradeHeader_Show")
                    showUpgradeBanner(false)
                }
            }
            3 -> {
                // Show Upgrade banner every 10 sessions level 3
                show = (prefs.getSessionCount() % 10) == 0
                if (show) {
                    if (!bigUpgradeLogged) Analytics.logEvent("Profile_BigUpgradeLevel3_Show")
                    bigUpgradeLogged = true
                } else {
                    Analytics.logEvent("Profile_UpgradeHeader_Show")
                    showUpgradeBanner(false)
                }
            }
            else -> {
                show = false
                Analytics.logEvent("Profile_UpgradeHeader_Show")
                showUpgradeBanner(false)
            }
        }
        return show
    }

    private fun setShowHintBubble() {
        if (!hintBubblePending) return
        // The flag is cleared before posting, so repeated calls schedule the hint logic at most
        // once until it is set again.
        hintBubblePending = false

        postAction {
            if (!hasEnoughReposts() && !MainActivity.hintBubbleShown) {
                // This moves the count off 0, which would otherwise satisfy the "% 3 == 0" check
                // below.
                if (prefs.getHintCount() == 0) {
                    prefs.setHintCount(1)
                }
                showRepostHint()
            } else if (prefs.getHintCount() % 3 == 0 && !MainActivity.hintBubbleShown) {
                reloadContent(true)
            } else {
                val prefEmail = UserConfig.profile.privateInfo.email
                if ((prefEmail.isNullOrEmpty() || !UserConfig.profile.privateInfo.passwordModified) && !MainActivity.hintBubbleShown) {
                    reloadContent(false)
                    setLoadingFlag(true)
                }
            }
            // This is set on every branch, so once it is true none of the three branches act
            // again.
            MainActivity.hintBubbleShown = true
        }
    }

    private fun hasIncompleteBizInfo(user: User): Boolean {
        // actionType "6" counts as incomplete; that is the value given above to a bizInfo with no
        // contact fields.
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
        setSuggestedUsersDisplay(!expandIconSelected)
    }

    private fun setSuggestedUsersDisplay(show: Boolean) {
        AppLogger.debug(TAG, "setSuggestedUsersDisplay { users: ${stories.size}, visible: $show }")

        // This is a no-op when there are no stories or the state would not change, so
        // expandIconSelected only flips when stories exist.
        if (stories.isNotEmpty() && expandIconSelected != show) {
            expandIconSelected = show

            when  {
                !show -> suggestUserLayout.visibility = View.GONE
                else -> {
                    Analytics.logEvent(if (user.isBiz) "OBP_UserSuggestion_PullDown" else "OthersProfile_UserSuggestion_PullDown")
                    Analytics.logEvent(if (user.isBiz) "OBP_UserSuggestion_Main" else "OthersProfile_UserSuggestion_Main")
                    if (hasCampaignStory()) Analytics.logEvent("OthersProfile_RecommendB_Show")

                    val rect = Rect()
                    // If actionView is null, rect stays all zero, and the layout stays hidden even
                    // though expandIconSelected is now true.
                    actionView?.getGlobalVisibleRect(rect)
                    // The suggestions show only when the action view's visible bottom is below
                    // 72dp on screen.
                    if (rect.bottom > DensityUtils.dpToPx(72)) suggestUserLayout.visibility = View.VISIBLE
                }
            }

            updateExpandIcon()
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Comps /////////////////////////////////////////////////////////////////////////////////////////
    interface PostsCallback { fun onPostsLoaded(posts: List<Post>) }

    @JvmField
    val posts2: MutableList<Post> = arrayListOf()

    private fun hasEnoughReposts(): Boolean {
        val repostSize = 2
        if (posts2.size > 0) {
            var repostCount = 0
            posts2.forEach {
                // The prefix increment runs only for reposts, because && short-circuits, and the
                // loop returns at the second repost without scanning further.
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

        // The click is logged before this check, so clicks are counted even when the page does not
        // open.
        if (userProfile.count.followerCount == 0) return
        ProfileFollowersPage.start(this@ProfilePageNew, userProfile)
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Bizs //////////////////////////////////////////////////////////////////////////////////////////
    private fun sendBizEmail() {
        Analytics.trackEvent("BizProfile", "email button")
        Analytics.logEvent("OBP_CTAEmailClick")
        // Event "23" is always sent, with entryPageName blanked when there is no tracking source.
        // Event "233" is added only when a tracking source is set.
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

        // run is inline, so this return leaves openFollowingPage. The page opens only if at least
        // one of the three counts is non-zero.
        userProfile.count.run { if (followingCount == 0 && followingLocationCount == 0 && followingHashtag == 0) return }
        FollowingPage.start(this, userProfile, geoInfos)
    }

    companion object {
        private val TAG = ProfilePageNew::class.java.simpleName
    }

}
