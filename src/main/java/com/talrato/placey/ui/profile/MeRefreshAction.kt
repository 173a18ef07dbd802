/*
 * Refresh run for the user's own profile after the tracked requests finish. It rebuilds the header
 * and the uid state. For business accounts it reloads when needed, hides the prompts and
 * re-queries videos.
 */
package com.talrato.placey.ui.profile

import android.view.View
import com.talrato.placey.R

class MeRefreshAction(private val observer: MeRefreshObserver) : () -> Unit {
    override fun invoke() = refreshPrompts()

    private fun refreshPrompts() {
        with (observer.query.page) {
            setHeaderView()
            refreshUidModified()
            if (user.isBiz) {
                // A reload happens when claimed places exist or the private email is null or
                // empty.
                if (!geoInfos.isEmpty()
                    || !(!profile.privateInfo.email.isNullOrEmpty())) {
                    reloadPage()
                }
                requireView().findViewById<View>(R.id.promptsLayout).visibility = View.GONE
                queryVideos(true)
            }
        }
    }
}
