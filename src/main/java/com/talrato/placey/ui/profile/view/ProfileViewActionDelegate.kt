/*
 * Routes the profile adapter's action callbacks for one ProfileView. Most handlers first log an
 * analytics event whose name is picked from the user's isBiz and isMe flags, then either open
 * another page from profileView.profilePage, usually through startFragmentForResult with a request
 * code, or change prefs, adapter items or profile fields on the view. The delegate keeps no state
 * of its own; everything it reads or writes lives on profileView, so the handlers do not depend on
 * each other's call order.
 */
package com.talrato.placey.ui.profile.view

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.user.User
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.ui.profile.AccountDetailPage
import com.talrato.placey.ui.profile.BlockUtils
import com.talrato.placey.ui.profile.ChangeEmailPage
import com.talrato.placey.ui.profile.ChangePasswordPage
import com.talrato.placey.ui.profile.EditProfilePage
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.ui.profile.followers.ProfileFollowersPage
import com.talrato.placey.ui.profile.following.FollowingPage
import com.talrato.placey.ui.upgrade.UpgradeAccountFragment
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.ProfileApi
import java.util.Date

internal class ProfileViewActionDelegate /* package */ (
    val profileView: ProfileView
) : ProfileAdapter.ActionDelegate {

    /**
     * Logs a message-click event only when viewing someone else's profile, then sends a message
     * through the view in every case.
     */
    override fun onSettingsClick() {
        if (!profileView.user.isMe)
            Analytics.logEvent(if (profileView.user.isBiz) "OBP_MessageClick" else "OthersProfile_MessageClick")

        profileView.sendMessage()
    }

    override fun onEditProfileClick() {
        // With an empty geoInfos list the click does nothing, not even logging.
        if (profileView.geoInfos.size == 0) return

        // Only business profiles log; the page opens for any user once geo infos exist.
        if (profileView.user.isBiz) Analytics.logEvent(if (profileView.user.isMe) "BP_ClaimedClick" else "OBP_Claimed_Click")
        com.talrato.placey.ui.profile.showroom.ClaimedPlaceManagementPage.start(profileView.profilePage, profileView.user, profileView.geoInfos)
    }

    override fun onShareClick() {
        // Dismisses the email notice, logs the close and resets the prompt count to 0 so counting
        // starts over after the snooze below.
        profileView.removeEmailNotice()
        Analytics.logEvent(if (profileView.user.isBiz) "BP_AddEmailClose" else "Profile_AddEmailClose")
        profileView.prefs.emailPromptCount = 0
        // now + 30 days
        profileView.prefs.nextEmailPromptTime = Date().time + 2592000000L
    }

    override fun onFollowClick() {
        Analytics.logEvent("BP_AdsBuilderClick")
        profileView.openBizBuilder()
    }

    override fun onMessageClick() {
        // Picks one of four following-click events from isBiz and isMe, then opens the following
        // page with the profile and its geo infos.
        if (!profileView.user.isBiz)
            Analytics.logEvent(if (profileView.user.isMe) "Profile_FollowingClick" else "OthersProfile_FollowingClick")
        else
            Analytics.logEvent(if (profileView.user.isMe) "BP_FollowingClick" else "OBP_Following_Click")
        FollowingPage.start(profileView.profilePage, profileView.userProfile, profileView.geoInfos)
    }

    override fun onBlockClick() {
        // Opens the account detail page under the timezone request code, with no arguments.
        profileView.profilePage.startFragmentForResult(AccountDetailPage(), AccountDetailPage.TIMEZONE_REQUEST_CODE, null)
    }

    override fun onTagClick(status: String) {
        // Shows a loading indicator, then sends the status and chains two callbacks on the
        // request: the inline one answers any JSON response with complete(true), and an
        // AnnouncementStatusCallback built on the view follows it.
        LoadingIndicator.show(profileView.context)
        ProfileApi.setAnnouncementStatus(status).then(object : com.talrato.sdk.ApiCallback<org.json.JSONObject>() {
            override fun onCompleted(response: org.json.JSONObject) = complete(true)  // the callback takes the outcome
        }).then(AnnouncementStatusCallback(profileView))
    }

    override fun onReportClick() {
        // Hides chat, then opens the edit profile page at cursor index 0 under REQ_CAPTURE;
        // onTabSelected does the same with a caller-chosen index.
        ChatManager.getInstance().setCanShow(false)
        val args = Bundle()
        args.putInt("cursor_index", 0)
        profileView.profilePage.startFragmentForResult(EditProfilePage(), EditProfilePage.REQ_CAPTURE, args)
    }

    override fun onToggleChanged(`val`: Boolean, changed: Boolean) {
        // Forwards the new value and the changed flag as they are to the view's headshot handler.
        profileView.handleHeadshotClick(`val`, changed)
    }

    override fun onVideoClick() {
        // Logs the unblock click, then shows the unblock dialog for the profile's user with an
        // UnblockClickAction bound to this view.
        Analytics.logEvent("OthersProfile_UnBlockClick")
        BlockUtils.showUnblockUserDialog(profileView.context, profileView.profilePage, profileView.user,
                false, UnblockClickAction(profileView))
    }

    override fun onPhotoClick() {
        // When the account manager reports an empty account card, only the login dialog is shown
        // and the studio broadcast below is skipped.
        if (ServiceRegistry.getInstance(profileView.context).accountManager.isEmptyAccountCard()) {
            LoginDialogs.create(profileView.context).show()
            return
        }
        // The local broadcast carries open_gallery set to true and publish_from set to home.
        val `in` = Intent("ev.launchStudio").putExtra("open_gallery", true).putExtra("publish_from", "home")
        LocalBroadcast.send(profileView.context, `in`)
    }

    override fun onLinkClick() {
        profileView.profilePage.startFragmentForResult(UpgradeAccountFragment(),
                UpgradeAccountFragment.REQUEST_CODE, null)
    }

    override fun onRefresh() {
        val bundle = Bundle()
        // Reads passwordModified from UserConfig's profile at click time and passes it to the
        // change password page as isResetPwd; chat is hidden before the page opens.
        val changed = UserConfig.getProfile().privateInfo.passwordModified
        bundle.putBoolean("isResetPwd", changed)
        ChatManager.getInstance().setCanShow(false)
        profileView.profilePage.startFragmentForResult(ChangePasswordPage(), ChangePasswordPage.DEFAULT_MODE, bundle)
    }

    override fun onLoadMore() {
        // Handles the business call-to-action: it builds a dialog view listing only the contact
        // entries that are set, normalises actionType to pick the title, and skips the dialog when
        // exactly one contact is set.
        Analytics.logEvent("OBP_CTAClick")
        val hasEmail = !(TextUtils.isEmpty(profileView.profile.bizInfo.email))
        val hasPhone = !(TextUtils.isEmpty(profileView.profile.bizInfo.phone))
        val hasUrl = !(TextUtils.isEmpty(profileView.profile.bizInfo.redirectPage))
        // The view is inflated without a parent; rows for empty contacts are set to GONE so the
        // dialog lists only the entries present.
        val actionParent = LayoutInflater.from(profileView.context).inflate(R.layout.dialog_action_button, null)
        val emailbtn = (actionParent.findViewById(R.id.viewEmail) as LinearLayout)
        emailbtn.visibility = if (TextUtils.isEmpty(profileView.profile.bizInfo.email)) View.GONE else View.VISIBLE
        val phonebtn = (actionParent.findViewById(R.id.viewPhone) as LinearLayout)
        phonebtn.visibility = if (TextUtils.isEmpty(profileView.profile.bizInfo.phone)) View.GONE else View.VISIBLE
        val urlbtn = (actionParent.findViewById(R.id.viewUrl) as LinearLayout)
        urlbtn.visibility = if (TextUtils.isEmpty(profileView.profile.bizInfo.redirectPage)) View.GONE else View.VISIBLE

        // Text is filled only for present entries; each row's listener is told which of the three
        // entries exist.
        if (hasEmail)
            (actionParent.findViewById(R.id.textEmail) as TextView).text = profileView.profile.bizInfo.email
        if (hasPhone)
            (actionParent.findViewById(R.id.textPhoneNumber) as TextView).text = profileView.profile.bizInfo.phone
        if (hasUrl)
            (actionParent.findViewById(R.id.textUrl) as TextView).text = profileView.profile.bizInfo.redirectPage

        (actionParent.findViewById(R.id.viewEmail) as LinearLayout).setOnClickListener(FirstActionClickListener(profileView, hasEmail, hasPhone, hasUrl))
        (actionParent.findViewById(R.id.viewPhone) as LinearLayout).setOnClickListener(SecondActionClickListener(profileView, hasEmail, hasPhone, hasUrl))
        (actionParent.findViewById(R.id.viewUrl) as LinearLayout).setOnClickListener(ThirdActionClickListener(profileView, hasEmail, hasPhone, hasUrl))

        // actionType is a 1-based index into action_types and is written back into bizInfo: empty
        // becomes 6 when bizInfo is empty and 1 otherwise, and any value above the array size
        // becomes 6.
        val actionItems = profileView.context.resources.getStringArray(R.array.action_types)
        if (profileView.profile.bizInfo.actionType == "") {
            if (profileView.profile.bizInfo.isEmpty())
                profileView.profile.bizInfo.actionType = "6"
            else
                profileView.profile.bizInfo.actionType = "1"
        } else if (profileView.profile.bizInfo.actionType != "") {
            if (Integer.parseInt(profileView.profile.bizInfo.actionType) > actionItems.size) {
                profileView.profile.bizInfo.actionType = "6"
            }
        }

        // For example, actionType 3 reads actionItems[2]; parseInt throws if actionType is not a
        // number.
        val actionString = actionItems[Integer.parseInt(profileView.profile.bizInfo.actionType) - 1]

        // Exactly one contact skips the dialog: email alone calls sendBizEmail, phone alone calls
        // callBizPhone, and a url alone calls openBizLink. With none, or with two or more, the
        // dialog shows, and with none all three rows are hidden.
        if (!hasEmail || hasPhone || hasUrl)
            if (hasEmail || !hasPhone || hasUrl)
                if (hasEmail || hasPhone || !hasUrl)
                    ConfirmDialog.ConfirmDialogBuilder(profileView.context).setTitle(actionString).setContentView(actionParent).setCancelable(true).show()
                else
                    profileView.openBizLink()
            else
                profileView.callBizPhone()
        else
            profileView.sendBizEmail()
    }

    override fun onTabSelected(index: Int) {
        // Logs an edit-profile event, hides chat and opens the edit profile page with the cursor
        // at the given index.
        Analytics.logEvent(if (profileView.user.isBiz) "BP_EditProfile" else "Profile_EditProfile")
        ChatManager.getInstance().setCanShow(false)
        val bundle = Bundle()
        bundle.putInt("cursor_index", index)
        profileView.profilePage.startFragmentForResult(EditProfilePage(), EditProfilePage.REQ_CAPTURE, bundle)
    }

    override fun onPromptClick() {
        // Flips the suggested users panel to the opposite of its current visibility.
        profileView.setSuggestedUsersDisplay(!profileView.suggestedUsersVisible)
    }

    override fun onAvatarClick() {
        // Picks one of four follower-click events, then opens the followers page for this profile.
        if (profileView.user.isBiz)
            Analytics.logEvent(if (profileView.user.isMe) "BP_FollowersClick" else "OBP_Follower_Click")
        else
            Analytics.logEvent(if (profileView.user.isMe) "Profile_FollowerClick" else "OthersProfile_FollowerClick")
        ProfileFollowersPage.openByUserProfile(profileView.profilePage, profileView.userProfile)
    }

    override fun onCoverClick() {
        // Counters and flags change only when removeItem returns true: the dismiss count goes up
        // by one, for example from 2 to 3, the show count resets to 0, and both the special
        // trigger and the global MainActivity.showUpgradeCard flag are cleared before
        // RemoveUpgradeCardAction is posted.
        if (profileView.mAdapter.removeItem(ProfileAdapter.ItemId.UPGRADE)) {
            profileView.prefs.upgradeCardDismissCount = profileView.prefs.upgradeCardDismissCount + 1
            profileView.prefs.upgradeCardShowCount = 0
            if (profileView.showFromSpecialTrigger) {
                profileView.showFromSpecialTrigger = false
            }
            MainActivity.showUpgradeCard = false
            profileView.postActionWhenAttached(RemoveUpgradeCardAction(profileView))
        }
    }

    override fun onSuggestionClick() {
        // Logs a video event chosen by isBiz and isMe, then hands off to the view's
        // onLocationClick.
        if (profileView.user.isBiz) Analytics.logEvent(if (profileView.user.isMe) "BP_Videos" else "OBP_Videos_Click")
        else Analytics.logEvent(if (profileView.user.isMe) "Profile_VideoClick" else "OthersProfile_VideoClick")
        profileView.onLocationClick()
    }

    override fun onFollowedByClick() {
        // The events read isFollowing before followUserFromFragment runs, so they record the state
        // at the click: not following logs a follow click, following logs two unfollow events, and
        // the user's own profile logs nothing.
        if (!profileView.user.isMe && !profileView.user.isFollowing)
            Analytics.logEvent(if (profileView.user.isBiz) "OBP_FollowClick" else "OthersProfile_FollowClick")
        if (!profileView.user.isMe && profileView.user.isFollowing) {
            Analytics.logEvent(if (profileView.user.isBiz) "OBP_UnfollowClcik" else "OthersProfile_UnfollowClick")
            Analytics.logEvent(if (profileView.user.isBiz) "OBP_UnfollowMain" else "OthersProfile_UnfollowMain")
        }
        // The campaign event is sent only when following another user while the page carries a
        // campaign id; the user is cast to User to read its id.
        if (!profileView.user.isMe && !profileView.user.isFollowing &&
                !TextUtils.isEmpty(profileView.profilePage.campaignId)) {
            EventApi2.sendEvent((profileView.user as User).id, "321",
                    "", "", profileView.profilePage.campaignId, 0, profileView.profilePage.adIdentifier,
                    profileView.profilePage.adPlacement)
        }
        // followUserFromFragment runs on every click, own profile included, with a
        // HeadConfirmListener bound to the view.
        UserUtils.followUserFromFragment(profileView.profilePage, profileView.user, HeadConfirmListener(profileView))
    }

    override fun onEmailTipClick() {
        val args = Bundle()
        // Prefills the change email page with the current private email under data, hiding chat
        // first.
        args.putString("data", profileView.profile.privateInfo.email)
        ChatManager.getInstance().setCanShow(false)
        (profileView.profilePage).startFragmentForResult(ChangeEmailPage(), ChangeEmailPage.REQUEST_CODE, args)
    }

    override fun onUserClick(user: User) {
        // Opens the profile page of the tapped user.
        ProfilePageNew.openUser(profileView.profilePage, user)
    }

}
