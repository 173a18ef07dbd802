/*
 * Lets the user edit their email. The field is pre-filled from the "data" argument, and the done
 * button validates the new value and submits it with ProfileApi.updateProfile. On success the
 * email is written to UserConfig, a local broadcast is sent and the UserPrefs verification
 * counters are reset. Then the email is returned to the caller with RESULT_OK. Business users must
 * first acknowledge a dialog that requests a verification email. The original "data" value is used
 * both to detect an unchanged email and to restore the field after it is cleared.
 */
package com.talrato.placey.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import com.talrato.app.util.RequestCode
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.user.User
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.util.Dumps
import com.talrato.placey.widget.ClearableEditText
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.callback.BooleanCallback
import java.util.Date

class ChangeEmailPage : LayerFragment(R.layout.change_email_page) {
    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        setUpActionBar()
        setScreenName("ChangePrivateEmail")

        // The "data" argument holds the current email; if it is absent, the field starts empty.
        view.findViewById<ClearableEditText>(R.id.editText).setText(arguments?.getString("data"))
        requireView().findViewById<ClearableEditText>(R.id.editText).requestFocus()
        DisplayUtils.showKeyboard(view.findViewById<ClearableEditText>(R.id.editText))
    }

    private fun setUpActionBar() {
        requireView().findViewById<HapticActionBar>(R.id.actionBar).apply {
            setTitle(R.string.change_email)
            // button 0: back
            setButtonClickListener(0, View.OnClickListener {
                val text = requireView().findViewById<ClearableEditText>(R.id.editText).text.toString().lowercase()
                // Back is intercepted only when the field is blank and an original email existed,
                // so an existing email can't be cleared just by leaving the page.
                if (TextUtils.getTrimmedLength(text) == 0 && requireArguments().getString("data")!!.isNotEmpty()) {
                    showEmptyEmailDialog()
                } else onBackPressed()
            })
            setTextButton(true, getString(R.string.done), R.color.primary_p1)
            // button 5: text button ("done")
            setButtonClickListener(5, View.OnClickListener {
                DisplayUtils.hideKeyboard(requireView().findViewById<ClearableEditText>(R.id.editText))
                changeEmail()
            })
        }
    }

    private fun changeEmail() {
        val email = requireView().findViewById<ClearableEditText>(R.id.editText).text.toString().lowercase()
        if (TextUtils.equals(email, requireArguments().getString("data"))) finish()
        else if (TextUtils.getTrimmedLength(email) == 0) showEmptyEmailDialog()
        else if (!Dumps.isValidEmail(email)) {
            requireView().findViewById<ClearableEditText>(R.id.editText).setError(getString(R.string.email_not_valid))
        } else if (!NetworkUtils.isConnected(context)) ToastUtils.show(requireContext(), R.string.no_available_network)
        else {
            LoadingIndicator.show(context)
            // The application context is captured so the broadcast and prefs writes in the
            // callback still work if the fragment has detached by then.
            val appContext = requireContext().applicationContext
            ProfileApi.updateProfile(email).then(object : BooleanCallback() {
                override fun onSuccess(ok: Boolean) {
                    LoadingIndicator.dismiss()
                    // When ok is false, the indicator is dismissed but the page stays open and
                    // shows no message.
                    if (ok) {
                        val profile = UserConfig.getProfile()
                        profile.privateInfo.email = email
                        UserConfig.save()
                        LocalBroadcast.send(appContext, Intent("ev.InvalidateProfilePrivateEmail"))
                        val prefs = UserPrefs.getInstance(appContext)
                        // Resetting the count and pushing the time forward together restarts the
                        // verification window: 2592000000 ms is 30 × 24 × 60 × 60 × 1000.
                        prefs.emailVerifyCount = 0
                        // 30 days from now
                        prefs.emailVerifyTime = Date().time + 2592000000L
                        if (UserConfig.getUser().isBiz) {
                            // The dialog needs requireContext, so it is deferred until the
                            // fragment is added. The Boolean passed to the Consumer is ignored,
                            // and the result is delivered the same way as for other users.
                            runWhenAdded { showEmailVerifyDialog(Consumer {
                                val data = Bundle()
                                data.putString("data", email)
                                finishFragment(Activity.RESULT_OK, data)
                            }) }
                        } else {
                            Analytics.logEvent("Profile_AccountDetails_Email")
                            val data = Bundle()
                            data.putString("data", email)
                            finishFragment(Activity.RESULT_OK, data)
                        }
                    }
                }

                override fun onError(e: ResponseException) {
                    Logger.error(e)
                    // Only API error code 902 gets an inline message on the field. Any other error
                    // just dismisses the indicator after logging.
                    runWhenAdded {
                        LoadingIndicator.dismiss()
                        val error = e.getEvent<ApiError>()
                        if (error is ApiError && error.code == 902) {
                            requireView().findViewById<EditText>(R.id.editText).setError(getString(R.string.email_already_registered))
                        }
                    }
                }
            })
        }
    }

    /**
     * The dialog can't be cancelled. Confirming it puts the original email back into the field
     * instead of keeping the blank value.
     */
    private fun showEmptyEmailDialog() {
        ConfirmDialog.ConfirmDialogBuilder(requireContext()).apply {
            setMessage(R.string.empty_value_not_valid)
            setPositiveButton(R.string.ok)
            setCancelable(false)
            setListener(object : ConfirmDialog.ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    requireView().findViewById<ClearableEditText>(R.id.editText).setText(arguments?.getString("data"))
                    dialog?.dismiss()
                }
            })
            show()
        }
    }

    /**
     * The shared toolbar is reset and hidden because this page draws its own HapticActionBar.
     */
    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    private fun showEmailVerifyDialog(callback: Consumer<Boolean>) {
        if (UserConfig.getUser().isBiz) Analytics.logEvent("BP_AccountDetails_EmailVerifyMain")
        ConfirmDialog.ConfirmDialogBuilder(requireContext()).apply {
            setTitle(getString(R.string.title_verify_your_email))
            setMessage(getString(R.string.content_verify_your_email))
            setPositiveButton(getString(R.string.ok))
            setCancelable(false)
            setListener(object : ConfirmDialog.ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    // The verification request is fired without waiting for its result, and the
                    // callback runs immediately afterwards.
                    AccountApi.sendVerificationEmail((UserConfig.getUser() as User).id)
                    callback.accept(true)
                    dialog?.dismiss()
                }
            })
            show()
        }
    }

    companion object {
        @JvmField
        val REQUEST_CODE: Int = RequestCode.generate()
    }
}
