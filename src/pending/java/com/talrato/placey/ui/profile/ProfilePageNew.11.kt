package com.talrato.placey.ui.profile

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import com.talrato.app.log.AppLogger
import com.talrato.app.util.Callback
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FragmentLookup
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.config.AppConfig
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostListPage
import com.talrato.placey.ui.profile.view.StickyNestedLayout
import com.talrato.placey.ui.upgrade.UpgradeAccountFragment
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.util.ViewAnimations
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.styled.NotificationBoard
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.EventApi2
import org.parceler.Parcels

class ProfilePageNew : LayerFragment(), PostCubePresenter.OnPostActionListener {
    private var shouldTrackBizMain = false

    private var trackingSource: String? = null
    private var entryPageId: String? = null
    private var entryPageName: String? = null

    var blocked = false
    private var specialTrigger = false

    private var flagged = false

    private var currentPosition = 0

    private var contentView: View? = null
    /**
     * _user and _profile are read out of this object at construction, so a new UserProfile must
     * already carry a user and a profile.
     */
    private var _userProfile: UserProfile = UserProfile()
    var _user: User = _userProfile.user!!
    private var _profile: Profile = _userProfile.profile!!
    private lateinit var initialProfile: Profile
    private var stories: List<UserStory>? = null

    private val contextMenuGroupId = 0

    @JvmField
    val posts2: MutableList<Post> = ArrayList()

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    private val myBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Each path re-enables chat, which the launching methods turned off, except an unmatched
     * request code on one's own profile with RESULT_OK. Only that own-profile, RESULT_OK case
     * reloads from UserConfig.
     */
    override fun deliverResult(requestCode: Int, resultCode: Int, bundle: Bundle?) {
        super.deliverResult(requestCode, resultCode, bundle)
        if (_user.isMe && resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                EditProfilePage.requestCodeDefault,
                ChangePasswordPage.DEFAULT_MODE -> ChatManager.getInstance().setCanShow(true)

                ChangeEmailPage.REQUEST_CODE -> {
                    ChatManager.getInstance().setCanShow(true)
                    // _userProfile, _user and _profile must be reassigned together, or _user and
                    // _profile keep pointing into the old profile. The !! calls throw if
                    // UserConfig holds no profile.
                    _userProfile = UserConfig.userProfile!!
                    _user = _userProfile.user!!
                    _profile = _userProfile.profile!!
                    refreshUserFields()
                }

                ProfileMoreFunctionsPage.requestCode, ProfileSettingsPage.REQUEST_CODE -> {
                    ChatManager.getInstance().setCanShow(true)
                    _userProfile = UserConfig.userProfile!!
                    _user = _userProfile.user!!
                    _profile = _userProfile.profile!!
                    refreshUserFields()
                    updateCompleteInfo()
                    invalidateToolbar()
                }
                DISPLAY_VIDEO_IN_GALLERY -> queryVideos(true)
                REQUEST_GET_EDIT_VIDEO_URL_FOR_CHASING -> {
                    // A failed download is only printed, and the page stays as it was.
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
                UpgradeAccountFragment.isDebug -> ChatManager.getInstance().setCanShow(true)

                AccountDetailPage.TIMEZONE_REQUEST_CODE -> {
                    ChatManager.getInstance().setCanShow(true)
                    _userProfile = UserConfig.userProfile!!
                    _user = _userProfile.user!!
                    _profile = _userProfile.profile!!
                }
            }
        } else ChatManager.getInstance().setCanShow(true)
    }

    fun openAccountDetail() {
        startFragment(AccountDetailPage(), AccountDetailPage.TIMEZONE_REQUEST_CODE, null)
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()

        // The flag lives in the companion, so any code can request a refetch. It is cleared after
        // one refresh, so later visibility changes do not refetch.
        if (pendingRefreshOnResume) {
            queryUserData(true)
            pendingRefreshOnResume = false
        }

        // This event fires every time a business profile becomes visible, not only the first time.
        if (_user.isBiz) {
            EventApi2.sendEvent(_user.id, "10", null, null, trackingSource, 0, entryPageId, null, null)
        }
        setRefreshing(false)
        ChatManager.getInstance().setCanShow(true)

        context?.apply {
            // The main tab bar and title chrome are restored only for a logged-in user.
            if (AppConfig.INSTANCE[this].isLoggedIn) {
                MainActivity.tabBar?.visibility = View.VISIBLE
                MainActivity.titleView?.visibility = View.VISIBLE
                MainActivity.subtitleView?.visibility = View.VISIBLE
                MainActivity.leftIcon?.visibility = View.VISIBLE
                MainActivity.rightIcon?.visibility = View.VISIBLE
            }
        }

        // Tracked once per arming of the flag, then cleared.
        if (shouldTrackBizMain) {
            Analytics.track("BP_Main")
            shouldTrackBizMain = false
        }
    }

    internal fun openChangePassword() {
        val bundle = Bundle()
        // The password-modified flag is passed under "isResetPwd". The !! throws without a cached
        // profile.
        bundle.putBoolean("isResetPwd", UserConfig.profile!!.privateInfo.passwordModified)
        // Chat is hidden while the child page is open and re-enabled in deliverResult.
        ChatManager.getInstance().setCanShow(false)
        startFragment(
                ChangePasswordPage(),
            ChangePasswordPage.DEFAULT_MODE,
            bundle)
    }

    internal fun openEditProfile() {
        ChatManager.getInstance().setCanShow(false)
        val bundle = Bundle()
        bundle.putInt("cursor_index", 0)
        startFragment(
                EditProfilePage(),
            EditProfilePage.requestCodeDefault,
            bundle)
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    /**
     * Each overlay is closed only when shown. Lookups are null-safe, since the view may not exist
     * yet.
     */
    fun hidePopups() {
        val popupView = contentView
        if (popupView != null && popupView.isShown) {
            showContentView(false)
        }
        val uploadTip = view?.findViewById<NotificationBoard>(R.id.uploadTip)
        if (uploadTip != null && uploadTip.isShowing()) {
            uploadTip.dismiss()
        }
        val completeAccountDetail = view?.findViewById<FrameLayout>(R.id.viewCompleteAccountDetail)
        if (completeAccountDetail != null && completeAccountDetail.isShown) {
            showCompleteAccountDetail(false)
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Only items from this page's group are handled, and only while actively resumed.
        // Everything else goes to the superclass.
        if (contextMenuGroupId != item.groupId || !isActivelyResumed) {
            return super.onContextItemSelected(item)
        }
        when (item.itemId) {
            2 -> {
                // The lambda re-runs this item once the login or terms check is satisfied. The
                // item is consumed whether or not the check passes.
                if (!UserUtils.checkLoginTermsOkWithAction(requireContext(), this, { onContextItemSelected(item) })) {
                    AppLogger.info(ProfilePage.TAG, "checkLoginTerms false")
                    return true
                }
                Analytics.track("OthersProfile_SendMessage")
                openMessage()
                return true
            }
            3 -> {
                if (!UserUtils.checkLoginTermsOkWithAction(requireContext(), this, { onContextItemSelected(item) })) {
                    AppLogger.info(TAG, "checkLoginTerms false")
                    return true
                }
                Analytics.track("OthersProfile_MoreShareClick")
                shareProfile()
                return true
            }
            4 -> {
                Analytics.track("OthersProfile_Report")
                UserUtils.reportUser(this, _user)
                return true
            }
            5 -> {
                Analytics.track("OthersProfile_MoreBlockClick")
                BlockUtils.showBlockUserDialog(requireContext(), this, _user, {
                    startActivitySafely(Intent("ev.UserBlock").putExtra("data", Parcels.wrap(_user)))
                })
                return true
            }
            6 -> {
                Analytics.track("OthersProfile_MoreUnBlockClick")
                BlockUtils.showUnblockUserDialog(requireContext(), this, _user, true, {
                    startActivitySafely(Intent("ev.UserUnblock").putExtra("data", Parcels.wrap(_user)))
                })
                return true
            }
            7 -> {
                Analytics.trackEvent("BizProfile", "call button")
                if (_user.isBiz) {
                    Analytics.track(if (_user.isMe) "BP_ContactCallClick" else "OBP_ContactCallClick")
                } else {
                    Analytics.track(if (_user.isMe) "Profile_ContactCallClick" else "OthersProfile_ContactCall")
                }
                // send call event for biz
                EventApi2.sendEvent(_user.id, "21", null, null, trackingSource, if (_user.isFollowing) 1 else 0, entryPageId, if (TextUtils.isEmpty(trackingSource)) "" else entryPageName, null)
                if (!TextUtils.isEmpty(trackingSource)) {
                    EventApi2.sendEvent(_user.id, "231", null, null, trackingSource, if (_user.isFollowing) 1 else 0, entryPageId, entryPageName, null)
                }

                // The call starts only after CALL_PHONE is granted. results[0] is that permission
                // because it is the only one added.
                val permissionRequest = PermissionRequest2.Builder(requireActivity())
                permissionRequest.addPermission(Manifest.permission.CALL_PHONE,
                        R.string.permission_call_rationale)
                permissionRequest.setCallback(PermissionRequest2.PermissionCallback { results, _ ->
                    if (results[0].granted) {
                        // Country code and phone are joined with missing parts treated as empty,
                        // for example "+1" and "5550100" give "tel:+15550100".
                        val tel = String.format("%s%s", _profile.publicInfo.countryCode ?: "", _profile.publicInfo.phone ?: "")
                        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel))
                        startActivity(intent)
                    }
                })
                return true
            }
            8 -> {
                Analytics.trackEvent("BizProfile", "email button")
                if (_user.isBiz) {
                    Analytics.track(if (_user.isMe) "BP_ContactEmailClick" else "OBP_ContactEmailClick")
                } else {
                    Analytics.track(if (_user.isMe) "Profile_ContactEmailClick" else "OthersProfile_ContactEmail")
                }

                EventApi2.sendEvent(_user.id, "23", null, null, trackingSource, if (_user.isFollowing) 1 else 0, entryPageId, if (TextUtils.isEmpty(trackingSource)) "" else entryPageName, null)
                if (!TextUtils.isEmpty(trackingSource)) {
                    EventApi2.sendEvent(_user.id, "233", null, null, trackingSource, if (_user.isFollowing) 1 else 0, entryPageId, entryPageName, null)
                }

                // The mailto URI carries the business email, and the chooser lets the user pick
                // the mail app. Subject and body start empty.
                val uri = Uri.fromParts("mailto", _profile.bizInfo.email, null)
                val it = Intent(Intent.ACTION_SENDTO, uri)
                it.putExtra(Intent.EXTRA_SUBJECT, "")
                it.putExtra(Intent.EXTRA_TEXT, "")
                startActivity(Intent.createChooser(it, "Send email..."))
                return true
            }
            // Both ids toggle post notifications. Only 11 is tracked.
            10, 11 -> {
                if (item.itemId == 11) {
                    Analytics.track("OthersProfile_TurnonNotif")
                }
                LoadingIndicator.show(context)
                // The new state is the opposite of the current one. The !! throws when no relation
                // is loaded.
                val enable = !_userProfile.relation!!.isPostAttention
                val apiCallback = ApiCallback { result ->
                    LoadingIndicator.hide()
                    // The local flag changes only when the server reports success.
                    if (result as Boolean) _userProfile.relation!!.isPostAttention = enable
                    else DialogBuilder.showError(activity)
                }
                val action = Callback { UserUtils.setPostAttention(requireContext(), _user, enable).then(apiCallback) }

                // Turning notifications on for a user not yet followed follows first, then runs
                // the toggle.
                if (enable && !_user.isFollowing) {
                    UserUtils.followUser(context, _user, action)
                } else action.call()
                return true
            }
            else -> return super.onContextItemSelected(item)
        }
    }

    override fun onPostAction(presenter: PostCubePresenter<*, *>?, viewSource: String, data: Bundle) {
        // A null current_item skips all scrolling, and the page closes from the root layout's
        // rect.
        val item: Any? = Parcels.unwrap(data.getParcelable<Parcelable>("current_item"))
        AppLogger.info(TAG, "onClosePresenter [$this] $viewSource: $item")

        when (viewSource) {
            "profile_all_videos" -> {
                if (item != null) {
                    val index = posts2.indexOf(item as Post)
                    // The index is taken relative to currentPosition. A post above that position
                    // gives a negative value and scrolls the grid upward.
                    val realIndex = index - currentPosition
                    // Cell height is half the screen width minus 1.5 px, scaled by 1.37. On a 1080
                    // px wide screen that is (540 - 1.5) * 1.37 = 736.375, so 736 px. The grid is
                    // then scrolled by realIndex * 736 / 2, for example 1472 px at realIndex 4.
                    // The multiply happens before the integer divide, so realIndex 3 gives 1104
                    // and not 1101.
                    val cellWidth = (DisplayUtils.screenWidth() / 2 - 1.5f) * 1.37f
                    val rect = Rect()
                    getCurrentGridRecyclerView()?.getGlobalVisibleRect(rect)
                    val nestedLayout = view?.findViewById<StickyNestedLayout>(R.id.nestedLayout)
                    // The outer sticky layout is scrolled by the grid's top first, so the grid is
                    // pinned before its own scroll is applied.
                    nestedLayout?.scrollBy(0, rect.top)
                    getCurrentGridRecyclerView()?.scrollBy(0, realIndex * cellWidth.toInt() / 2)

                    // there is a post delay to wait for scrolling complete before take the real visual rect
                    postAction {
                        // If the cell is still not laid out after scrolling, the close animation
                        // starts from the whole root layout instead.
                        val cell = findVideoItem(item) ?: rootLayout
                        if (cell != null) {
                            val visibleRect = Rect()
                            cell.getGlobalVisibleRect(visibleRect)
                            val fragment = FragmentLookup.findFragment(hostFragmentManager, PostListPage.TAG) as PostListPage?
                            if (fragment != null)
                                ViewAnimations.closeVideoPageFromRect(this@ProfilePageNew, fragment, visibleRect, null)
                        }
                    }
                } else {
                    val rect = Rect()
                    rootLayout?.getGlobalVisibleRect(rect)
                    val fragment = FragmentLookup.findFragment(hostFragmentManager, PostListPage.TAG) as PostListPage?
                    if (fragment != null)
                        ViewAnimations.closeVideoPageFromRect(this, fragment, rect, null)
                }
            }
            else -> {
                // Other sources close the presenter without animating back to a grid cell.
                presenter?.close(this, view)
                AppLogger.warn(TAG, "onClosePresenter: cannot find any matched item: $item")
            }
        }
    }

    /**
     * This is the same as openEditProfile, except that it tracks the edit and opens the editor at
     * the given cursor.
     */
    fun openEditProfileAt(cursorIndex: Int){
        Analytics.track(if (_user.isBiz) "BP_EditProfile" else "Profile_EditProfile")
        ChatManager.getInstance().setCanShow(false)
        val bundle = Bundle()
        bundle.putInt("cursor_index", cursorIndex)
        startFragment(
            EditProfilePage(),
            EditProfilePage.requestCodeDefault,
            bundle)
    }

    companion object {
        private val TAG = ProfilePageNew::class.java.simpleName

        private const val DISPLAY_VIDEO_EDIT_AS_CHASING = 4097
        private const val DISPLAY_VIDEO_EDIT_AS_REPLACING = 4098
        const val DISPLAY_VIDEO_IN_GALLERY = 4097
        const val REQUEST_GET_EDIT_VIDEO_URL_FOR_CHASING = 8193
        const val REQUEST_GET_EDIT_VIDEO_URL_FOR_REPLACING = 8194

        /**
         * This is static, so it persists across instances. It is consumed in onFragmentVisible.
         */
        @JvmField
        var pendingRefreshOnResume: Boolean = false
    }

    interface PostsCallback {
        fun onPostsLoaded(posts: List<Post>)
    }
}
