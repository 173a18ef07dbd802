package com.talrato.placey.ui.account

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.talrato.app.util.RequestCode
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.util.Dumps
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.AccountApi

/**
 * The forgotten-password page (AccountLoginPage and LoginView open it for a result): the user
 * types the e-mail of the account and the server mails a reset link to it. The page finishes with
 * RESULT_OK once the link is sent.
 */
class ForgetPasswordPage : LayerFragment(R.layout.forget_password_page, false) {
    companion object {
        val TAG: String = ForgetPasswordPage::class.java.simpleName

        @JvmField
        val requestCode: Int = RequestCode.generate()
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        val emailEditText = view.findViewById<EditText>(R.id.emailEditText)
        view.findViewById<View>(R.id.sendButton).setOnClickListener {
            val email = emailEditText.text.toString().trim()
            if (!Dumps.isValidEmail(email)) {
                emailEditText.error = getString(R.string.incorrect)
                return@setOnClickListener
            }
            LoadingIndicator.show(context)
            AccountApi.sendPasswordReset(email).then(object : ApiCallback<Boolean>() {
                // The API answers on a worker thread; the dialogs need the main one.
                override fun onCompleted(v: Boolean) = runOnMainThread(Runnable {
                    LoadingIndicator.hide()
                    DialogBuilder.create(context).addOkButton().setMessage(R.string.password_reset_link_sent).show()
                    finishFragment(Activity.RESULT_OK)
                })

                override fun onError(e: ResponseException) = runOnMainThread(Runnable {
                    LoadingIndicator.hide()
                    DialogBuilder.create(context).addOkButton().setMessage(R.string.no_account_found).show()
                })
            })
        }
    }
}
