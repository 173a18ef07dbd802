/*
 * Shows the terms dialog from a posted runnable. It skips showing when the fragment has no
 * activity or the activity is finishing or destroyed.
 */
package com.talrato.placey.base

import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.dialog.ConfirmDialog

internal class ShowAgreeTermsRunnable(private val dialog: ConfirmDialog, private val fragment: LayerFragment) : Runnable {
  override fun run() {
    val activity = fragment.activity ?: return

    if (activity.isFinishing || activity.isDestroyed)
      return

    try {
      Analytics.logEvent("Login_AgreeTerms_Show")
      dialog.show()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
