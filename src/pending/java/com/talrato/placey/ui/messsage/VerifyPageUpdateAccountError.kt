package com.talrato.placey.ui.messsage

import com.talrato.app.callback.TaskCounter
import com.talrato.placey.R
import com.talrato.placey.component.CustomEditText
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException

class VerifyPageUpdateAccountError(
    private val page: VerifyPage,
    private val taskCounter: TaskCounter,
    private val e: ResponseException
) : () -> Unit {

    override fun invoke() {
        // Error code 902 marks the email as taken. Every error, mapped or not, still counts the
        // task down.
        if (e.error is ApiError && (e.error as ApiError).code == 902) {
            page.emailValid = false
            page.requireView().findViewById<CustomEditText>(R.id.emailEditText).error = page.getString(R.string.email_already_registered)
        }
        taskCounter.countDown()
    }
}
