/*
 * Handles the reply to saving the account details entered on a VerifyPage. A failure is logged and
 * handed to the page as an update-account error, queued until the page is added. A success logs
 * one analytics event for each field where the page's value differs from the stored account
 * detail, then runs the supplied callback.
 */
package com.talrato.placey.ui.messsage

import android.text.TextUtils
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.talrato.placey.util.Analytics
import com.talrato.sdk.ResponseException
import com.talrato.sdk.callback.BooleanCallback

class AccountDetailCallback(
    private val page: VerifyPage,
    private val birthday: Long,
    private val originalEmail: String,
    private val newEmail: String,
    private val callback: Callback
) : BooleanCallback() {
    override fun onError(e: ResponseException) {
        // Not BooleanCallback's onError: that reports onSuccess(false), which would count the save
        // down a second time as a success and close the page before the error shows.
        Logger.logException(e)
        // The page must have a save barrier set before the reply arrives, or the `!!` throws here.
        page.runWhenAdded(VerifyPageUpdateAccountError(page, page.saveBarrier!!, e))
    }

    override fun onSuccess(aBoolean: Boolean) {
        if (page.timezoneId != page.requireAccountDetail().timezone) {
            Analytics.logEvent("Message_OAVerified_TimeZone")
        }
        if (page.industry != page.requireAccountDetail().industry) {
            Analytics.logEvent("Message_OAVerified_IndustryType")
        }
        if (page.accountType != page.requireAccountDetail().accountType) {
            Analytics.logEvent("Message_OAVerified_AccountType")
        }
        val birthdayTimestamp = page.profile.privateInfo.birthday_timestamp
        // If the profile has no stored birthday, the birthday event is always logged.
        if (birthdayTimestamp == null || birthday != birthdayTimestamp) {
            Analytics.logEvent("Message_OAVerified_Birthday")
        }
        if (!TextUtils.equals(originalEmail, newEmail)) {
            Analytics.logEvent("Message_OAVerified_Email")
            // Only an email change marks a save as still in progress before the callback runs. The
            // aBoolean result is never checked.
            page.saveInProgress = true
        }
        callback.call()
    }
}
