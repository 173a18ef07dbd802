/*
 * A function object whose invoke runs openProfile, which bumps a stored counter before opening the
 * profile page.
 */
package com.talrato.placey.ui.newsfeed

import androidx.core.os.bundleOf
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.sdk.UserConfig
import org.parceler.Parcels

// Action of NewNewsFeedPage.onFragmentCreated. Increments the profile open count
// and opens the current user's profile.
internal class OpenProfileAction(private val page: NewNewsFeedPage) : () -> Unit {
    override fun invoke() {
        openProfile()
    }

    internal fun openProfile() {
        val pref = UserPrefs.getInstance(page.requireContext())
        // Each call raises the saved count by one, e.g. 4 becomes 5.
        pref.profileOpenCount = pref.profileOpenCount + 1

        // The profile is wrapped with Parceler under the key "data".
        val bundle = bundleOf("data" to Parcels.wrap(UserConfig.getUserProfile()))
        ProfilePageNew.start(page, bundle)
    }
}
