package com.talrato.placey.ui.account

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import com.talrato.app.util.StringUtils
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.ClearableEditText
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.rounded.RoundedButton
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import kotlinx.android.synthetic.main.account_login_page.*

class AccountLoginPage : LayerFragment(R.layout.account_login_page) {

    // The checks run in order and stop at the first failure, so only one field gets an error. For
    // example, an empty account with a short password marks only the account. Lengths are measured
    // after trimming, so " 12345 " becomes "12345" (5 characters) and fails the minimum of 6.
    private fun onLogin() {
        Analytics.logEvent("Login_LoginPageLogin")
        DisplayUtils.hideKeyboard(view)

        var error = false
        val account = accountEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()
        if (TextUtils.isEmpty(account)) {
            Analytics.logEvent("Login_LoginPageLogin_F")
            accountInputLayout.error = getString(R.string.empty_value_not_valid)
            error = true
        } else if (TextUtils.isEmpty(password)) {
            Analytics.logEvent("Login_LoginPageLogin_F")
            passwordInputLayout.error = getString(R.string.empty_value_not_valid)
            error = true
        } else if (password.length < 6) {
            Analytics.logEvent("Login_LoginPageLogin_F")
            passwordInputLayout.error = getString(R.string.password_not_valid)
            error = true
        }
        if (error) return

        // Connectivity is checked only after the input is valid, so field errors still show while
        // offline.
        if (!NetworkUtils.isConnected(activity)) {
            Analytics.logEvent("Login_LoginPageLogin_F")
            DialogBuilder.create(activity).apply { setMessage(R.string.no_network_connection) }.addOkButton().show()
            return
        }
        // "fm_id" matches neither social branch in signIn, so it is logged as a Talrato login. The
        // lambda runs only when the response code is 1.
        val encrypt = StringUtils.obfuscate(password)
        signIn("fm_id", account, encrypt, "") {
            // no account found for these credentials
            this@AccountLoginPage.showDialog(DialogBuilder.create(context).apply { setMessage(R.string.no_account_found) }.addOkButton().build())
        }
    }

    // Logs the back event first, then returns whatever the base class decides about handling it.
    override fun onBackPressed(): Boolean {
        Analytics.trackEvent("Login2", "BackToLP")
        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are passed on to the social sign-in service so sign-in flows started from this page
        // get their results.
        ServiceRegistry.getInstance(context).socialNetworkService.onActivityResult(requestCode, resultCode, data)
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        setScreenName("LoginPageView")

        Analytics.logEvent("Login_LoginPageView")

        /* step 1 */
        view.findViewById<ClearableEditText>(R.id.accountEditText).setOnKeyListener(object : View.OnKeyListener {
            // Any key other than ENTER returns false, so normal typing is not consumed. ENTER
            // moves focus on both its down and up events.
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // ENTER moves the focus to the password field
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    view.findViewById<View>(R.id.passwordEditText).requestFocus()
                    return true
                }
                return false
            }
        })
        /* step 2 */
        view.findViewById<ClearableEditText>(R.id.accountEditText).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Clearing the error only when focus leaves means it stays visible while the user
                // is still correcting the field.
                if (!hasFocus)
                    accountInputLayout.error = null
            }
        }
        /* step 3 */
        view.findViewById<ClearableEditText>(R.id.passwordEditText).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // ENTER presses the login button when it is enabled
                if (keyCode == KeyEvent.KEYCODE_ENTER && view.findViewById<View>(R.id.loginButton).isEnabled) {
                    // ENTER is consumed for both the down and up events, but the click fires only
                    // on ACTION_DOWN, so one key press submits once. If the button is disabled,
                    // ENTER falls through to false.
                    if (event?.action == KeyEvent.ACTION_DOWN)
                        view.findViewById<View>(R.id.loginButton).performClick()
                    return true
                }
                return false
            }
        })
        /* step 4 */
        view.findViewById<ClearableEditText>(R.id.passwordEditText).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus)
                    passwordInputLayout.error = null
            }
        }

        view.findViewById<AppTextView>(R.id.forgetPasswordTextView).apply {
            // The OR adds the underline and keeps any paint flags already set.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Zero enter and exit animations make the page switch instantly.
                    // ForgetPasswordPage.requestCode identifies the result that comes back.
                    startFragmentForResult(ForgetPasswordPage(), ForgetPasswordPage.requestCode, null, LayerFragment.FragmentConfig().apply { enterAnim = 0; exitAnim = 0 })
                }
            })
        }

        view.findViewById<RoundedButton>(R.id.loginButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onLogin()
            }
        })

        view.findViewById<AppTextView>(R.id.backTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Calls the overridden onBackPressed, so this path also logs the BackToLP event.
                // The Boolean result is ignored.
                onBackPressed()
            }
        })
    }

    // loginType picks the analytics labels: "fb_id" and "gp_id" get their own, and any other value
    // is counted as a Talrato login. onNoAccount may be null and is called only for response code 1.
    private fun signIn(loginType: String, account: String, password: String, extra: String, onNoAccount: (() -> Unit)?) {
        // The indicator is dismissed only in the failure branch; on success the page changes to
        // the main page instead.
        LoadingIndicator.show(context)
        // context!! needs the fragment to be attached when the call starts, otherwise it throws a
        // NullPointerException.
        AccountApi.login(context!!, loginType, account, password, extra, false).then(object : ApiCallback<ApiError?>() {
            // The API answers on a worker thread; the dialogs and the page switch need the main one.
            override fun onCompleted(response: ApiError?) = runOnMainThread(Runnable {
                // a null response means the sign-in succeeded
                if (response == null) {
                    when (loginType) {
                        "fb_id" -> Analytics.logEvent("Login_Facebook_S")
                        "gp_id" -> Analytics.logEvent("Login_Google_S")
                        else -> Analytics.logEvent("Login_LoginPageLogin_S")
                    }
                    // The category matches the logEvent choice above, for example "gp_id" gives
                    // "Google" and any other type gives "Talrato".
                    Analytics.trackEvent(when (loginType) {
                        "fb_id" -> "Facebook"
                        "gp_id" -> "Google"
                        else -> "Talrato"
                    }, "LogIn")
                    (activity as MainActivity).showMainPage(true)
                } else {
                    when (loginType) {
                        "fb_id" -> Analytics.logEvent("Login_Facebook_F")
                        "gp_id" -> Analytics.logEvent("Login_Google_F")
                        else -> Analytics.logEvent("Login_LoginPageLogin_F")
                    }
                    // The indicator is dismissed before any dialog is shown so that it does not
                    // cover the message.
                    LoadingIndicator.dismiss()
                    // Code 2 shows a generic login error and code 1 defers to onNoAccount. Any
                    // other code only dismisses the indicator and shows nothing.
                    if (response.code == 2) {
                        DialogBuilder.create(context).apply { setMessage(R.string.login_error) }.addOkButton().show()
                    } else if (response.code == 1) {
                        // no account
                        onNoAccount?.invoke()
                    }
                }
            })
        })
    }
}
