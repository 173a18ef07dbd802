/*
 * Refresh run for another user's profile. It reloads for business accounts that have claimed
 * places. It fills followed-by when that list is non-empty and the user isn't blocked, and it
 * updates the icons when stories exist.
 */
package com.talrato.placey.ui.profile

class OtherRefreshAction(private val observer: OtherRefreshObserver) : () -> Unit {
    override fun invoke() = refreshContent()

    private fun refreshContent() {
        with (observer.query.page) {
            if (user.isBiz && !geoInfos.isEmpty()) {
                reloadPage()
            }
            if (!followByUsers.isEmpty() && !isBlocked()) {
                initFollowedBy()
            }
            if (!stories.isEmpty()) {
                expandIconsUpdate(true)
            }
        }
    }
}
