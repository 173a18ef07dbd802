/*
 * Invokable action that starts an activity for the "ev.UserUnblock" intent action, carrying the
 * profile's user wrapped by Parceler under the "data" extra.
 */
package com.talrato.placey.ui.profile.view

import android.content.Intent
import org.parceler.Parcels

internal class UnblockClickAction(private val profileView: ProfileView) : () -> Unit {

    override fun invoke() {
        sendUnblockEvent()
    }

    private fun sendUnblockEvent() {
        val intent = (Intent("ev.UserUnblock")).putExtra("data", Parcels.wrap(profileView.user))
        profileView.profilePage.startActivitySafely(intent)
    }
}
