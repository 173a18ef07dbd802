/*
 * Runs on the page once an announcement status request returns. It always dismisses the loading
 * indicator. Only for a true result does it clear the official-account flag and then either hide
 * the prompts layout or refresh the prompts.
 */
package com.talrato.placey.ui.profile

import android.view.View
import com.talrato.placey.R
import com.talrato.placey.widget.LoadingIndicator

class AnnouncementResultAction(private val callback: AnnouncementStatusCallback, private val result: Boolean) : () -> Unit {
    override fun invoke() = applyAnnouncementResult()

    private fun applyAnnouncementResult() {
        LoadingIndicator.dismiss()
        if (result) {
            with(callback.page) {
                // The preference is read once, so the condition and updatePrompts both use the
                // same value.
                val announcementEnabled = prefs.isPromptNeeded
                showOfficialAccount = false
                // Prompts are hidden only when uid and password were both modified and prompts are
                // still enabled. Otherwise updatePrompts runs first and the same check follows.
                if (profile.privateInfo.uidModified
                    && profile.privateInfo.passwordModified
                    && announcementEnabled) {
                    if (profile.privateInfo.uidModified
                        && profile.privateInfo.passwordModified
                        && announcementEnabled) {
                        requireView().findViewById<View>(R.id.promptsLayout).setVisibility(View.GONE)
                    }
                } else {
                    updatePrompts(announcementEnabled)
                    if (profile.privateInfo.uidModified
                        && profile.privateInfo.passwordModified
                        && announcementEnabled) {
                        requireView().findViewById<View>(R.id.promptsLayout).setVisibility(View.GONE)
                    }
                }
            }
        }
    }
}
