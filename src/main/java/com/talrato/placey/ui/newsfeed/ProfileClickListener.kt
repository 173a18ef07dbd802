/*
 * Click handler for the feed's profile entry: it logs an analytics event, then opens the profile
 * right away only when the login-and-terms check returns true.
 */
package com.talrato.placey.ui.newsfeed

import android.view.View

import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils

internal class ProfileClickListener(
  private val feedPage: NewNewsFeedPage,
  private val profileOpener: OpenProfileAction
) : View.OnClickListener {
  override fun onClick(view: View) {
    Analytics.logEvent("NewsFeed_ProfileClick")
    if (UserUtils.checkLoginTermsOkWithAction(feedPage.requireContext(), feedPage) { profileOpener.openProfile() }) {
      profileOpener.openProfile()
    }
  }
}
