/*
 * Handles a failed account update. An ApiError with code 902 marks the page's email invalid and
 * shows an already-registered error on the email field. The barrier is counted down in every case,
 * whether or not the error matched.
 */
package com.talrato.placey.ui.messsage

import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.R
import com.talrato.placey.component.CustomEditText
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException

class VerifyPageUpdateAccountError(
    private val page: VerifyPage,
    private val taskCounter: CompletionBarrier,
    private val e: ResponseException
) : () -> Unit {

    override fun invoke() {
        if (e.getEvent<Any?>() is ApiError && (e.getEvent<Any?>() as ApiError).code == 902) {
            page.emailValid = false
            page.requireView().findViewById<CustomEditText>(R.id.emailEditText).setError(page.getString(R.string.email_already_registered))
        }
        taskCounter.countDown()
    }
}
