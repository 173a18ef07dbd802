/*
 * Builds the support screen of the profile section. Once the view exists, onFragmentCreated wires
 * each row to an action: sending feedback, opening the about page or help center, rating the app
 * in a store, clearing caches, or unlocking engineering mode. Cache clearing goes through a
 * confirmation popup into clearCache. Its task shows a loading indicator, empties three
 * directories and then dismisses the indicator. The version row keeps its own tap counter inside
 * its listener, and onCreate picks the analytics screen name from the current user.
 */
package com.talrato.placey.ui.profile

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.app.util.BackgroundTask
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.account.LoginView
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.ui.common.BrowserActivity
import com.talrato.placey.util.AppInfo
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.FeedbackReporter
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.UserConfig

/**
 * The layout is handed to LayerFragment. Every lookup here uses requireView, so it only works once
 * the view exists, as in onFragmentCreated.
 */
class SupportPage : LayerFragment(R.layout.profile_support_page) {

    companion object {
        private val TAG = SupportPage::class.java.simpleName
    }

    private fun setupActionBar() {
        val actionBar = requireView().findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.support)
        // The action bar's button at index 0 acts as back navigation.
        actionBar.setButtonClickListener(0, View.OnClickListener {
            onBackPressed()
        })
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        setupActionBar()

        requireView().findViewById<TextView>(R.id.textviewFeedback).setOnClickListener {
            FeedbackReporter.create(context)
        }

        requireView().findViewById<RelativeLayout>(R.id.viewAbout).setOnClickListener {
            startFragment(AboutPage(), null)
        }

        requireView().findViewById<TextView>(R.id.textviewHelpCenter).setOnClickListener {
            BrowserActivity.launchUrl(requireActivity(), getString(R.string.url_helpcenter))
        }

        requireView().findViewById<TextView>(R.id.textviewRateLorvilio).setOnClickListener {
            // Rating is refused with a toast when offline, before any intent is built.
            if (!NetworkUtils.isConnected(activity)) {
                ToastUtils.show(activity, R.string.no_available_network)
                return@setOnClickListener
            }
            val uri = Uri.parse("market://details?id=" + requireActivity().packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The market scheme needs an app that can handle it. When no activity resolves it, the
            // same package id is opened as a web store page instead.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + requireActivity().packageName)))
            }
        }

        requireView().findViewById<TextView>(R.id.textviewClearCache).setOnClickListener {
            val h = DialogBuilder.create(context)
            h.setMessage(R.string.ask_clear_cache)
            // Confirming clears caches without logging out. The button callback's arguments are
            // ignored.
            h.setPositiveButton(R.string.clear) { i, j -> clearCache(false) }
            showPopup(h)
        }

        requireView().findViewById<TextView>(R.id.textviewVersion).text = AppInfo.versionText(requireActivity())

        // Tapping the version row repeatedly turns on engineering mode
        requireView().findViewById<LinearLayout>(R.id.viewVersion).setOnClickListener(
            object: View.OnClickListener {
                // The counter lives in this listener object, so it restarts at zero whenever the
                // view and its listeners are rebuilt.
                private var count = 0
                override fun onClick(v: View?) {
                    val prefs = UserPrefs.getInstance(context!!)
                    // Once the flag is set, later taps return here and are not counted.
                    if (prefs.isEngineeringModeEnabled()) {
                        return
                    }
                    // Post-increment compares the old value. Taps one to eight raise count to 8.
                    // The ninth tap sees 8 > 7, stores the flag, shows the toast and resets count
                    // to 0.
                    if (count++ > 7) {
                        count = 0
                        prefs.putBoolean("engineering_mode", true)
                        ToastUtils.show(context!!, "Engineering mode is enabled.")
                    }
                }
            })
    }

    @SuppressLint("StaticFieldLeak")
    private fun clearCache(logout: Boolean) {
        object : BackgroundTask<Void, Void, Void, Context>(context) {
            override fun doInBackground(ctx: Context?, vararg params: Void?): Void? {
                FileSystem.deleteContents(FileSystem.videoCacheDir)
                FileSystem.deleteContents(FileSystem.tempDir)
                FileSystem.deleteContents(FileSystem.getCacheDir())
                return null
            }

            override fun onPostExecute(context: Context?, aVoid: Void?) {
                LoadingIndicator.dismiss()
                Logger.info(TAG, "SupportPage clearCache $logout")
                if (logout) {
                    ServiceRegistry.getInstance(context).logout()
                    Logger.info(TAG, "SupportPage clearLocalDataAndLogout done $this")
                    runWhenAdded { LoginView.showSelf(this@SupportPage, LoginView.MODE_LOGOUT, {}, {}) }
                }
            }

            /**
             * The indicator shown here is dismissed in onPostExecute after the directories are
             * emptied.
             */
            override fun onPreExecute(context: Context?) {
                LoadingIndicator.show(context)
            }
        }.execute()
    }

    /**
     * Whenever this page's toolbar is invalidated, it is reset and then shown.
     */
    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen name depends on the current user's isBiz flag.
        setScreenName(if (UserConfig.getUser().isBiz) "BPSetting_SupportView" else "ProfileSetting_SupportView")
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
