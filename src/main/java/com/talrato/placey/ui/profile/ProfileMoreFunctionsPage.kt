/*
 * Shows the profile's "more functions" menu as a layered page that slides in from the right.
 * show() builds the page with a user and a places list, calls ChatManager setCanShow(false), and
 * starts the page for a result. onFragmentCreated links each menu row to analytics events and a
 * sub-page. It also sets the highlight badges, the business label and the share row from the user,
 * profile and prefs fields. A broadcast receiver and deliverResult update those fields and views
 * when other pages report changes. pendingBack turns a later back press into a finish with
 * RESULT_OK.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.base.ClickLock
import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talrato.app.util.RequestCode
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.account.LoginView
import com.talrato.placey.ui.biz.InsightWebActivity
import com.talrato.placey.ui.engineering.EngineeringPage
import com.talrato.placey.ui.invite.FindNewFriendPage
import com.talrato.placey.ui.profile.showroom.SavedPostsPage
import com.talrato.placey.ui.upgrade.UpgradeAccountFragment
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.ShareDialogUtils
import com.talrato.placey.util.UserUtils
import com.talrato.app.util.LocalityUtils
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.StorageClient
import com.talrato.sdk.UserConfig
import org.parceler.Parcels

class ProfileMoreFunctionsPage : LayerFragment(R.layout.profile_more_functions_page, false) {
    /**
     * Assigned in onCreate. The receiver and updateHighlights read it, so they must not run before
     * onCreate, or the lateinit access throws.
     */
    private lateinit var prefs: UserPrefs

    /**
     * All three start as snapshots of UserConfig taken when the page is constructed. show()
     * replaces user. user and profile are reloaded only by the account-details result, and
     * userProfile is never reloaded.
     */
    private var userProfile: UserProfile = UserConfig.getUserProfile()
    private var user: User = UserConfig.getUser()
    private var profile: Profile = UserConfig.getProfile()
    private var placeholderView: View? = null

    private var places: List<GeoInfo>? = null

    /**
     * Set when settings or edit profile returns RESULT_OK without an upgrade. From then on, back
     * finishes with RESULT_OK instead of the default handling.
     */
    private var pendingBack = false

    /**
     * Caches the inflated row, so the repeated onFragmentVisible calls add it to the layout only
     * once.
     */
    private var engineeringModeView: View? = null

    /**
     * Registered in onFragmentCreated for the two actions handled below.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                "ev.InvalidateProfileUidOrPassword" -> {
                    // The work touches requireView, so it is deferred through runWhenAdded rather
                    // than run directly in onReceive.
                    runWhenAdded {
                        // The hasExtra check matters because getBooleanExtra defaults to true
                        // here, so a missing extra would otherwise count as modified. Only the
                        // first matching flag is applied: an intent with both uidModified and
                        // passwordModified set to true updates only the uid.
                        if (intent.hasExtra("uidModified") && intent.getBooleanExtra("uidModified", true)) {
                            UserConfig.getProfile().privateInfo.uidModified = true

                            // Once the uid has changed, the edit badge stays only until its hint
                            // has been shown, which matches the rule in updateHighlights.
                            if (prefs.isEditProfileHintShown) {
                                requireView().findViewById<AppImageView>(R.id.highlightEditProfile).visibility = GONE
                            }
                        } else if (intent.hasExtra("passwordModified") && intent.getBooleanExtra("passwordModified", true)) {
                            UserConfig.getProfile().privateInfo.passwordModified = true
                        } else {
                            // When neither flag is set, all badges are recomputed from the current
                            // fields.
                            updateHighlights()
                        }
                    }
                }
                "ev.SyncUserProfile" -> {
                    if (intent.hasExtra("userProfile")) {
                        // Only user is replaced from the synced profile. profile and userProfile
                        // keep their earlier values.
                        val syncedProfile = Parcels.unwrap<UserProfile>(intent.getParcelableExtra<Parcelable>("userProfile"))
                        user = syncedProfile.user

                        // Refreshes the business label and share row visibility. The badges are
                        // not recomputed here.
                        updateBusinessViews()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = UserPrefs.getInstance(requireContext())
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()

        // Checked on every visibility change, so a mode enabled on another page shows its row when
        // the user returns here.
        if (UserPrefs.getInstance(requireContext()).isEngineeringModeEnabled()) {
            addEngineeringModeView()
        }
    }

    private fun addEngineeringModeView() {
        if (engineeringModeView == null) {
            // Inflated with no parent, so layout params are set explicitly: full width and 56dp
            // high.
            engineeringModeView = View.inflate(context, R.layout.profile_engineering_mode, null).apply {
                layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, DisplayUtils.dpToPx(56))
                setOnClickListener {
                    startFragment(EngineeringPage())
                }
            }
            // Appended after the existing rows in functionsView.
            requireView().findViewById<LinearLayout>(R.id.functionsView).addView(engineeringModeView)
        }
    }

    private fun setupActionBar() {
        val actionBar = requireView().findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.my_account)
        // Button 0 goes through onBackPressed, so the toolbar back button also follows
        // pendingBack.
        actionBar.setButtonClickListener(0) { onBackPressed() }
    }

    private fun updateHighlights() {
        placeholderView?.visibility = GONE

        // Edit badge: VISIBLE while the uid is unmodified. Once the uid is modified, it is GONE if
        // the hint was shown and VISIBLE otherwise.
        requireView().findViewById<AppImageView>(R.id.highlightEditProfile).visibility = if (profile.privateInfo.uidModified) {
            if (prefs.isEditProfileHintShown) GONE else VISIBLE
        } else {
            VISIBLE
        }

        // Account badge: a business user who has not seen the hint gets VISIBLE. A business user
        // who has seen it, or a non-business user with a modified password, gets INVISIBLE, which
        // keeps the row's spacing. Any other user gets VISIBLE. The same rule is repeated in
        // deliverResult, so both places must change together.
        requireView().findViewById<AppImageView>(R.id.highlightAccountDetails).visibility = if (user.isBiz && !prefs.isAccountDetailsHintShown) {
            VISIBLE
        } else if (user.isBiz || profile.privateInfo.passwordModified) INVISIBLE else VISIBLE
    }

    private fun updateBusinessViews() {
        requireView().findViewById<TextView>(R.id.textBusiness).setText(getString(if (user.isBiz) R.string.text_official_account else R.string.upgrade_to_businesses))

        // Private users cannot share their profile, so the row is removed from the layout.
        requireView().findViewById<RelativeLayout>(R.id.shareProfileView).visibility = if (user.isPrivate) GONE else VISIBLE
    }

    override fun onBackPressed(): Boolean {
        // Returning true reports the back press as handled after finishing with RESULT_OK.
        return if (pendingBack) {
            finishFragment(RESULT_OK)
            true
        } else super.onBackPressed()
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        // Screen names are fixed at creation. The click handlers below read user.isBiz each time,
        // so a later user update changes their events.
        setScreenName(if (user.isBiz) "BP_HamburgerView" else "ProfileHamburgerView")
        Analytics.track(if (user.isBiz) "BP_HamburgerMain" else "Profile_Hamburger_View")

        registerAlwaysReceiver(broadcastReceiver, "ev.InvalidateProfileUidOrPassword", "ev.SyncUserProfile")

        setupActionBar()
        updateHighlights()

        updateBusinessViews()

        requireView().findViewById<RelativeLayout>(R.id.upgradeBusinessView).setOnClickListener {
            Analytics.track(if (user.isBiz) "BP_Hamburger_OfficialAccount" else "Profile_Hamburger_UpgradeAccount")

            // Business users open the official account page directly. Others start the upgrade
            // flow for a result, and its RESULT_OK closes this page in deliverResult.
            if (user.isBiz) startFragment(OfficialAccountPage()) else startFragmentForResult(UpgradeAccountFragment(), UpgradeAccountFragment.REQUEST_CODE, null)
        }

        requireView().findViewById<RelativeLayout>(R.id.addFriendsView).setOnClickListener(View.OnClickListener { v -> ClickLock.tryLock(v) {
            Analytics.track(if (user.isBiz) "BP_Hamburger_FindFriend" else "Profile_Hamburger_FindFriend")
            if (user.isBiz) {
                Analytics.track("BP_Hamburger_FindFriendMain")
            }

            startFragment(FindNewFriendPage())
        } })

        requireView().findViewById<RelativeLayout>(R.id.accountDetailsView).setOnClickListener {
            Analytics.track(if (user.isBiz) "BP_Hamburger_AccountDetails" else "Profile_Hamburger_AccountDetails")

            // The TIMEZONE_REQUEST_CODE result reloads user and profile and recomputes the account
            // badge.
            startFragmentForResult(AccountDetailPage(), AccountDetailPage.TIMEZONE_REQUEST_CODE, null)
        }

        requireView().findViewById<RelativeLayout>(R.id.shareProfileView).setOnClickListener {
            // If the login or terms check fails, the click stops here. The action passed to the
            // check clicks the share row again, so the share flow reruns through this same
            // listener.
            if (!UserUtils.checkLoginTermsOkWithAction(requireContext(), this) { requireView().findViewById<RelativeLayout>(R.id.shareProfileView).performClick() }) {
                Logger.log(TAG, "checkLoginTerms false")
                return@setOnClickListener
            }

            Analytics.trackEvent("Share", "ShareProfile")
            Analytics.track(if (user.isBiz) "BP_Hamburger_Share" else "Profile_Hamburger_ShareClick")
            Analytics.trackScreen(if (user.isMe) "Profile_Hamburger_ShareView" else "ProfileShareView_Other")

            // Shares the userProfile snapshot taken at construction, not the user field that the
            // receiver may have replaced.
            val account = ShareDialogUtils.ShareContent2(requireContext(), "profile", profile = userProfile)
            ShareDialogUtils.showShareDialog(this@ProfileMoreFunctionsPage, account, ShareDialogUtils.ShareFrom.FROM_OTHER, null)
        }

        requireView().findViewById<RelativeLayout>(R.id.savedCollectionsView).setOnClickListener {
            Analytics.trackEvent("ProfileNav", "SavedCollection")
            Analytics.track(if (user.isBiz) "BP_Hamburger_SavedPosts" else "Profile_Hamburger_SavedPosts")
            if (user.isBiz) {
                Analytics.track("BP_Hamburger_SavedCollectionsMain")
            }

            SavedPostsPage.show(this@ProfileMoreFunctionsPage)
        }

        requireView().findViewById<RelativeLayout>(R.id.insightView).apply {
            visibility = if (user.isBiz) VISIBLE else GONE
            setOnClickListener(View.OnClickListener { v -> ClickLock.tryLock(v) {
                Analytics.track(if (user.isBiz) "BP_Hamburger_Insight" else "Profile_Hamburger_Insights")
                if (user.isBiz) {
                    Analytics.track("BP_Hamburger_InsightMain")
                }

                val env = StorageClient.getInstance(requireContext())
                // Picks the production or non-production insights URL from the storage
                // environment, then formats the locale language into it.
                val urlResId = if (env.isProduction()) R.string.url_insights_profile_prod else R.string.url_insights_profile
                InsightWebActivity.Launcher.launch(requireActivity(), getString(urlResId, LocalityUtils.getLocaleLanguage()), getString(R.string.insights))
            } })
        }

        requireView().findViewById<ImageView>(R.id.mapboxLogoImageView).setOnClickListener(View.OnClickListener { v -> ClickLock.tryLock(v) { MapboxLogoHandler(requireContext()).onClick(requireView().findViewById<ImageView>(R.id.mapboxLogoImageView)) } })
        // The logo is hidden right after its listener is attached, so the listener fires only if
        // something makes the logo visible again.
        requireView().findViewById<ImageView>(R.id.mapboxLogoImageView).visibility = GONE

        requireView().findViewById<RelativeLayout>(R.id.settingView).setOnClickListener(View.OnClickListener { v -> ClickLock.tryLock(v) {
            Analytics.trackEvent("Profile", "ProfileSettingClick")
            Analytics.track(if (user.isBiz) "BP_Setting" else "Profile_Setting")

            // Without a connection the click does nothing, apart from its analytics events.
            if ( NetworkUtils.isConnected(context)) {
                startFragmentForResult(ProfileSettingsPage(), ProfileSettingsPage.REQUEST_CODE, null)
            }
        } })

        requireView().findViewById<RelativeLayout>(R.id.editProfileView).setOnClickListener(View.OnClickListener { v -> ClickLock.tryLock(v) {
            Analytics.track(if (user.isBiz) "BP_Hamburger_EditProfile" else "Profile_Hamburger_EditProfile")

            // cursor_index 0 is passed to the edit page in its arguments.
            startFragmentForResult(EditProfilePage(), EditProfilePage.REQ_CAPTURE, Bundle().apply {
                putInt("cursor_index", 0)
            })
        } })

        requireView().findViewById<AppTextView>(R.id.switchAccountTextView).setOnClickListener {
            LoginView.showSelf(this@ProfileMoreFunctionsPage
                , LoginView.MODE_SWITCH_ACCOUNT
                , {}
                , { LoginView.dismissIfShown() }
            )

            Analytics.track(if (user.isBiz) "BP_Hamburger_SwitchAccount" else "Profile_Hamburger_SwitchAccount")
        }

        updateHighlights()
    }

    override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.deliverResult(requestCode, resultCode, data)

        // Settings or edit profile returned RESULT_OK. If UpgradeAccount is true, the page closes.
        // Otherwise pendingBack is set and share visibility is recomputed. For example, a user who
        // just turned private gets GONE on return.
        if ((requestCode == ProfileSettingsPage.REQUEST_CODE || requestCode == EditProfilePage.REQ_CAPTURE) && resultCode == RESULT_OK) {
            // getBoolean returns false for a missing key anyway, so the null check only guards
            // against a value stored under another type.
            if (data?.get("UpgradeAccount") != null && data.getBoolean("UpgradeAccount")) {
                finish()
            } else {
                pendingBack = true

                runWhenAdded {
                    // Reads the global UserConfig user rather than the local field, since the
                    // local field may be stale after settings changed privacy.
                    requireView().findViewById<RelativeLayout>(R.id.shareProfileView).visibility = if (UserConfig.getUser().isPrivate) GONE else VISIBLE
                }
            }
        } else if (requestCode == UpgradeAccountFragment.REQUEST_CODE && resultCode == RESULT_OK) {
            // A completed upgrade closes this page, using the slide-out animation from finish().
            finish()
        } else if (requestCode == AccountDetailPage.TIMEZONE_REQUEST_CODE && resultCode == RESULT_OK) {
            runWhenAdded {
                // Reloads both fields from the global config, so later clicks and badges see the
                // updated account.
                UserConfig.getUserProfile().also {
                    user = it.user
                    profile = it.profile
                }

                if(user.isBiz && !prefs.isAccountDetailsHintShown) {
                    requireView().findViewById<AppImageView>(R.id.highlightAccountDetails).visibility = VISIBLE
                } else if (user.isBiz || profile.privateInfo.passwordModified) {
                    requireView().findViewById<AppImageView>(R.id.highlightAccountDetails).visibility = INVISIBLE
                } else {
                    requireView().findViewById<AppImageView>(R.id.highlightAccountDetails).visibility = VISIBLE
                }
            }
        }
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.hideTitle()
        toolbar.clearMenu()
        // The page draws its own HapticActionBar, so the shared toolbar is emptied here.
        toolbar.setNavigationEnabled(false)
    }

    override fun finish() {
        // Slides out to the right, mirroring the slide_in_right enter animation set in show().
        super.finishWithAnimation(R.anim.none, R.anim.slide_out_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every activity result on to the social network service, after the base class has
        // handled it.
        ServiceRegistry.getInstance(
            context
        ).socialNetworkService.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private val TAG = ProfileMoreFunctionsPage::class.java.simpleName

        /**
         * Generated once, on first use, and reused for every show() call, so the caller can match
         * this page's result.
         */
        val REQUEST_CODE by lazy { RequestCode.generate() }

        fun show(fragment: LayerFragment, places: List<GeoInfo>, user: User) {
            // Called before the page is started.
            ChatManager.getInstance().setCanShow(false)

            val page = ProfileMoreFunctionsPage()
            page.places = places
            // Replaces the user snapshot taken at construction. profile still comes from
            // UserConfig.
            page.user = user

            val layerConfig = LayerFragment.FragmentConfig().apply {
                enterAnim = R.anim.slide_in_right
                exitAnim = R.anim.none
            }

            fragment.startFragmentForResult(page, REQUEST_CODE, null, layerConfig)
        }
    }

}
