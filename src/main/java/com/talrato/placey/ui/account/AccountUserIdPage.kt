/*
 * Collects a user id for a new account created from a Facebook or Google sign-in, using the name,
 * photo, email and credentials passed in through the fragment arguments. On creation the page
 * reserves a temp file, and the photo loader writes the downloaded image into it; after a
 * successful sign-up that file is copied into the headshot location and uploaded. The start
 * button, also triggered by Enter, validates the id, checks the connection and calls sign-up with
 * a callback that logs in, links Facebook and opens the main page. The loading indicator's lambda
 * cancels the running callback and starts a new sign-up with the same values.
 */
package com.talrato.placey.ui.account

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.Dumps
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.placey.widget.rounded.RoundedButton
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.api.ProfileApi
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Pick user_id for the new account.
 */
class AccountUserIdPage : LayerFragment(R.layout.account_userid_page) {
    companion object {
        private val TAG = AccountUserIdPage::class.java.simpleName
    }

    /**
     * Set in onCreate, so the path exists before onFragmentCreated hands it to the photo loader;
     * callCreateHeadshot later reads the image back from this same path.
     */
    private var cachePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cachePath = FileSystem.createTempFile().path
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onFragmentCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(rootView, savedInstanceState)
        // The type argument only chooses which analytics names are logged; any value other than
        // fb_id or gp_id logs nothing.
        arguments?.getString("type", "")?.also {
            when (it) {
                "fb_id" -> {
                    Analytics.logEvent("Login_FacebookPageView")
                    Analytics.logScreen(activity, "FacebookPageView")
                }
                "gp_id" -> {
                    Analytics.logEvent("Login_GooglePageView")
                    Analytics.logScreen(activity, "GooglePageView")
                }
            }
        }
        rootView.findViewById<HapticActionBar>(R.id.actionBar)?.setButtonClickListener(0) { onBackPressed() }
        rootView.findViewById<TextView>(R.id.nameTextView).text = arguments?.getString("name", "") ?: ""
        // Without a photo argument this loader never writes to cachePath.
        arguments?.getString("photo")?.let {
            ImageLoader.with(context).apply {
                from(it)
                to(cachePath)
                placeholder(R.drawable.pic_no_photo)
            }.into(rootView.findViewById<CircleImageView>(R.id.thumbnailImageView))
        }
        // Enter is consumed on both key-down and key-up, so the field never handles it itself, but
        // only key-down clicks start, so one press makes one attempt.
        rootView.findViewById<EditText>(R.id.userIdEditText).setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_DOWN)
                    rootView.findViewById<RoundedButton>(R.id.startButton).performClick()
                true
            } else {
                false
            }
        })
        rootView.findViewById<RoundedButton>(R.id.startButton).setOnClickListener { view ->
            arguments?.getString("type", "")?.let {
                when (it) {
                    "fb_id" -> Analytics.logEvent("Login_Facebook_Start")
                    "gp_id" -> Analytics.logEvent("Login_GooglePage_Start")
                }
            }
            DisplayUtils.hideKeyboard(view)

            performStart()
        }

        // The local part of the email, e.g. "ann" from "ann@host", asks for a suggested id only if
        // it passes the same check used for typed ids. The reply's uid fills the field only while
        // the fragment is added, and it replaces whatever the user has typed by then.
        val email = arguments?.getString("email") ?: ""
        if (email.isNotBlank()) {
            val index = email.indexOf("@")
            val uid = email.substring(0, index)
            if (Dumps.isValidUserId(uid)) {
                AccountApi.getSuggestedUserId(uid).then(object : ApiCallback<JSONObject>() {
                    override fun onCompleted(msg: JSONObject) {
                        runWhenAdded {
                            requireView().findViewById<EditText>(R.id.userIdEditText).setText(msg.optString("uid"))
                        }
                    }
                })
            }
        }
    }

    /**
     * Empty is reported first, then the format check; the reserved-word check only runs once the
     * format check passes, so each attempt shows at most one error.
     */
    private fun performStart() {
        val uidString = requireView().findViewById<EditText>(R.id.userIdEditText).text.toString().trim()
        val isEmpty = uidString.isEmpty()
        val notValid = isEmpty || !Dumps.isValidUserId(uidString)
        val notAllowed = !notValid && UserUtils.containsReservedWord(context, uidString)
        if (isEmpty) {
            requireView().findViewById<EditText>(R.id.userIdEditText).error = getString(R.string.empty_value_not_valid)
        } else if (notValid) {
            requireView().findViewById<EditText>(R.id.userIdEditText).error = getString(R.string.userid_not_valid)
        } else if (notAllowed) {
            requireView().findViewById<EditText>(R.id.userIdEditText).error = getString(R.string.illegal_word)
        }
        if (notValid || notAllowed) {
            return
        }

        // The previous error is cleared once the id passes; when offline this method returns
        // without further action.
        requireView().findViewById<EditText>(R.id.userIdEditText).error = null
        if (!NetworkUtils.isConnected(activity)) {
            return
        }

        // Missing arguments are sent as empty strings; the uid comes from the trimmed field text,
        // not from the arguments.
        arguments?.let {
            val type = it.getString("type") ?: ""
            val idInfo = it.getString("id") ?: ""
            val password = it.getString("password") ?: ""
            val name = it.getString("name") ?: ""
            val email = it.getString("email") ?: ""
            createAccount(type, idInfo, password, name, uidString, email)
        }
    }

    /**
     * Each call builds its own callback, so an earlier attempt's callback can be silenced through
     * its cancelled flag without affecting the new one.
     */
    private fun createAccount(type: String, id: String, password: String, name: String, uid: String, email: String) {
        val responseHandler = object : ApiCallback<User>() {
            // Volatile so a write from the loading indicator's lambda is seen by whichever thread
            // delivers the response.
            @Volatile
            private var cancelled: Boolean = false

            fun setCancelled(cancelled: Boolean) {
                this.cancelled = cancelled
            }

            override fun onCompleted(user: User?) {
                if (cancelled) return

                when (arguments?.getString("type", "")) {
                    "fb_id" -> Analytics.logEvent("Login_Facebook_StartSuccess")
                    "gp_id" -> Analytics.logEvent("Login_GooglePage_StartSuccess")
                }

                // The new-account flag is set before logging in with the same credentials. The
                // follow-up work (storing the email, linking Facebook, copying the headshot,
                // opening the main page) goes to loginWithoutDialog as a lambda; nothing is passed
                // on if the login view is not found in the root fragment.
                ApplicationLoader.instance.isNewAccount = true
                getRootFragment()?.rootView?.findViewById<LoginView>(R.id.login_view)?.loginWithoutDialog(type, id, password, name, null) {
                    UserConfig.getProfile().privateInfo.email = email

                    if ("fb_id" == type) {
                        ProfileApi.linkFacebook(id)
                    }

                    callCreateHeadshot(id, cachePath)

                    Analytics.trackEvent(if ("fb_id" == type) "Facebook" else "Google",
                            "SignUp")
                    Analytics.logEvent(if ("fb_id" == type) "Login_Facebook" else "Login_Google")
                    (activity as? MainActivity)?.showMainPage(true)
                }
                // The indicator is dismissed as soon as the login has been started, not when it
                // finishes.
                LoadingIndicator.dismiss()
            }

            // A cancelled attempt stays silent so only the newer attempt reports. Otherwise the
            // error event decides the reaction: an ApiError shows its message in a dialog, the
            // strings "email" and "uid" set an error on the id field, and anything else shows a
            // generic dialog.
            override fun onError(e: ResponseException) {
                if (cancelled) return

                super.onError(e)
                if (e.getEvent<Any?>() is ApiError) {
                    val errorObj = e.getEvent<Any?>() as ApiError
                    // Error code 5 is handled like a successful sign-up
                    if (errorObj.code == 5) {
                        // An empty User is enough here, because onCompleted never reads its
                        // argument.
                        onCompleted(User())
                    } else {
                        DialogBuilder.create(context).apply { setMessage(errorObj.message) }.addOkButton().show()
                    }
                } else if ("email" == e.getEvent<Any?>()) {
                    runWhenAdded {
                        requireView().findViewById<EditText>(R.id.userIdEditText).error =
                                getString(R.string.email_not_available)
                    }
                } else if ("uid" == e.getEvent<Any?>()) {
                    runWhenAdded {
                        requireView().findViewById<EditText>(R.id.userIdEditText).error =
                                getString(R.string.user_id_already_exist)
                    }
                } else {
                    DialogBuilder.create(context).apply { setMessage(R.string.error_generic) }.addOkButton().show()
                }
                LoadingIndicator.dismiss()
            }
        }

        LoadingIndicator.show(context, 12) {
            responseHandler.setCancelled(true)
            createAccount(type, id, password, name, uid, email)
        }

        AccountApi.signUp(requireContext(), type, id, name, uid, email, password).then(responseHandler)
    }

    /**
     * Skipped entirely for a null or empty path. A missing source file is only logged, and an
     * IOException is printed and not rethrown, so sign-up finishes even when the headshot fails.
     */
    private fun callCreateHeadshot(id: String, fromPath: String?) {
        if (!fromPath.isNullOrEmpty()) {
            try {
                Logger.debug(TAG, "createHeadshot: " + id + ": copy image from : " + fromPath)
                val source = File(fromPath)
                if (source.exists()) {
                    com.google.common.io.Files.copy(source, UserUtils.getHeadshotImageFile(requireContext(), id))
                    UserUtils.uploadHeadshotImages(requireContext(), id, null)
                } else Logger.warn(TAG, "Skip uploading nonexistent headshot.")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
