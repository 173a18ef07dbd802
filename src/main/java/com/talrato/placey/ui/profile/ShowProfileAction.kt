/*
 * Finishes showing another user's profile. It logs the main-view event, hides the progress bar,
 * sets the screen name and tracked screen, and updates the upgrade card.
 */
package com.talrato.placey.ui.profile

import android.view.View
import android.widget.ProgressBar
import com.talrato.placey.R
import com.talrato.placey.util.Analytics

class ShowProfileAction(private val observer: ShowProfileObserver) : () -> Unit {
    override fun invoke() = showProfile()

    private fun showProfile() {
        // Business accounts use the OBP names for the event and the screen. Other users use the
        // Others names.
        Analytics.logEvent(if (observer.page.user.isBiz) "OBP_Main" else "Others_Profile_Main")
        val progressBar = observer.page.requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.setVisibility(View.GONE)

        with(observer.page) {
            setScreenName(if (user.isBiz) "OBP_View" else "ProfileView_Others")
            Analytics.trackScreen(activity, if (user.isBiz) "OBP_View" else "ProfileView_Others")
            updateUpgradeCardLayout()
        }
    }
}
