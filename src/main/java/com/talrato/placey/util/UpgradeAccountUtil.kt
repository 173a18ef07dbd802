/*
 * Shows the confirmation dialog that follows a successful account upgrade. Before the dialog
 * appears, it records analytics events according to where the upgrade was started.
 */
package com.talrato.placey.util

import android.content.Context
import com.talrato.placey.R
import com.talrato.placey.widget.dialog.ConfirmDialog

object UpgradeAccountUtil {

    init {
        UpgradeAccountUtil::class.java.simpleName
    }

    enum class UpgradeFrom {
        FROM_PROFILE, FROM_NOTIFICATION, FROM_GEO, FROM_OTHER
    }

    /**
     * The profile source records two events, the geo and notification sources record one each, and
     * FROM_OTHER records none.
     */
    private fun trackUpgradeSource(from: UpgradeFrom) {
        when (from) {
            UpgradeFrom.FROM_PROFILE -> {
                Analytics.trackEvent("BP_Main")
                Analytics.trackEvent("Upgrade_Successfully_ProfileShow")
            }
            UpgradeFrom.FROM_GEO -> Analytics.trackEvent("Upgrade_Successfully_GeoinfoShow")
            UpgradeFrom.FROM_NOTIFICATION -> Analytics.trackEvent("Upgrade_Successfully_NotificationShow")
            else -> Unit
        }

    }

    @JvmStatic
    fun showUpgradeSuccessDialog(context: Context, from: UpgradeFrom) {
        // Tracking runs before the dialog is built, so events are recorded even if showing the
        // dialog fails.
        trackUpgradeSource(from)
        val confirmDialogBuilder = ConfirmDialog.ConfirmDialogBuilder(context)
        confirmDialogBuilder.setTitle(context.getString(R.string.welcome_biz_account_title))
        confirmDialogBuilder.setMessage(context.getString(R.string.welcome_biz_account_geoinfo_content))
        confirmDialogBuilder.setPositiveButton(context.getString(R.string.ok))
        // The dialog cannot be cancelled, so it has to be closed with its positive button.
        confirmDialogBuilder.setCancelable(false)
        confirmDialogBuilder.setOnDismissListener(object : ConfirmDialog.OnDismissListener {
            override fun onDismiss() {

            }
        })
        confirmDialogBuilder.show()
    }
}
