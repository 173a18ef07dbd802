package com.talrato.placey.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.ui.common.BizBrowserActivity
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.UserConfig

/**
 * The business (official) account's page, opened from the profile menu of a business user: the
 * account's name, and its business dashboard (the business web pages, signed in).
 */
class OfficialAccountPage : LayerFragment(R.layout.profile_official_account_page) {

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        val actionBar = view.findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.text_official_account)
        actionBar.setButtonClickListener(0) { onBackPressed() }

        view.findViewById<TextView>(R.id.officialAccountName).text = UserConfig.getUser().uid
        view.findViewById<View>(R.id.officialAccountDashboard).setOnClickListener {
            BizBrowserActivity.launch(requireActivity(), "/dashboard?utm_source=LorvilioApp&utm_medium=ProfileHamburger&utm_campaign=OfficialAccount")
        }
    }
}
