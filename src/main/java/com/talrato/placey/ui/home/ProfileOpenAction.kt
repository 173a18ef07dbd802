package com.talrato.placey.ui.home

import androidx.core.os.bundleOf
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.sdk.UserConfig
import org.parceler.Parcels

class ProfileOpenAction(private val page: HomeMapPage) {
  /**
   * Increments the stored counter on every open, then passes the current user wrapped by Parcels
   * under "user_data" (where ProfilePageNew reads a user).
   */
  fun openProfilePage() {
    val prefs = UserPrefs.getInstance(page.requireContext())
    prefs.profileOpenCount = prefs.profileOpenCount + 1

    val b = bundleOf("user_data" to Parcels.wrap(UserConfig.getUser()))
    ProfilePageNew.start(page, b)
  }
}
