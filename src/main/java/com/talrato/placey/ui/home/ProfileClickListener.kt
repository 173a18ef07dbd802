/*
 * Opens the profile page on tap, inside ClickLock. After logging the event, it checks login and
 * terms. On success it hides the notification layout and opens the profile at once.
 * openProfilePage is also handed to checkLoginTermsOkWithAction as its action, and on a false
 * result only a log line is written here.
 */
package com.talrato.placey.ui.home

import android.view.View
import com.talrato.app.base.ClickLock
import com.talrato.app.function.Callback
import com.talrato.app.log.Logger
import com.talrato.placey.AppBottomNavigationView
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils

class ProfileClickListener(
    private val page: HomeMapPage,
    private val profileOpenAction: ProfileOpenAction
) : View.OnClickListener {
  override fun onClick(v: View) {
    ClickLock.tryLock(Callback {
      Analytics.logEvent("HomeMap_ProfileClick")
      val ok = UserUtils.checkLoginTermsOkWithAction(page.requireContext(), page) {
        profileOpenAction.openProfilePage()
      }

      if (ok) {
        page.hideNotificationLayout()
        profileOpenAction.openProfilePage()
      } else {
        Logger.log(HomeMapPage.TAG, "checkLoginTerms false")
      }
    })
  }
}
