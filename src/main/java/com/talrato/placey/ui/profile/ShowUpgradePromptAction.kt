/*
 * Applies an account upgrade on the profile page. It reloads if needed and hides the prompts.
 * While an upgrade edit is open, it also shows the success dialog, releases the upgrade layout and
 * re-queries videos.
 */
package com.talrato.placey.ui.profile

import android.view.View
import com.talrato.placey.R
import com.talrato.placey.ui.notification.NotificationPage
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.UpgradeAccountUtil

class ShowUpgradePromptAction(private val observer: ShowUpgradePromptObserver) : () -> Unit {
    override fun invoke() = showUpgradePrompt()

    private fun showUpgradePrompt() {
        with (observer.page) {
            if (!geoInfos.isEmpty() || !(!profile.privateInfo.email.isNullOrEmpty())) {
                reloadPage()
            }
            requireView().findViewById<View>(R.id.promptsLayout).visibility = View.GONE
            // The dialog's source depends on the top fragment. Only the notification source also
            // sets mLoadingVideos.
            if (isEditing) {
                if (topFragment is NotificationPage) {
                    UpgradeAccountUtil.showUpgradeSuccessDialog(requireContext(), UpgradeAccountUtil.UpgradeFrom.FROM_NOTIFICATION)
                    mLoadingVideos = true
                } else {
                    UpgradeAccountUtil.showUpgradeSuccessDialog(requireContext(), UpgradeAccountUtil.UpgradeFrom.FROM_PROFILE)
                }
                DisplayUtils.releaseView(findViewCached(R.id.upgradeAccountLayout))
                // isEditing is cleared before queryVideos, so a second run skips this dialog
                // block.
                isEditing = false
                queryVideos(true)
            }
        }
    }
}
