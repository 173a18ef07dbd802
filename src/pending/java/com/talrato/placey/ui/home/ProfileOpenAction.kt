package com.talrato.placey.ui.home

import androidx.core.os.bundleOf
import com.talrato.placey.base.preferences.AppPreferencesFactory
import com.talrato.placey.ui.profile.ProfilePage
import com.talrato.sdk.UserConfig
import org.parceler.Parcels

class ProfileOpenAction(private val page: HomeMapPage) {
  /**
   * Increments the stored counter on every open, then passes the current user wrapped by Parcels
   * under "data".
   */
  fun openProfilePage() {
    val prefs = AppPreferencesFactory.get(page.requireContext())
    prefs.setCounter(prefs.getCounter() + 1)

    val b = bundleOf("data" to Parcels.wrap(UserConfig.getCurrentUser()))
    ProfilePage.open(page, b)
  }
}
