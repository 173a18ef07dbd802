package com.talrato.placey.service.core

import android.content.Context
import com.talrato.placey.base.prefs.UserPrefs

/**
 * Whether a campaign charge failed and no card has validated since: a stored flag the payment
 * pages read (and clear once a card validates).
 */
class PaymentState internal constructor(private val context: Context) {

    fun hasPaymentIssue(): Boolean = UserPrefs.getInstance(context).getBoolean(KEY, false)

    fun setPaymentIssue(issue: Boolean) {
        UserPrefs.getInstance(context).edit().putBoolean(KEY, issue).apply()
    }

    private companion object {
        const val KEY = "payment_issue"
    }
}
