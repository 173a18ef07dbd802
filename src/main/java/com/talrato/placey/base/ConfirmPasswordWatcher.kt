/*
 * Keeps the save button of the set-up dialog in step with the confirm-password field. Each text
 * change clears the field's error, then updates the confirm flag. That flag is shared by reference
 * with the user-id and password watchers, and the red save button is enabled once all three flags
 * are true.
 */
package com.talrato.placey.base

import com.talrato.sdk.UserConfig
import android.text.Editable
import android.text.TextWatcher
import com.talrato.placey.R
import com.talrato.placey.model.user.User
import com.talrato.placey.widget.rounded.RoundedButton
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref

class ConfirmPasswordWatcher(private val layout: TextInputLayout,
                             private val user: User,
                             private val button: RoundedButton,
                             private val uidRef: Ref.BooleanRef,
                             private val passwordRef: Ref.BooleanRef,
                             private val confirmRef: Ref.BooleanRef) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        layout.error = null

        // An emptied field turns the button gray and disables it only while the password is not
        // marked modified in the profile; once it is modified, emptying leaves the flag as it was.
        if ((s == null || s.isEmpty()) && !UserConfig.getProfile().privateInfo.passwordModified) {
            button.setBackgroundResource(R.drawable.round_corner_gray_bg_24)
            confirmRef.element = false
            button.isEnabled = confirmRef.element
        }

        if (s != null && s.isNotEmpty()) {
            confirmRef.element = true
        }

        if (uidRef.element && passwordRef.element && confirmRef.element) {
            button.setBackgroundResource(R.drawable.round_corner_red_bg_24)
            button.isEnabled = true
        }
    }
}
