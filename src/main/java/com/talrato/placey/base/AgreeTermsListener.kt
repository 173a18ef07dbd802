/*
 * Click handler for a terms dialog's confirm button: it logs an analytics event, calls the
 * terms-acceptance API, dismisses the dialog if there is one, and then calls the consumer with
 * null.
 */
package com.talrato.placey.base

import android.view.View
import com.talrato.app.function.Consumer
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.api.ProfileApi

class AgreeTermsListener(private val view: View, private val consumer: Consumer<Void>) : ConfirmDialog.ConfirmDialogListener {
  override fun onClick(confirmDialog: ConfirmDialog?) {
    Analytics.logEvent("Login_AgreeTerms_OK")
    ProfileApi.acceptTerms()
    confirmDialog?.dismiss()
    consumer.accept(null)
  }
}
