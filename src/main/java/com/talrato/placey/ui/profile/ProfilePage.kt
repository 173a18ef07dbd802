/*
 * Shows one user's profile in a fragment that hosts a ProfileView and fills a long-press context
 * menu with profile actions. onCreate reads the arguments first, and onFragmentCreated then
 * branches on user.isMe. The signed-in user's profile is built at once from UserConfig. Another
 * user's profile is fetched through DeviceManager and then ProfileApi, and the view is attached
 * only after the second call returns. userProfile, user, profile and relation are shared state
 * that is replaced together, and the static needsRefresh flag is consumed on the next visibility.
 * Menu choices are matched by item id minus Menu.FIRST and handled in onContextItemSelected, which
 * sends analytics and API events.
 */
package com.talrato.placey.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.talrato.app.util.RequestCode
import com.talrato.app.function.Callback
import com.talrato.app.log.Logger
import com.talrato.placey.MainActivity
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.UserRelation
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.profile.view.ProfileView
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.ProfileApi
import kotlinx.android.synthetic.main.profile_page.*
import org.parceler.Parcels

class ProfilePage : LayerFragment(R.layout.profile_page), PostCubePresenter.OnPostActionListener {

    /**
     * user, profile and relation are copied out of userProfile only when they are declared, so
     * every place that replaces userProfile must reassign all three. onCreate's "user_data"
     * argument is the one case that replaces user on its own.
     */
    var userProfile: UserProfile = UserProfile()
    var user: User = userProfile.user
    var profile: Profile = userProfile.profile
    var relation: UserRelation = userProfile.relation
    private var profileView: ProfileView? = null
    /**
     * The campaign, ad and post-origin values come only from the fragment arguments in onCreate.
     * They stay null if there are no arguments, and become "" or false when the keys are missing.
     */
    var campaignId: String? = null
        private set
    var adIdentifier: String? = null
        private set
    var adPlacement: String? = null
        private set
    var fromPost: Boolean = false
        private set

    /**
     * The group id for every item this fragment adds to the context menu. onContextItemSelected
     * passes items from any other group to super.
     */
    private val menuGroup = hashCode()
    companion object {
        val TAG: String = ProfilePage::class.java.simpleName
        // reserves a request code
        private val RESERVED_REQ = RequestCode.generate()
        val PROFILE_REQ = RequestCode.generate()
        val EDIT_REQ = RequestCode.generate()
        // A static flag shared by all instances. When it is set, the next onFragmentVisible calls
        // query(true) on the view and clears the flag, so one refresh request is honoured once.
        @JvmField
        var needsRefresh = false
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        Logger.debug("[onFragmentCreated] profilePage_test")
        // Own profile: the argument data is dropped and reloaded from UserConfig, and the view is
        // built with the blocked flag set to false.
        if (user.isMe) {
            userProfile = UserConfig.getUserProfile()
            user = userProfile.user
            profile = userProfile.profile
            relation = userProfile.relation
            Analytics.logEvent(if (user.isBiz) "BP_Main" else "Profile_Main")
            profileView = ProfileView(this, UserConfig.getUserProfile(), false)
                    .also { it.id = R.id.profile_view }
            setScreenName(if (user.isBiz) "BP_View" else "ProfileView_Own")
            attachProfileView()
        } else {
            // The progress bar stays visible until the relation call below succeeds or fails, or
            // until the profile call fails.
            progressBar.visibility = View.VISIBLE
            DeviceManager.getUserProfile(user.uid).then(object: ApiCallback < UserProfile >(){
            override fun onCompleted( result: UserProfile) {
                userProfile = result
                user = result.user
                profile = result.profile
                relation = result.relation
                Analytics.logEvent(if (user.isBiz) "OBP_Main" else "Others_Profile_Main")
                // A second request is made for the relation. Its usrBlock value of 1 marks the
                // user as blocked for the new ProfileView.
                ProfileApi.getRelation(user.id).then(object: ApiCallback < UserRelation >(){
                override fun onCompleted( userRelation: UserRelation) {
                    val isUserBlocked = userRelation.usrBlock == 1
                    // View updates are passed to runWhenAdded rather than run directly inside the
                    // network callback.
                    runWhenAdded({
                        progressBar.visibility = View.GONE
                        profileView = ProfileView(this@ProfilePage, userProfile, isUserBlocked)
                        .also { it.id = R.id.profile_view }
                        setScreenName(if (user.isBiz) "OBP_View" else "ProfileView_Others")
                        attachProfileView()
                    })
                }
                override fun onError( e: ResponseException) {
                    super.onError(e)
                    runWhenAdded({
                        progressBar.visibility = View.GONE
                        // If the relation request fails, the blocked flag comes from the relation
                        // that arrived with the profile result.
                        profileView = ProfileView(this@ProfilePage, userProfile, relation.usrBlock == 1)
                        .also { it.id = R.id.profile_view }
                        setScreenName(if (user.isBiz) "OBP_View" else "ProfileView_Others")
                        attachProfileView()
                    })
                }
            })
                // In debug mode the MainActivity header views are shown and the title is set to
                // profile.user_browse_data. This runs right after the relation request starts,
                // without waiting for it.
                context?.run {
                    if (UserPrefs.getInstance(this).isDebugMode) {
                        postAction {
                            MainActivity.headerGroup()?.visibility = View.VISIBLE
                            MainActivity.titleView()?.visibility = View.VISIBLE
                            MainActivity.titleView()?.text = profile.user_browse_data
                            MainActivity.subtitleView()?.visibility = View.VISIBLE
                            MainActivity.avatarView()?.visibility = View.VISIBLE
                            MainActivity.coverView()?.visibility = View.VISIBLE
                        }
                    }
                }
            }
            // If the profile request itself fails, the progress bar is hidden and no ProfileView
            // is attached. Only an ApiError with code 50 shows the error dialog, whose callback
            // leaves the page through onBackPressed.
            override fun onError( e: ResponseException) {
                super.onError(e)
                runWhenAdded({
                    progressBar.visibility = View.GONE
                    val error: ApiError? = e.getEvent()
                    if (error != null && error.code == 50)
                        showPopup(LoginDialogs.createErrorDialog(context, object: Callback {
                            override fun call() {
                                onBackPressed()
                            }
                        }))
                })
            }
        })
        }
    }

    /**
     * Adds profileView to rootView so that it fills it in both directions. Any exception from
     * addView, such as one thrown for a child that already has a parent, is printed and not
     * rethrown.
     */
    private fun attachProfileView() {
        profileView?.parent?.let { parent ->
            (parent as ViewGroup).removeView(parent as View)
        }
        try {
            rootView.addView(profileView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Closes any overlay open in the profile view whenever the page is hidden.
     */
    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        profileView?.closeOverlay()
    }

    /**
     * Results are acted on only for the signed-in user's own profile with RESULT_OK. Capture,
     * password and email request codes re-enable chat. Every other code goes to
     * profileView.onMenuResult after the user is refreshed, and that path does not re-enable chat
     * here. Any other result only re-enables chat.
     */
    override fun deliverResult(req: Int, res: Int, data: Bundle?) {
        super.deliverResult(req, res, data)
        if (user.isMe && res == Activity.RESULT_OK) {
            if (req == EditProfilePage.REQ_CAPTURE || req == ChangePasswordPage.DEFAULT_MODE)
                ChatManager.getInstance().setCanShow(true)
            else if (req == ChangeEmailPage.REQUEST_CODE)
                ChatManager.getInstance().setCanShow(true)
            else {
                profileView?.run {
                    // Inside run, user resolves against the ProfileView receiver first and falls
                    // back to the fragment's property.
                    user = UserConfig.getUser()
                    onMenuResult(req, data)
                }
            }
            // When the business email from UserConfig is non-empty, the user is refreshed once
            // more after the branch above.
            if (!UserConfig.getProfile().bizInfo.email.isNullOrEmpty())
                profileView?.run {
                    user = UserConfig.getUser()
                }
        } else
            ChatManager.getInstance().setCanShow(true)
    }

    /**
     * Every time the page becomes visible it may refresh, rebuild or re-query the view, and it
     * re-enables chat.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()
        if (needsRefresh) {
            profileView?.query(true)
            needsRefresh = false
        }
        if (user.isBiz)
            // A business profile sends event "10" with the campaign id and ad identifier on each
            // visibility, not only on the first.
            EventApi2.sendEvent(user.id, "10", null, null, campaignId, 0,
                adIdentifier, null, null)
        // The view is rebuilt only when it exists but is not shown. A null profileView makes this
        // comparison false, so it is not rebuilt here and the own-profile query below does
        // nothing.
        if (profileView?.isShown == false) {
            profileView = ProfileView(this, userProfile, user.isBlock)
                    .also { it.id = R.id.profile_view }
            attachProfileView()
        } else if (user.isMe) {
            profileView?.query(false)
        }
        ChatManager.getInstance().setCanShow(true)
    }

    /**
     * Resets the shared toolbar and hides it while this page is active.
     */
    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    /**
     * Post actions from a PostCubePresenter are forwarded to the profile view.
     */
    override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
        profileView?.onClosePresenter(presenter, viewSource, data)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds the menu in one of two modes. When headerLoaded is set, only contact items appear and
     * the method returns early. Otherwise it shows the notification toggle and the actions for
     * other users' profiles.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Contact mode: call appears when a public phone exists and email when a business email
        // exists. The flag is then cleared so that the next open shows the normal menu. The early
        // return skips unregisterForContextMenu.
        if (profileView!!.headerLoaded) {
            if (!profile.publicInfo.phone.isNullOrEmpty()) {
                // Example: Menu.FIRST is 1, so this item gets id 7, and onContextItemSelected
                // subtracts Menu.FIRST to reach case 6.
                menu.add(menuGroup, Menu.FIRST + 6, 0, R.string.call)
            }
            if (!profile.bizInfo.email.isNullOrEmpty()) {
                menu.add(menuGroup, Menu.FIRST + 7, 0, R.string.email)
            }

            profileView!!.headerLoaded = false
            return
        } else if (!profileView!!.isUserBlocked && (user.isFollowing || !user.isPrivate)) {
            // The toggle is offered only when the user is not blocked and is either followed or
            // public. With post attention on it uses offset 9 and the "off" label, otherwise
            // offset 10 and the "on" label. Both are handled by the same branch.
            menu.add(menuGroup, Menu.FIRST + if (userProfile.relation.isPostAttention) 9
                                                    else 10, 0,
                if (userProfile.relation.isPostAttention) R.string.post_notification_off
                else R.string.post_notification_on
            )
        }
        if (!user.isMe) {
            if (!profileView!!.isUserBlocked)
                menu.add(menuGroup, Menu.FIRST + 1, 0, R.string.send_message)
            if (!user.isPrivate && !profileView!!.isUserBlocked)
                menu.add(menuGroup, Menu.FIRST + 2, 0, R.string.share)
            // Every item uses order 0, so insertion order decides the listing. A blocked user
            // shows unblock then report, and any other user shows report then block.
            if (profileView!!.isUserBlocked) {
                menu.add(menuGroup, Menu.FIRST + 5, 0, R.string.unblock)
                menu.add(menuGroup, Menu.FIRST + 3, 0, R.string.report)
            } else {
                menu.add(menuGroup, Menu.FIRST + 3, 0, R.string.report)
                menu.add(menuGroup, Menu.FIRST + 4, 0, R.string.block)
            }
        }
        // After the normal menu is built, profileView is unregistered, so it stops raising this
        // menu.
        if (profileView != null)
            unregisterForContextMenu(profileView!!)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Items from another group, or items selected while the fragment is not actively resumed,
        // are passed to super.
        if (menuGroup != item.groupId || !isActivelyResumed())
            return super.onContextItemSelected(item)

        when (item.itemId - Menu.FIRST) {
            1 -> {
                // When the login or terms check fails, the same selection is passed as a retry
                // action and the item is still consumed by returning true.
                if (!UserUtils.checkLoginTermsOkWithAction(requireContext(), this, { onContextItemSelected(item) })) {
                    Logger.debug(TAG, "checkLoginTerms false")
                    return true
                }
                Analytics.logEvent("OthersProfile_SendMessage")
                profileView?.sendMessage()

                return true
            }
            2 -> {
                if (!UserUtils.checkLoginTermsOkWithAction(requireContext(), this, { onContextItemSelected(item) })) {
                    Logger.debug(TAG, "checkLoginTerms false")
                    return true
                }
                Analytics.logEvent("OthersProfile_MoreShareClick")
                profileView?.shareProfile()
                return true
            }
            3 -> {
                Analytics.logEvent("OthersProfile_Report")
                UserUtils.reportUser(this, user)
                return true
            }
            4 -> {
                Analytics.logEvent("OthersProfile_MoreBlockClick")
                // The lambda given to the block dialog sends the local broadcast "ev.UserBlock"
                // with the parcel-wrapped user. Unblock below does the same with "ev.UserUnblock".
                BlockUtils.showBlockUserDialog(requireContext(), this, user, { LocalBroadcast.send(context, Intent("ev.UserBlock").putExtra("data", Parcels.wrap(user))) })
                return true
            }
            5 -> {
                Analytics.logEvent("OthersProfile_MoreUnBlockClick")
                BlockUtils.showUnblockUserDialog(requireContext(), this, user, true, { LocalBroadcast.send(context, Intent("ev.UserUnblock").putExtra("data", Parcels.wrap(user))) })
                return true
            }
            6 -> {
                Analytics.trackEvent("BizProfile", "call button")
                if (user.isBiz) {
                    Analytics.logEvent(if (user.isMe) "BP_ContactCallClick" else "OBP_ContactCallClick")
                } else {
                    Analytics.logEvent(if (user.isMe) "Profile_ContactCallClick" else "OthersProfile_ContactCall")
                }
                // The placement is sent only when a campaign id exists, and "" is sent otherwise.
                // The follow state is sent as 1 or 0. A second campaign-only event follows.
                EventApi2.sendEvent(user.id, "21", null, null, campaignId,
                    if (user.isFollowing) 1 else 0, adIdentifier,
                    if (TextUtils.isEmpty(campaignId)) "" else adPlacement,
                null)
                if (!TextUtils.isEmpty(campaignId)) {
                    EventApi2.sendEvent(user.id, "231", null, null, campaignId,
                        if (user.isFollowing) 1 else 0, adIdentifier, adPlacement,
                        null)
                }
                // The call starts only if CALL_PHONE is granted. With a country code of "+1" and a
                // phone of "5550100" the intent URI is "tel:+15550100", and a null part is treated
                // as "".
                val builder = PermissionRequest2.Builder(requireActivity())
                builder.addPermission(Manifest.permission.CALL_PHONE, R.string.permission_call_rationale)
                builder.request(object: PermissionRequest2.PermissionCallback {
                override fun onResult( results: Array < PermissionRequest2.PermissionResult >, denied: Boolean) {
                    // results[0] is the single permission added above. Nothing happens when it is
                    // denied.
                    if (results[0].granted) {
                        val fullNumber: String = String.format ("%s%s",
                            profile.publicInfo.countryCode ?: "",
                            profile.publicInfo.phone ?: "")
                        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$fullNumber")))
                    }
                }
            })
                return true
            }
            7 -> {
                Analytics.trackEvent("BizProfile", "email button")
                if (user.isBiz) {
                    Analytics.logEvent(if (user.isMe) "BP_ContactEmailClick" else "OBP_ContactEmailClick")
                } else {
                    Analytics.logEvent(if (user.isMe) "Profile_ContactEmailClick" else "OthersProfile_ContactEmail")
                }
                EventApi2.sendEvent(user.id, "23", null, null, campaignId,
                    if (user.isFollowing) 1 else 0, adIdentifier,
                    if (TextUtils.isEmpty(campaignId)) "" else adPlacement,
                null)
                if (!TextUtils.isEmpty(campaignId)) {
                    EventApi2.sendEvent(user.id, "233", null, null, campaignId,
                        if (user.isFollowing) 1 else 0, adIdentifier, adPlacement,
                        null)
                }
                // Opens a chooser for a mailto intent addressed to the business email, with an
                // empty subject and body.
                val googleEmail: Uri = Uri.fromParts("mailto", profile.bizInfo.email, null)
                val intent: Intent = Intent(Intent.ACTION_SENDTO, googleEmail)
                intent.putExtra(Intent.EXTRA_SUBJECT, "")
                intent.putExtra(Intent.EXTRA_TEXT, "")
                startActivity(Intent.createChooser(intent, "Send email..."))
                return true
            }
            // Only the "turn on" offset 10 logs analytics. toFollow is the opposite of the current
            // post-attention state.
            9, 10 -> {
                if (item.itemId - Menu.FIRST == 10)
                    Analytics.logEvent("OthersProfile_TurnonNotif")
                LoadingIndicator.show(context)
                val toFollow: Boolean = !userProfile.relation.isPostAttention

                // The loader is dismissed in every case. On success the local relation is flipped
                // to toFollow, and on failure or a false result a toast is shown.
                val whenSet = object: ApiCallback < Boolean? >(){
                override fun onCompleted( result: Boolean?) {
                    handleResult(result!!)
                }
                override fun onError( e: ResponseException) {
                    super.onError(e)
                    handleResult(false)
                }
                private fun handleResult(result: Boolean) {
                    LoadingIndicator.dismiss()
                    if (result)
                        userProfile.relation.setPostAttention(toFollow)
                    else
                        ToastUtils.show(activity)
                }
            }
                val action = object: Callback {
                override fun call() {
                    UserUtils.setPostAttention(requireContext(), user, toFollow).then(whenSet)
                }
            }
                // Turning notifications on for a user who is not yet followed follows that user
                // first and passes the action on to run afterwards. Otherwise the action runs at
                // once.
                if (toFollow && !user.isFollowing)
                    UserUtils.followUser(context, user, action)
                else
                    action.call()
                return true
            }
            else -> return super.onContextItemSelected(item)
        }
    }

    /**
     * Reads the arguments before onFragmentCreated. "data" gives the full UserProfile. "user_data"
     * then replaces only user, so it can differ from userProfile.user.
     */
    override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.debug("[onCreate] profilePage_test")
        val arg = arguments
        if (arg != null) {
            if (arg["data"] != null) {
                userProfile = Parcels.unwrap<UserProfile>(arg.getParcelable<Parcelable>("data"))
                user = userProfile.user
                profile = userProfile.profile
                relation = userProfile.relation
            }
            if (arg["user_data"] != null)
                user = Parcels.unwrap<User>(arg.getParcelable<Parcelable>("user_data"))
            campaignId = arg.getString("cmpId", "")
            adIdentifier = arg.getString("adId", "")
            adPlacement = arg.getString("adPlacement", "")
            fromPost = arg.getBoolean("isFromPost", false)
        }

        // The bottom navigation is hidden for pages opened from a post. An explicit
        // "isShowBottomTab" argument overrides that in either direction.
        isBottomNavigationShown = !fromPost
        if (arguments?.get("isShowBottomTab") != null)
            isBottomNavigationShown = arguments?.getBoolean("isShowBottomTab")!!
        UserPrefs.getInstance(requireContext())
    }
}
