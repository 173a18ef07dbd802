/*
 * Posted for the insight-badge broadcast; it only calls invalidateHeader(false) on the receiver's
 * profile view.
 */
package com.talrato.placey.ui.profile.view

internal class RefreshInsightBadgeAction(private val receiver: MyBroadcastReceiver) : () -> Unit {

    override fun invoke() {
        refreshInsightBadge()
    }

    private fun refreshInsightBadge() {
        receiver.profileView.invalidateHeader(false)
    }
}
