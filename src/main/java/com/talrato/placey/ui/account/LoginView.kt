/*
 * Shows a full-screen login overlay inside a LayerFragment's root view, with account/password
 * login plus Facebook and Google sign-in. Each entry point logs an analytics event whose name
 * depends on the mode, and if UserConfig already holds a valid user it asks for confirmation
 * before logging in again. Every path ends in loginWithoutDialog, which calls DeviceManager.login;
 * when a user is being replaced it first logs out and clears web data and caches, then stores the
 * new user, token and login info. handleLoginResponse turns the outcome into analytics, dialogs, a
 * no-account callback or loginSuccessCallback. The companion keeps one shared instance, and
 * showSelf sets the callbacks and mode before the view is shown.
 */
package com.talrato.placey.ui.account

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebStorage
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.facebook.GraphRequest
import com.talrato.app.util.BackgroundTask
import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.app.util.StringUtils
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.ViewFragment
import com.talrato.placey.component.CustomEditText
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.core.SocialNetworkService
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.publish.service.PublishService
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.rounded.RoundedButton
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.UserConfig
import com.talrato.sdk.SdkSession
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import org.json.JSONObject

/**
 * Uses the hosting fragment's context to build the view and keeps the fragment in parentFragment;
 * the sign-in, navigation and show/hide methods all rely on it, several through !!.
 */
class LoginView(fragment: LayerFragment) : ViewFragment(fragment.requireContext()) {

    /**
     * Both callbacks start as no-ops, so the view still works if showSelf or the setters never
     * assign them.
     */
    private var closeClickCallback: () -> Unit = {}
    private var loginSuccessCallback: () -> Unit = {}
    /**
     * Only chooses which analytics names are logged (…_LogOut or …_SwitchAccount); any value other
     * than MODE_LOGOUT is treated as switch-account.
     */
    private var mode: Int = MODE_LOGOUT

    init {
        parentFragment = fragment
    }

    /**
     * Deletes the contents of the video cache, temp and cache directories off the main thread,
     * then cancels and clears all publishing work and stops PublishService if a context is
     * present. When the task finishes, and only if clear is true, it logs out through
     * ServiceRegistry and runs callback; with clear false, callback is never called.
     */
    @SuppressLint("StaticFieldLeak")
    private fun clearCache(clear: Boolean, callback: () -> Unit) {
        object : BackgroundTask<Void, Void?, Void?, Context?>(context) {
            override fun doInBackground(context: Context?, vararg voids: Void?): Void? {
                // listFiles returns null for a missing directory, so the elvis turns that into an
                // empty array and delete gets nothing to remove.
                FileSystem.delete(*(FileSystem.videoCacheDir.listFiles() ?: arrayOf()))
                FileSystem.delete(*(FileSystem.tempDir.listFiles() ?: arrayOf()))
                FileSystem.delete(*(FileSystem.getCacheDir().listFiles() ?: arrayOf()))

                if (context != null) {
                    Publisher.getInstance(context).cancelAll()
                    Publisher.clear()
                    PublishService.stopAll(context)
                }

                return null
            }

            override fun onPostExecute(context: Context?, aVoid: Void?) {
                if (clear) {
                    ServiceRegistry.getInstance(context).logout()
                    callback()
                }
            }

            /**
             * Cancellation does nothing, so callback is not called if the task is cancelled.
             */
            override fun onCancelled(context: Context?) {}
        }.execute()
    }

    /**
     * Wipes WebView storage and cookies; any exception is printed and swallowed so the logout flow
     * that calls this keeps going.
     */
    private fun clearWebData() {
        try {
            // Web storage is left as is on SM-J510FN running API 24-25
            if (Build.MODEL != "SM-J510FN" || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                WebStorage.getInstance().deleteAllData()
            }

            // From API 22 the cookie store is cleared with removeAllCookies and flushed to disk;
            // older releases wrap the deprecated calls in CookieSyncManager start/stop/sync
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Logger.log("Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1)
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {
                Logger.log("Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1)
                val cookieSyncMngr = CookieSyncManager.createInstance(context)
                cookieSyncMngr.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Signs in through the Facebook agent, then sends a Graph "me" request for id, name, email and
     * picture. The reply becomes a login with type "fb_id", using the Facebook id as login id and
     * a password derived from it through StringUtils. If the server reports no account,
     * AccountUserIdPage opens pre-filled with the profile data. activity and parentFragment must
     * be non-null here or !! throws.
     */
    private fun connectFacebook() {
        ServiceRegistry.getInstance(context).socialNetworkService.getFacebookAgent(activity!!).signIn(parentFragment!!) { result ->
            val accessToken = result.accessToken
            Logger.debug(TAG, "connectWithFacebook :")
            Logger.debug(TAG, "connectWithFacebook : $accessToken")

            val graphRequest = GraphRequest.newMeRequest(accessToken) { obj, _ ->
                Logger.debug(TAG, "object : $obj")
                // The SDK passes no object when the request failed.
                obj ?: return@newMeRequest

                // picture.data.url is read null-safely, so a reply without a picture gives an
                // empty photo string.
                val picture = obj.optJSONObject("picture")
                val pictureData = picture?.optJSONObject("data")
                val id = obj.optString("id")
                val passwd = StringUtils.obfuscate(id)
                val photo: String = pictureData?.optString("url") ?: ""
                // The display name prefers email and falls back to name. For example,
                // {"id":"7","name":"Ann"} with no email yields "Ann", and with neither field it
                // yields an empty string.
                val name = obj.optString("email", obj.optString("name"))

                loginWithDialog("fb_id", id, passwd, name) {
                    openUserIdPage("fb_id", id, passwd, obj.optString("name"), obj.optString("email"), photo)
                }
            }

            // The fields string decides which keys the callback above can read; the picture is
            // requested at 160x160.
            val parameters = Bundle()
            parameters.putString("fields", "id, name, email, picture.width(160).height(160)")
            graphRequest.parameters = parameters
            graphRequest.executeAsync()
        }
    }

    /**
     * Runs Google sign-in. On a successful result the agent is signed out at once and only the
     * returned account data is kept for the app login with type "gp_id". A failed result or a null
     * account does nothing, and a missing id or email is sent as an empty string.
     */
    private fun connectGoogle() {
        ServiceRegistry.getInstance(context).socialNetworkService.getGoogleAgent(activity!!).also { agent ->
            agent.signIn(object : SocialNetworkService.GoogleAgent.SignInCallback<GoogleSignInResult> {
                override fun onResult(result: GoogleSignInResult) {
                    if (result.isSuccess) {
                        agent.signOut()

                        result.signInAccount?.let { account ->
                            val passwd = StringUtils.obfuscate(account.id)
                            Logger.debug(TAG, "GOOGLE_ACCOUNT { id: " + account.id + ", email: " + account.email + ", name: " + account.displayName + ", photo: " + account.photoUrl + " }")

                            loginWithDialog("gp_id", account.id ?: "", passwd, account.email ?: "") {
                                openUserIdPage("gp_id", account.id ?: "", passwd, account.displayName, account.email, account.photoUrl?.toString() ?: "")
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Underlines the forgot-password text and turns on anti-aliasing for its paint.
     */
    private fun styleForgotPasswordLink() {
        val view = findViewById<AppTextView>(R.id.forgetPasswordTextView)
        view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        view.paint?.isAntiAlias = true
    }

    /**
     * Wires keyboard and error behaviour for the two fields. Enter in the account field moves
     * focus to the password field. The account check ignores the event action, so both key-down
     * and key-up are consumed. Enter key-down in the password field clicks login only while the
     * button is enabled. Losing focus or editing a field clears its error.
     */
    private fun setupEditTextListeners() {
        findViewById<CustomEditText>(R.id.accountEditText).setOnKeyListener({ _, keyCode: Int, _: KeyEvent ->
            var ret = false

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                findViewById<CustomEditText>(R.id.passwordEditText).requestFocus()
                ret = true
            }

            ret
        })

        findViewById<CustomEditText>(R.id.accountEditText).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                findViewById<CustomEditText>(R.id.accountEditText).setError(null)
            }
        }

        findViewById<CustomEditText>(R.id.passwordEditText).setOnKeyListener({ _, keyCode: Int, event: KeyEvent ->
            var ret = false

            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                if (findViewById<RoundedButton>(R.id.loginButton).isEnabled) {
                    findViewById<RoundedButton>(R.id.loginButton).performClick()
                    ret = true
                }
            }

            ret
        })
        findViewById<CustomEditText>(R.id.passwordEditText).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                findViewById<CustomEditText>(R.id.passwordEditText).setError(null)
            }
        }

        findViewById<CustomEditText>(R.id.accountEditText)
                .addTextChangedListener2(object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(editable: Editable) {
                        findViewById<CustomEditText>(R.id.accountEditText).setError(null)
                    }
                })

        findViewById<CustomEditText>(R.id.passwordEditText)
                .addTextChangedListener2(object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(editable: Editable) {
                       findViewById<CustomEditText>(R.id.passwordEditText).setError(null)
                    }
                })
    }

    /**
     * Keeps loginLayout hidden until show() makes it visible and animates it in, then attaches
     * every listener.
     */
    private fun setupButtons() {
        findViewById<ConstraintLayout>(R.id.loginLayout).visibility = View.GONE

        setupEditTextListeners()
        styleForgotPasswordLink()

        findViewById<ImageButton>(R.id.closeButton).setOnClickListener { onCancelLogOut() }

        findViewById<AppTextView>(R.id.forgetPasswordTextView).apply {
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener { onForgotPasswordAction() }
        }

        // Each click goes through a handler that first logs a mode-specific analytics event.
        findViewById<RoundedButton>(R.id.loginButton).setOnClickListener { onLoginAction() }
        findViewById<ImageButton>(R.id.connectFacebookButton).setOnClickListener { onFacebookAction() }
        findViewById<ImageButton>(R.id.connectGoogleButton).setOnClickListener { onGoogleAction() }
    }

    /**
     * Shows the loading indicator before the request; handleLoginResponse dismisses it on both
     * success and failure. No completion callback is passed on this path.
     */
    private fun loginWithDialog(type: String, loginId: String, password: String, displayName: String, noAccountCallback: (() -> Unit)?) {
        Logger.debug(TAG, "login: ")

        LoadingIndicator.show(context)
        loginWithoutDialog(type, loginId, password, displayName, noAccountCallback, null)
    }

    /**
     * On success it closes the chat, logs provider-specific events, refreshes the user status,
     * dismisses the indicator and calls loginSuccessCallback. On failure it logs the failure event
     * and dismisses the indicator. Error code 2 shows login_error, 5 shows user_id_already_exist
     * and 1 runs noAccountCallback if one was given; any other code shows nothing more.
     */
    private fun handleLoginResponse(type: String, error: ApiError?, noAccountCallback: (() -> Unit)?): Unit {
        Logger.debug(TAG, "login responseHandler onCompleted " + error?.code?.toString())
        if (error == null) {
            Logger.debug(TAG, "login onCompleted")

            ChatManager.getInstance().closeChat()

            // Only "fb_id" and "gp_id" are named; anything else, such as "fm_id" from the password
            // form, maps to "Nimbo" and the LoginPageLogin events.
            val event = when (type) {
                "fb_id" -> "Facebook"
                "gp_id" -> "Google"
                else -> "Nimbo"
            }
            when (type) { "fb_id" -> Analytics.logEvent("Login_Facebook_S")
                "gp_id" -> Analytics.logEvent("Login_Google_S")
                else -> Analytics.logEvent("Login_LoginPageLogin_S") }

            Analytics.logEvent(event, "LogIn")

            ServiceRegistry.getInstance(context).accountManager.refreshUserStatus()

            LoadingIndicator.dismiss()
            loginSuccessCallback()
        }
        else {
            when (type) {
                "fb_id" -> Analytics.logEvent("Login_Facebook_F")
                "gp_id" -> Analytics.logEvent("Login_Google_F")
                else -> Analytics.logEvent("Login_LoginPageLogin_F") }

            LoadingIndicator.dismiss()

            if (error.code == 2) {
                DialogBuilder.create(context).let { dialog ->
                    dialog.setMessage(R.string.login_error)
                    dialog.addOkButton()
                    dialog.show()
                }
            }
            else if (error.code == 5) {
                DialogBuilder.create(context).let { dialog ->
                    dialog.setMessage(R.string.user_id_already_exist)
                    dialog.addOkButton()
                    dialog.show()
                }
            }
            else if (error.code == 1) {
                noAccountCallback?.invoke()
            }
        }
    }

    /**
     * Sends the typed account and a StringUtils-transformed password as an "fm_id" login. On this
     * path the no-account case only shows the no_account_found dialog and does not open the
     * user-id page.
     */
    private fun loginConfirmOk() {
        Logger.debug(TAG, "loginConfirmOk: ")

        val edtAccount = findViewById<CustomEditText>(R.id.accountEditText).getText()
        val password = StringUtils.obfuscate(findViewById<CustomEditText>(R.id.passwordEditText).getText())

        loginWithDialog("fm_id", edtAccount, password, "") {
            DialogBuilder.create(context).let { dialog ->
                dialog.setMessage(R.string.no_account_found)
                dialog.addOkButton()
                dialog.show()
            }
        }
    }

    /**
     * Order matters: logout, then web data is cleared at once, then caches are cleared in the
     * background. callback runs only after that task finishes, which also calls logout again.
     */
    private fun logOutAndClear(callback: () -> Unit) {
        ServiceRegistry.getInstance(context).logout()
        clearWebData()
        clearCache(true, callback)
    }

    /**
     * Logs the cancel event for the current mode, then hands control to the caller through
     * closeClickCallback.
     */
    private fun onCancelLogOut() {
        if (mode == MODE_LOGOUT) Analytics.logEvent("Login_Cancel_LogOut")
        else Analytics.logEvent("Login_Cancel_SwitchAccount")

        closeClickCallback()
    }

    /**
     * Reloads UserConfig so the check uses the stored user. If that user is valid, a confirm
     * dialog shows their uid, using logout_confirm2 when the profile's privateInfo.needSafegaurd()
     * is true; "yes" runs connectFacebook and keep_log_in only dismisses. With no valid user,
     * connectFacebook starts at once.
     */
    private fun onFacebookAction() {
        if (mode == MODE_LOGOUT) Analytics.logEvent("Login_Facebook_LogOut")
        else Analytics.logEvent("Login_Facebook_SwitchAccount")

        UserConfig.load()

        Logger.debug(TAG, "UserConfig.getCurrentUser() " + UserConfig.getUser())

        if (UserConfig.getUser().isValid) {
            ConfirmDialog.ConfirmDialogBuilder(context).let { builder ->
                builder.setMessage(context.getString(
                        if (UserConfig.getProfile().privateInfo.needSafegaurd()) R.string.logout_confirm2 else R.string.logout_confirm, UserConfig.getUser().uid))
                builder.setMessageColor(R.color.label_l1)
                builder.setPositiveText(R.string.yes)
                builder.setPositiveTextColor(R.color.primary_p2)
                builder.setPositiveBackgroundColor(R.color.primary_light_p1)
                builder.setPositiveListener(object : ConfirmDialog.ConfirmDialogListener {
                    override fun onClick(dialog: ConfirmDialog?) {
                        connectFacebook()
                        dialog?.dismiss()
                    }
                })
                builder.setNegativeText(R.string.keep_log_in)
                builder.setNegativeTextColor(R.color.primary_p2)
                builder.setNegativeBackgroundColor(R.color.primary_light_p1)
                builder.setNegativeListener(object : ConfirmDialog.ConfirmDialogListener {
                    override fun onClick(dialog: ConfirmDialog?) {
                        dialog?.dismiss()
                    }
                })
                builder.show()
            }
        } else {
            connectFacebook()
        }
    }

    /**
     * Same confirm-then-connect flow as the Facebook handler, but it starts Google sign-in.
     */
    private fun onGoogleAction() {
        if (mode == MODE_LOGOUT) Analytics.logEvent("Login_Google_LogOut")
        else Analytics.logEvent("Login_Google_SwitchAccount")

        UserConfig.load()

        Logger.debug(TAG, "UserConfig.getCurrentUser() " + UserConfig.getUser())

        if (UserConfig.getUser().isValid) {
            ConfirmDialog.ConfirmDialogBuilder(context).let { builder ->
                builder.setMessage(context.getString(
                        if (UserConfig.getProfile().privateInfo.needSafegaurd()) R.string.logout_confirm2 else R.string.logout_confirm, UserConfig.getUser().uid))
                builder.setMessageColor(R.color.label_l1)
                builder.setPositiveText(R.string.yes)
                builder.setPositiveTextColor(R.color.primary_p2)
                builder.setPositiveBackgroundColor(R.color.primary_light_p1)
                builder.setPositiveListener(object : ConfirmDialog.ConfirmDialogListener {
                    override fun onClick(dialog: ConfirmDialog?) {
                        connectGoogle()
                        dialog?.dismiss()
                    }
                })
                builder.setNegativeText(R.string.keep_log_in)
                builder.setNegativeTextColor(R.color.primary_p2)
                builder.setNegativeBackgroundColor(R.color.primary_light_p1)
                builder.setNegativeListener(object : ConfirmDialog.ConfirmDialogListener {
                    override fun onClick(dialog: ConfirmDialog?) {
                        dialog?.dismiss()
                    }
                })
                builder.show()
            }
        } else {
            connectGoogle()
        }
    }

    /**
     * Opens ForgetPasswordPage for a result with the toolbar hidden; parentFragment must be set.
     */
    private fun onForgotPasswordAction() {
        if (mode == MODE_LOGOUT) Analytics.logEvent("Login_Forgot_LogOut")
        else Analytics.logEvent("Login_Forgot_SwitchAccount")

        parentFragment!!.startFragmentForResult(ForgetPasswordPage(),
                ForgetPasswordPage.requestCode, null,
                LayerFragment.FragmentConfig().also { it.withHideToolbar(true) })
    }

    /**
     * Validates in a fixed order and stops at the first failure: empty account, empty password,
     * password shorter than 6, no network. Only that field gets an error. For example, account
     * "ann" with password "abc12" fails the length check and shows password_not_valid. Each
     * failure logs Login_LoginPageLogin_F.
     */
    private fun onLoginAction() {
        if (mode == MODE_LOGOUT) Analytics.logEvent("Login_Login_LogOut")
        else Analytics.logEvent("Login_Login_SwitchAccount")

        DisplayUtils.hideKeyboard(this)

        var abort = false
        val account = findViewById<CustomEditText>(R.id.accountEditText).getText()
        val password = findViewById<CustomEditText>(R.id.passwordEditText).getText()

        if (TextUtils.isEmpty(account)) {
            Analytics.logEvent("Login_LoginPageLogin_F")
            abort = true
            findViewById<CustomEditText>(R.id.accountEditText).setError(context.getString(R.string.empty_value_not_valid))
        }
        else if (TextUtils.isEmpty(password)) {
            Analytics.logEvent("Login_LoginPageLogin_F")
            abort = true
            findViewById<CustomEditText>(R.id.passwordEditText).setError(context.getString(R.string.empty_value_not_valid))
        }
        else if (password.length < 6) {
            Analytics.logEvent("Login_LoginPageLogin_F")
            abort = true
            findViewById<CustomEditText>(R.id.passwordEditText).setError(context.getString(R.string.password_not_valid))
        }
        else {
            // Check network connection
            if (!NetworkUtils.isConnected(context)) {
                Analytics.logEvent("Login_LoginPageLogin_F")
                DialogBuilder.create(context).apply { setMessage(R.string.no_network_connection) }.addOkButton().show()
                abort = true
            }
        }

        if (abort) return

        // As with the social buttons, a stored valid user leads to a logout confirmation before
        // loginConfirmOk runs.
        UserConfig.load()

        Logger.debug(TAG, "UserConfig.getCurrentUser() " + UserConfig.getUser())

        if (UserConfig.getUser().isValid) {
            // The uid goes in through String.format on the raw resource rather than getString's
            // format arguments.
            val mesg = String.format(context.resources.getString(
                    if (UserConfig.getProfile().privateInfo.needSafegaurd()) R.string.logout_confirm2 else R.string.logout_confirm), UserConfig.getUser().uid)
            ConfirmDialog.ConfirmDialogBuilder(context).let { builder ->
                builder.setMessage(mesg)
                builder.setMessageColor(R.color.label_l1)
                // The positive label depends on the profile: "yes" when passwordModified is true,
                // otherwise confirm_log_out.
                builder.setPositiveText(if (UserConfig.getProfile().privateInfo.passwordModified) R.string.yes else R.string.confirm_log_out)
                builder.setPositiveTextColor(R.color.primary_p2)
                builder.setPositiveBackgroundColor(R.color.primary_light_p1)
                builder.setPositiveListener(object : ConfirmDialog.ConfirmDialogListener {
                    override fun onClick(dialog: ConfirmDialog?) {
                        loginConfirmOk()

                        dialog?.dismiss()
                    }
                })
                builder.setNegativeText(R.string.keep_log_in)
                builder.setNegativeTextColor(R.color.primary_p2)
                builder.setNegativeBackgroundColor(R.color.primary_light_p1)
                builder.setNegativeListener(object : ConfirmDialog.ConfirmDialogListener {
                    override fun onClick(dialog: ConfirmDialog?) {
                        dialog?.dismiss()
                    }
                })
                builder.show()
            }
        } else {
            loginConfirmOk()
        }
    }

    /**
     * Passes the social identity to AccountUserIdPage through these bundle keys; name and email
     * may be null, and the photo is an empty string when none was found.
     */
    private fun openUserIdPage(type: String, social_id: String, password: String, name: String?, email: String?, photo: String) {
        val args = bundleOf("type" to type, "id" to social_id, "password" to password, "name" to name, "email" to email, "photo" to photo)

        parentFragment!!.startFragmentWithConfig(
            AccountUserIdPage(),
                args, LayerFragment.FragmentConfig().also { it.withHideToolbar(true) })
    }

    /**
     * Whether a user is being replaced is captured once, before the request. When no user is
     * signed in, DeviceManager gets no success handler and callback posts handleLoginResponse to
     * the view's queue for every outcome. When a user is being replaced, callback ignores success
     * and posts only errors; the success handler below does the switch and reports success itself.
     * loginCompleteCallback runs only on that path.
     */
    fun loginWithoutDialog(type: String, loginId: String, password: String, displayName: String, noAccountCallback: (() -> Unit)?, loginCompleteCallback: (() -> Unit)?) {
        Logger.debug(TAG, "loginWithoutDialog: ")

        val switching = UserConfig.getUser().isValid
        val callback = object : ApiCallback<ApiError>() {
            override fun onCompleted(error: ApiError?) {
                // A switch's success is handled once the new session is stored, below
                if (error == null && switching) return
                post { handleLoginResponse(type, error, noAccountCallback) }
            }
        }

        // With a user already signed in, log out and clear caches before storing the new session
        DeviceManager.login(context!!, type, loginId, password, displayName, false,
                if (switching) { msg: JSONObject ->
                    Logger.debug(TAG, "loginSuccessCallback")

                    // Everything after logout waits until the caches are cleared, so the new
                    // session is stored only after the old user's data is gone.
                    logOutAndClear {
                        Logger.debug(TAG, "logoutCallback")

                        // The stored profile is a fresh UserProfile that holds only the parsed
                        // user.
                        val user = User.parse(msg.getJSONObject("user"))
                        val profile = UserProfile()
                        profile.user = user

                        UserConfig.setUser(user)
                        UserConfig.setUserProfile(profile)
                        UserConfig.loginInfo = UserConfig.LoginInfo(type, loginId, password, displayName)
                        UserConfig.accessToken = msg.getString("access_token")
                        // The user, profile, login info and access token are saved together before
                        // the session starts and ev.Authorized is broadcast.
                        UserConfig.save()

                        SdkSession.start()
                        Logger.debug(TAG, "AUTHORIZED is sent from RestApiHelper.login()")

                        LocalBroadcast.send(context, Intent("ev.Authorized"))
                        AppsFlyerLib.getInstance().logEvent(context, "af_login", null)
                        Logger.debug(TAG, "responseHandler.complete(null)")

                        // This call comes straight from the logout callback, not through post, and
                        // it runs before loginCompleteCallback.
                        handleLoginResponse(type, null, noAccountCallback)
                        loginCompleteCallback?.invoke()
                    }
                } else null).then(callback)
    }

    /**
     * Posted so the fields are cleared on the view's message queue, after the show() call that
     * comes just before it in showSelf.
     */
    fun clearInputs() {
        post {
            findViewById<CustomEditText>(R.id.accountEditText).setText("")
            findViewById<CustomEditText>(R.id.passwordEditText).setText("")
        }
    }

    /**
     * Wires every listener, then logs the screen and the main-page event for the mode.
     */
    override fun onViewReady(view: View) {
        super.onViewReady(view)

        setupButtons()

        if (mode == MODE_LOGOUT) {
            Analytics.logScreen(activity, "LoginPageView_LogOut")
            Analytics.logEvent("Login_LoginPageMain_LogOut")
        }
        else {
            Analytics.logScreen(activity, "LoginPageView_SwitchAccount")
            Analytics.logEvent("Login_LoginPageMain_SwitchAccount")
        }
    }

    override val layoutResource: Int get() = R.layout.login_view

    /**
     * Detaches the view from any current parent first, because addView throws for a view that
     * already has one. Then it adds the view full size to the fragment's root, catching and
     * printing any failure. The view's tag is "animating" while the show animation runs and null
     * once it ends.
     */
    fun show() {
        Logger.info(TAG, "show")

        (parent as ViewGroup?)?.removeView(this)

        try {
            parentFragment?.rootView?.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        findViewById<ConstraintLayout>(R.id.loginLayout).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.loginLayout).let {
            AnimationUtils2.animateShow(it, Consumer {
                tag = "animating" }, Consumer {
                tag = null })
        }
    }

    /**
     * Does nothing unless the view is attached. Otherwise it animates loginLayout out, and after
     * 201 ms clears the animation, sets the view to GONE and removes it from the fragment's root
     * view.
     */
    fun hide() {
        Logger.info(TAG, "hide")

        if (parent != null) {
            findViewById<ConstraintLayout>(R.id.loginLayout).let {
                AnimationUtils2.animateHide(it, Consumer {
                    tag = "animating" }, Consumer {
                    tag = null }) }

            // Hide self after animation
            postDelayed({
                clearAnimation()
                visibility = View.GONE
                parentFragment?.rootView?.removeView(this@LoginView)
            }, 201L)
        }
    }

    /**
     * Replaces the callback called from onCancelLogOut.
     */
    fun setCloseClickCallback(callback: () -> Unit) {
        this.closeClickCallback = callback
    }

    /**
     * Replaces the callback called after every successful login.
     */
    fun setLoginSuccessCallback(callback: () -> Unit) {
        this.loginSuccessCallback = callback
    }

    companion object {
        private val TAG = LoginView::class.java.simpleName

        /**
         * Holds the one overlay that showSelf and dismissIfShown manage; it is public and
         * JvmStatic, so other code can read or replace it.
         */
        @JvmStatic
        var instance: LoginView? = null

        /**
         * Mode values for showSelf's loginMode; only MODE_LOGOUT is compared directly.
         */
        val MODE_LOGOUT = 0
        val MODE_SWITCH_ACCOUNT = 1

        /**
         * Hides the instance and returns true only when it is currently shown. In every case
         * instance ends up null, so a hidden or detached instance is dropped without being hidden.
         */
        fun dismissIfShown(): Boolean {
            if (instance != null) {
                if (instance!!.isShown) {
                    instance!!.hide()
                    instance = null
                    return true
                }
            }

            instance = null
            return false
        }

        /**
         * dismissIfShown always leaves instance null, so the null check passes and a new LoginView
         * is built each time, with its id, callbacks and mode set before show() attaches it and
         * clearInputs empties the fields.
         */
        fun showSelf(fragment: LayerFragment, loginMode: Int, loginSuccessCallback: () -> Unit, closeClickCallback: () -> Unit) {
            Logger.debug(TAG, "LoginView showSelf $fragment")

            dismissIfShown()

            if (instance == null) {
                val login = LoginView(fragment)
                login.id = R.id.login_view
                login.loginSuccessCallback = loginSuccessCallback
                login.closeClickCallback = closeClickCallback
                login.mode = loginMode
                instance = login
            }

            instance?.show()
            instance?.clearInputs()
        }
    }
}
