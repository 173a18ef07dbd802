package com.talrato.placey.ui.upgrade

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.talrato.app.util.RequestCode
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.ui.common.BizBrowserActivity
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.UserConfig

/**
 * The account-upgrade page: the upgrade to a business account is done on the business web pages
 * (opened with the signed-in token); back on this page the user is synced, and once the account is
 * a business one the page finishes with RESULT_OK and the flag "UpgradeAccount".
 * Arguments: "openFromBigCard" (profile's big upgrade card), "fromGeoInfo" (claim flow).
 */
class UpgradeAccountFragment : LayerFragment(R.layout.upgrade_account_page) {
    private var browserOpened = false

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        val actionBar = view.findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.upgrade_to_businesses)
        actionBar.setButtonClickListener(0) { onBackPressed() }
        view.findViewById<View>(R.id.upgradeButton).setOnClickListener { openUpgrade() }
    }

    private fun openUpgrade() {
        browserOpened = true
        val source = when {
            arguments?.getBoolean("fromGeoInfo") == true -> "GeoInfo"
            arguments?.getBoolean("openFromBigCard") == true -> "ProfileBigCard"
            else -> "ProfileCard"
        }
        BizBrowserActivity.launch(requireActivity(), "/dashboard?utm_source=LorvilioApp&utm_medium=$source&utm_campaign=UpgradeBiz")
    }

    override fun onResume() {
        super.onResume()
        if (!browserOpened) return
        browserOpened = false
        UserConfig.syncUser { user -> if (user.isBiz && isAdded) finishUpgraded() }
    }

    private fun finishUpgraded() {
        finishFragment(Activity.RESULT_OK, Bundle().apply { putBoolean("UpgradeAccount", true) })
    }

    companion object {
        @JvmField val TAG: String = UpgradeAccountFragment::class.java.simpleName
        @JvmField val REQUEST_CODE: Int = RequestCode.generate()
    }
}
