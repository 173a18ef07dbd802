/*
 * Lets the signed-in user set or change the account password, choosing one of two input layouts
 * from the "isResetPwd" argument read in onCreate. In the default mode the user types a new
 * password twice. In reset mode the user also types the current password, which is checked against
 * UserConfig.loginInfo.password before anything is sent. Both paths check lengths and matching
 * entries in order and stop at the first failure, which is shown on that field's TextInputLayout.
 * Values that pass are converted through StringUtils and handed to setPassword, which calls
 * AccountApi.changePassword and, on status 0, updates UserConfig and shows a dialog that sets
 * RESULT_OK.
 */
package com.talrato.placey.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import com.talrato.app.util.RequestCode
import com.talrato.app.util.StringUtils
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.ClearableEditText
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.placey.widget.rounded.RoundedButton
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/**
 * 修改密碼
 */
class ChangePasswordPage : LayerFragment(R.layout.change_password_page) {
    /**
     * Set once in onCreate: true selects the current/new/confirm inputs and submitResetPassword,
     * while false selects the two-field layout and submitPassword.
     */
    private var resetPassword = false

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        // The page draws its own HapticActionBar in setupActionBar, so the shared toolbar is reset
        // and hidden.
        toolbar.hide()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The !! throws if the fragment has no arguments at all; a bundle without the key gives
        // false, which means the default two-field mode.
        resetPassword = arguments?.getBoolean("isResetPwd")!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        setScreenName("ChangePassword")

        setupActionBar()

        // Exactly one input group is visible, and submit reads only the fields of that group.
        requireView().findViewById<LinearLayout>(R.id.viewResetPwd)
                .visibility = if (resetPassword) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.viewPassword)
                .visibility = if (!resetPassword) View.VISIBLE else View.GONE

        // In reset mode these two hints read as new and current password; otherwise they get the
        // confirm-password and password labels.
        requireView().findViewById<TextInputLayout>(R.id.newPasswordInputLayout)
                .hint = getString(if (resetPassword) R.string.new_password else R.string.confirm_password)
        requireView().findViewById<TextInputLayout>(R.id.currentPasswordInputLayout)
                .hint = getString(if (resetPassword) R.string.password_current else R.string.password)

        val passwordTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Do nothing.
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Do nothing.
            }

            override fun afterTextChanged(s: Editable) {
                // Do nothing.
            }
        }
        requireView().findViewById<ClearableEditText>(R.id.passwordEditText)
                .apply {
                    addTextChangedListener(passwordTextWatcher)
                    // Leaving a field clears its error, so a message set by a failed submit goes
                    // away once the user moves on; the four fields below do the same.
                    onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) {
                            requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)
                                    .error = null
                        }
                    }
                }
        requireView().findViewById<ClearableEditText>(R.id.passwordConfirmEditText)
                .apply {
                    addTextChangedListener(passwordTextWatcher)
                    onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) {
                            requireView().findViewById<TextInputLayout>(R.id.passwordConfirmInputLayout)
                                    .error = null
                        }
                    }
                }
        requireView().findViewById<ClearableEditText>(R.id.currentPasswordEditText)
                .apply {
                    addTextChangedListener(passwordTextWatcher)
                    onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) {
                            requireView().findViewById<TextInputLayout>(R.id.currentPasswordInputLayout)
                                    .error = null
                        }
                    }
                }
        requireView().findViewById<ClearableEditText>(R.id.newPasswordEditText)
                .apply {
                    addTextChangedListener(passwordTextWatcher)
                    onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) {
                            requireView().findViewById<TextInputLayout>(R.id.newPasswordInputLayout)
                                    .error = null
                        }
                    }
                }
        requireView().findViewById<ClearableEditText>(R.id.newPasswordConfirmEditText)
                .apply {
                    addTextChangedListener(passwordTextWatcher)
                    onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) {
                            requireView().findViewById<TextInputLayout>(R.id.newPasswordConfirmInputLayout)
                                    .error = null
                        }
                    }
                }

        requireView().findViewById<RoundedButton>(R.id.btnOk)
                .setOnClickListener {
                    // The keyboard is hidden through the first password field in both modes,
                    // before any validation runs.
                    DisplayUtils.hideKeyboard(requireView().findViewById<ClearableEditText>(R.id.passwordEditText))
                    if (resetPassword) {
                        submitResetPassword()
                    } else {
                        submitPassword()
                    }
                }
    }

    private fun submitPassword() {
        val password = requireView().findViewById<ClearableEditText>(R.id.passwordEditText).text.toString()
        val passwordConfirm = requireView().findViewById<ClearableEditText>(R.id.passwordConfirmEditText).text.toString()
        // Six characters is the minimum for every field in both modes: "abc12" (5 characters)
        // fails here and returns before the confirm field is checked.
        if (password.length < 6) {
            requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)
                    .error = getString(R.string.password_not_valid)
            return
        } else {
            requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)
                    .error = ""
        }

        if (passwordConfirm.length < 6) {
            requireView().findViewById<TextInputLayout>(R.id.passwordConfirmInputLayout)
                    .error = getString(R.string.password_not_valid)
            return
        }

        // TextUtils.equals compares contents, so two separately typed strings pass when their
        // characters match.
        if (!TextUtils.equals(password, passwordConfirm)) {
            requireView().findViewById<TextInputLayout>(R.id.passwordConfirmInputLayout)
                    .error = getString(R.string.mismatch_password)
            return
        } else {
            requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)
                    .error = ""
        }

        // The new password is converted and compared with the stored login password. If they are
        // equal, no request is sent and the page finishes. Otherwise setPassword runs with an
        // empty old password, since this mode collects none.
        password.let { newPassword ->
            val obfuscatedPassword = StringUtils.obfuscate(newPassword)
            val isOldPasswordCorrect = TextUtils.equals(obfuscatedPassword, UserConfig.loginInfo.password)
            if (isOldPasswordCorrect) {
                finish()
            } else {
                setPassword(obfuscatedPassword, "")
            }
        }
    }

    private fun setupActionBar() {
        requireView().findViewById<HapticActionBar>(R.id.actionBar)
                .apply {
                    setTitle(R.string.password)
                    // Button 0 routes to onBackPressed, which sets RESULT_CANCELED.
                    setButtonClickListener(0) { onBackPressed() }
                }
    }

    private fun submitResetPassword() {
        val currentPassword = requireView().findViewById<ClearableEditText>(R.id.currentPasswordEditText).text.toString()
        val newPassword = requireView().findViewById<ClearableEditText>(R.id.newPasswordEditText).text.toString()
        val newPasswordConfirm = requireView().findViewById<ClearableEditText>(R.id.newPasswordConfirmEditText).text.toString()
        // Checks run in the order current, new, confirm, then match; only the first failing field
        // gets an error, and no request is sent.
        if (currentPassword.length < 6) {
            requireView().findViewById<TextInputLayout>(R.id.currentPasswordInputLayout)
                    .error = getString(R.string.password_not_valid)
            return
        }
        if (newPassword.length < 6) {
            requireView().findViewById<TextInputLayout>(R.id.newPasswordInputLayout)
                    .error = getString(R.string.password_not_valid)
            return
        }
        if (newPasswordConfirm.length < 6) {
            requireView().findViewById<TextInputLayout>(R.id.newPasswordConfirmInputLayout)
                    .error = getString(R.string.password_not_valid)
            return
        }

        if (!TextUtils.equals(newPassword, newPasswordConfirm)) {
            requireView().findViewById<TextInputLayout>(R.id.newPasswordConfirmInputLayout)
                    .error = getString(R.string.mismatch_password)
            return
        }

        // Both inputs are converted the same way as the stored UserConfig.loginInfo.password, so
        // each can be compared with it directly.
        val obfuscatedCurrentPassword = StringUtils.obfuscate(currentPassword)
        val obfuscatedPassword = StringUtils.obfuscate(newPassword)
        // There are three outcomes. A wrong current password shows the error dialog without a
        // network call. A new password equal to the stored one finishes with no request. Anything
        // else is submitted with both converted values.
        if (!TextUtils.equals(obfuscatedCurrentPassword, UserConfig.loginInfo.password)) {
            showErrorDialog()
        } else if (TextUtils.equals(obfuscatedPassword, UserConfig.loginInfo.password)) {
            finish()
        } else {
            setPassword(obfuscatedPassword, obfuscatedCurrentPassword)
        }
    }

    private fun setPassword(newPassword: String, oldPassword: String) {
        // With no connection the method returns with no indicator and no message.
        if (!NetworkUtils.isConnected(context)) return
        LoadingIndicator.show(context)
        // onCompleted dismisses the indicator before reading the status, so it is hidden for every
        // reply. Only statuses 0 and 2 are handled; any other status only closes the indicator.
        AccountApi.changePassword(newPassword, oldPassword).then(object : ApiCallback<JSONObject>() {
            override fun onCompleted(msg: JSONObject) {
                LoadingIndicator.dismiss()
                when (msg.optInt("status")) {
                    0 -> {
                        // The analytics event name depends on whether the current user is a
                        // business account.
                        val eventName = if (UserConfig.getUser().isBiz) "BP_AccountDetails_Password" else "Profile_AccountDetails_Password"
                        Analytics.logEvent(eventName)

                        UserConfig.apply {
                            // Only a login of type "fm_id" stores the new password locally.
                            // passwordModified is set for every login type, and save() then
                            // persists both changes.
                            if ("fm_id" == UserConfig.loginInfo.type) {
                                UserConfig.loginInfo.password = newPassword
                            }

                            UserConfig.getProfile().privateInfo.passwordModified = true
                            save()
                        }

                        // The intent carries passwordModified=true and is passed to
                        // startActivitySafely before the success dialog is queued.
                        val invalidateProfileUidOrPassword = Intent("ev.InvalidateProfileUidOrPassword").putExtra("passwordModified", true)
                        startActivitySafely(invalidateProfileUidOrPassword)
                        runWhenAdded {
                            // The success dialog cannot be cancelled, so the fragment result
                            // becomes RESULT_OK only when its button is tapped.
                            ConfirmDialog.ConfirmDialogBuilder(context!!).apply {
                                setMessage(getString(R.string.password_changed))
                                setPositiveButton(getString(R.string.ok))
                                setCancelable(false)
                                setListener(object : ConfirmDialog.ConfirmDialogListener {
                                    override fun onClick(dialog: ConfirmDialog?) {
                                        setResult(Activity.RESULT_OK)
                                        dialog?.dismiss()
                                    }
                                })
                                show()
                            }
                        }
                    }

                    2 -> {
                        // Server status 2 shows the same old-password error dialog that a local
                        // mismatch in submitResetPassword shows.
                        runWhenAdded { showErrorDialog() }
                    }
                }
            }
        })
    }

    /**
     * Shows a non-cancellable dialog with the error title and the old-password message. It sets no
     * listener, so it leaves the fragment result unchanged.
     */
    private fun showErrorDialog() {
        runWhenAdded {
            ConfirmDialog.ConfirmDialogBuilder(requireContext()).apply {
                setTitle(getString(R.string.error))
                setMessage(getString(R.string.password_old_password))
                setPositiveButton(getString(R.string.ok))
                setCancelable(false)
                show()
            }
        }
    }

    /**
     * Sets RESULT_CANCELED and returns true, reporting the back press as handled.
     */
    override fun onBackPressed(): Boolean {
        setResult(Activity.RESULT_CANCELED)
        return true
    }

    companion object {
        @JvmField
        val DEFAULT_MODE: Int = RequestCode.generate()
    }
}
