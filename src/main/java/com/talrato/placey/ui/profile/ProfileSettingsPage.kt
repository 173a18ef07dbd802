/*
 * Shows the profile settings screen. Its rows open the account detail page and the support page,
 * and its log-out row asks for confirmation before signing the user out. onCreate copies the user
 * profile from UserConfig into three lateinit fields, and the click handlers set up in
 * onFragmentCreated read those fields later, so onCreate must run first. Confirming log-out resets
 * the service registry and wipes WebView storage and cookies on the main thread. It then starts a
 * background task that empties the cache folders and stops publishing, and whose completion logs
 * out and shows the login view.
 */
package com.talrato.placey.ui.profile

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebStorage
import android.widget.RelativeLayout
import android.widget.TextView
import com.talrato.app.util.RequestCode
import com.talrato.app.util.BackgroundTask
import com.talrato.app.log.Logger
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.ui.account.LoginView
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.publish.service.PublishService
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.UserConfig

class ProfileSettingsPage : LayerFragment(R.layout.profile_settings_page) {

    /**
     * These three are assigned in onCreate from UserConfig.getUserProfile(). Reading any of them
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mUserProfile: UserProfile
    private lateinit var mUser: User
    private lateinit var mProfile: Profile

    private fun setupActionBar() {
        // This needs the inflated view, which is why it is called from onFragmentCreated and not
        // from onCreate. Button index 0 runs onBackPressed.
        val actionBar = requireView().findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.settings)
        actionBar.setButtonClickListener(0) { onBackPressed() }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        setupActionBar()

        requireView().findViewById<RelativeLayout>(R.id.userSettings).setOnClickListener {
            // Each event name has two variants chosen by isBiz: the BP_ name when it is true and
            // the Profile_ name otherwise. The same split applies to every event on this page.
            Analytics.logEvent(if (mUser.isBiz) "BP_Setting_UserSettings" else "Profile_Setting_UserSettings")
            startFragment(AccountDetailPage())
        }

        requireView().findViewById<RelativeLayout>(R.id.support).setOnClickListener {
            Analytics.logEvent(if (mUser.isBiz) "BP_Setting_Support" else "Profile_Setting_Support")
            startFragment(SupportPage())
        }

        requireView().findViewById<TextView>(R.id.logOut).setOnClickListener { view ->
            Analytics.logEvent(if (UserConfig.getUser().isBiz) "BP_SettingLogOut" else "Profile_SettingLogOut")

            // When needSafegaurd() is true, the second confirmation wording is used. Either format
            // string is filled with the current user's uid.
            val messageFormat = if (mProfile.privateInfo.needSafegaurd()) R.string.logout_confirm2 else R.string.logout_confirm
            val message = String.format(getString(messageFormat), UserConfig.getUser().uid)

            val builder = ConfirmDialog.ConfirmDialogBuilder(view.context)
            builder.setMessage(message)
            builder.setMessageColor(R.color.label_l1)

            builder.setPositiveText(R.string.confirm_log_out)
            builder.setPositiveTextColor(R.color.primary_p2)
            builder.setPositiveBackgroundColor(R.color.primary_light_p1)
            // The order matters. The registry reset and clearSessionData run synchronously, and
            // then clearCache only queues its task. As a result, the dialog is dismissed before
            // the cache deletion and logout have finished.
            builder.setPositiveListener(object : ConfirmDialog.ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    ServiceRegistry.getInstance(context).reset()

                    Analytics.logEvent(if (UserConfig.getUser().isBiz) "BP_SettingLogOut_Sure" else "Profile_SettingLogOut_Sure")
                    ServiceRegistry.getInstance(context).reset()
                    clearSessionData()
                    // Passing true makes onPostExecute log out and show the login page after the
                    // background deletion finishes.
                    clearCache(true)

                    dialog?.dismiss()
                }
            })
            builder.setNegativeText(R.string.keep_log_in)
            builder.setNegativeTextColor(R.color.primary_p2)
            builder.setNegativeBackgroundColor(R.color.primary_light_p1)
            // Declining only logs the event and closes the dialog. No session or cache data is
            // touched.
            builder.setNegativeListener(object : ConfirmDialog.ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    Analytics.logEvent(if (UserConfig.getUser().isBiz) "BP_SettingLogOut_No" else "Profile_SettingLogOut_No")
                    dialog?.dismiss()
                }
            })
            builder.show()
        }
    }

    /**
     * The anonymous task keeps a reference to this page, because onPostExecute calls runWhenAdded
     * on it. That reference is what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private fun clearCache(clearLocal: Boolean) {
        object : BackgroundTask<Void, Void, Void, Context>(context) {
            override fun doInBackground(refer: Context?, vararg params: Void?): Void? {
                // The three cache folders are emptied in every case. Publishing is stopped only
                // when refer is non-null.
                FileSystem.deleteContents(FileSystem.videoCacheDir)
                FileSystem.deleteContents(FileSystem.tempDir)
                FileSystem.deleteContents(FileSystem.getCacheDir())

                if (refer != null) {
                    // Queued uploads are cancelled, the publisher is cleared, and then the publish
                    // service is stopped, so no publishing work keeps running after its files are
                    // deleted.
                    Publisher.getInstance(refer).cancelAll()
                    Publisher.clear()
                    PublishService.stopAll(refer)
                }
                return null
            }

            override fun onPostExecute(refer: Context?, result: Void?) {
                // The indicator shown in onPreExecute is dismissed here, whether or not clearLocal
                // is set.
                LoadingIndicator.dismiss()
                Logger.debug(TAG, "ProfileSettingsPage clearCache $clearLocal")

                if (clearLocal) {
                    ServiceRegistry.getInstance(refer).logout()
                    Logger.debug(TAG, "ProfileSettingsPage clearLocalDataAndLogout done $this")
                    // The task can finish after this page is detached. runWhenAdded holds the
                    // login page until it is attached again.
                    this@ProfileSettingsPage.runWhenAdded {
                        LoginView.showSelf(this@ProfileSettingsPage, LoginView.MODE_LOGOUT, {}, {})
                    }
                }
            }

            override fun onPreExecute(context: Context?) {
                LoadingIndicator.show(context)
            }
        }.execute()
    }

    private fun clearSessionData() {
        // Any exception from the WebView classes is caught and printed, so the rest of the log-out
        // flow still runs when web data cannot be cleared.
        try {
            val sdkInt = Build.VERSION.SDK_INT
            // WebStorage data is left untouched on SM-J510FN running API 24-25
            if (Build.MODEL != "SM-J510FN" || sdkInt !in 24..25) {
                WebStorage.getInstance().deleteAllData()
            }

            // On API 22 and up, cookies are removed and then flushed to storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Logger.debug("Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1)
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {
                // Below API 22, all cookies and session cookies are removed between startSync and
                // stopSync, and a final sync() writes the change.
                Logger.debug("Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1)
                val cookieSyncMngr = CookieSyncManager.createInstance(context)
                cookieSyncMngr.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        // The shared toolbar is reset and hidden because this page draws its own HapticActionBar.
        toolbar.reset()
        toolbar.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This keeps the bottom navigation hidden while this page is shown.
        isBottomNavigationShown = false

        // These are loaded here, before onFragmentCreated wires the handlers that read them.
        mUserProfile = UserConfig.getUserProfile()
        mProfile = mUserProfile.profile
        mUser = mUserProfile.user

        // The screen name follows the same isBiz split as the events.
        setScreenName(if (UserConfig.getUser().isBiz) "BP_SettingView" else "ProfileSettingView")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = ProfileSettingsPage::class.java.simpleName

        /**
         * The request code this page is started with; assigned once, when the companion object is
         * initialised.
         */
        @JvmField
        val REQUEST_CODE = RequestCode.generate()
    }
}
