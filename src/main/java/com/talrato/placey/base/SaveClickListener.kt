/*
 * Validates and submits the set-up dialog when Save is tapped. Only fields not yet marked modified
 * in the profile are checked and sent. The user-id and password updates run as separate requests
 * that count down one shared barrier, and SaveFinishedCallback then decides whether the dialog
 * closes.
 */
package com.talrato.placey.base

import com.talrato.sdk.UserConfig
import android.app.Dialog
import android.text.TextUtils
import android.view.View
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.util.StringUtils
import com.talrato.placey.R
import com.talrato.placey.model.user.User
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.api.ProfileApi
import com.google.android.material.textfield.TextInputLayout

class SaveClickListener(internal val record: SetUpRecord,
                        internal val layout: TextInputLayout,
                        internal val passwordLayout: TextInputLayout,
                        internal val confirmLayout: TextInputLayout, private val user: User, internal val fragment: LayerFragment,
                        internal val callback: ((Boolean) -> Unit)?, internal val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        Analytics.logEvent("SetupAccount_SaveClick")

        val uid = layout.editText!!.text.toString().trim { it <= ' ' }
        val password = passwordLayout.editText!!.text.toString().trim { it <= ' ' }
        val confirmPassword = confirmLayout.editText!!.text.toString().trim { it <= ' ' }

        // Checks run in order and stop at the first failure, which logs a failed save and sets the
        // error on that one field. For example, password "abc" fails the length-6 rule, so the
        // confirm match is never tested.
        if (!UserConfig.getProfile().privateInfo.uidModified && TextUtils.isEmpty(uid)) {
            Analytics.logEvent("SetupAccount_Save_F")
            layout.error = record.context.getResources().getString(R.string.empty_value_not_valid)
            return }

        if (!UserConfig.getProfile().privateInfo.passwordModified && (TextUtils.isEmpty(password) || password.length < 6)) {
            Analytics.logEvent("SetupAccount_Save_F")
            passwordLayout.error = record.context.getResources().getString(R.string.password_not_valid)
            return }

        if (!UserConfig.getProfile().privateInfo.passwordModified && password != confirmPassword) {
            Analytics.logEvent("SetupAccount_Save_F")
            confirmLayout.error = record.context.getResources().getString(R.string.password_does_not_match)
            return }

        // Seeding from the profile makes a step that is skipped below count as already done for
        // SaveFinishedCallback.
        record.uidChanged = UserConfig.getProfile().privateInfo.uidModified
        record.passwordChanged = UserConfig.getProfile().privateInfo.passwordModified

        // Tells UidCheckCallback whether the entered id differs from the current one; only then
        // does it mark the profile's user id as modified.
        val changed = !TextUtils.equals(user.uid, uid)

        LoadingIndicator.show(record.context)

        // finishes after both the user id and the password steps are done
        val barrier = CompletionBarrier(2)
        barrier.setOnComplete(SaveFinishedCallback(this))

        // Each branch counts the barrier down exactly once, either directly or from its callback,
        // so both counts arrive even when a request is skipped.
        if (!UserConfig.getProfile().privateInfo.uidModified)
            ProfileApi.updateUser(uid).then(UidCheckCallback(this, changed, uid, barrier))
        else
            barrier.countDown()

        if (!UserConfig.getProfile().privateInfo.passwordModified) {
            // the password is sent in obfuscated form
            val enc = StringUtils.obfuscate(password)
            AccountApi.updatePassword(enc).then(PasswordCheckCallback(this, enc, barrier)) }
        else
            barrier.countDown() }
}
