package com.talrato.placey.ui.profile.privacy

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.UserConfig

/**
 * Privacy and safety, opened from the settings form: its row opens who may comment on the user's
 * posts (PrivacyCommentsPage), starting at the account's current level.
 */
class PrivacySafetyPage : LayerFragment(R.layout.privacy_safety_page) {

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        val actionBar = view.findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.privacy_safety)
        actionBar.setButtonClickListener(0) { onBackPressed() }

        view.findViewById<TextView>(R.id.privacyComments).setOnClickListener {
            startFragmentForResult(PrivacyCommentsPage(UserConfig.getProfile().privateInfo.commentLevel), PrivacyCommentsPage.requestCode, null)
        }
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }
}
