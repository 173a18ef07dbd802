/*
 * All the wiring happens in onFragmentCreated, once per created view: the action bar's title and
 * back button, the version line, and the two text rows that open the browser.
 */
package com.talrato.placey.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.ui.common.BrowserActivity
import com.talrato.placey.util.AppInfo
import com.talrato.placey.widget.haptic.HapticActionBar

/**
 * The About page (opened from the Support page): the app's version, and the terms of service and
 * privacy policy, each opened in the in-app browser.
 */
class AboutPage : LayerFragment(R.layout.profile_about_page) {

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        val actionBar = view.findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.about)
        // Button 0 of the action bar closes the page through onBackPressed.
        actionBar.setButtonClickListener(0) { onBackPressed() }

        // The version text comes from AppInfo for this page's context.
        view.findViewById<TextView>(R.id.aboutVersionText).text = AppInfo.versionText(requireContext())
        view.findViewById<View>(R.id.aboutTermsText).setOnClickListener {
            // requireActivity and getString run at tap time, so they need the fragment to still be
            // attached when the row is tapped.
            BrowserActivity.launchUrl(requireActivity(), getString(R.string.url_user_tos), getString(R.string.terms_of_service))
        }
        view.findViewById<View>(R.id.aboutPrivacyText).setOnClickListener {
            BrowserActivity.launchUrl(requireActivity(), getString(R.string.url_privacy_policy), getString(R.string.privacy_policy))
        }
    }
}
