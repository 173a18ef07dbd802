/*
 * Runs after a save attempt finishes: it dismisses the loading indicator and checks three page
 * flags. When saveSucceeded, passwordVerified and emailValid all hold, it clears the state of the
 * four text fields and finishes the fragment with RESULT_OK. Otherwise each false flag puts its
 * own error on its matching fields.
 */
package com.talrato.placey.ui.messsage

import android.app.Activity
import android.os.Bundle
import com.talrato.app.function.Callback
import com.talrato.placey.R
import com.talrato.placey.component.CustomEditText
import com.talrato.placey.widget.LoadingIndicator

class VerifyPageSaveChangeObserver(private val page: VerifyPage) : Callback {

    override fun call() {
        page.runWhenAdded {
            LoadingIndicator.dismiss()

            if (page.saveSucceeded && page.passwordVerified && page.emailValid) {
                page.requireView().findViewById<CustomEditText>(R.id.userNameEditText).clearState()
                page.requireView().findViewById<CustomEditText>(R.id.passwordEditText).clearState()
                page.requireView().findViewById<CustomEditText>(R.id.emailEditText).clearState()
                page.requireView().findViewById<CustomEditText>(R.id.confirmPasswordEditText).clearState()

                val bundle = Bundle()
                // needVerifyEmail carries the value saveInProgress has when this callback runs.
                bundle.putBoolean("needVerifyEmail", page.saveInProgress)
                page.finishFragment(Activity.RESULT_OK, bundle)
            } else {
                // These checks are independent, so several fields can show errors at once. A
                // failed save is reported as a username that already exists.
                if (!page.saveSucceeded)
                    page.requireView().findViewById<CustomEditText>(R.id.userNameEditText).setError(page.getString(R.string.user_id_already_exist))
                if (!page.passwordVerified) {
                    page.requireView().findViewById<CustomEditText>(R.id.passwordEditText).setError(page.getString(R.string.password_not_valid))
                    page.requireView().findViewById<CustomEditText>(R.id.confirmPasswordEditText).setError(page.getString(R.string.password_not_valid))
                }
                if (!page.emailValid)
                    page.requireView().findViewById<CustomEditText>(R.id.emailEditText).setError(page.getString(R.string.email_already_registered))
            }
        }
    }
}
