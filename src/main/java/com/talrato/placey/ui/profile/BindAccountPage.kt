/*
 * Lets the user choose a new User Id and then link a social account. On creation, if an "email"
 * argument is given, the part before its '@' is checked locally and sent to the server, and the
 * suggested id fills the input. On confirm, the trimmed input is checked locally, then for
 * network, then for availability on the server. Only after that is the id updated on the server
 * and in the saved local user and profile. Then mAccountBinder links the account, so
 * setAccountBinder must be called before a confirm can succeed.
 */
package com.talrato.placey.ui.profile

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import com.talrato.app.util.RequestCode
import com.talrato.placey.R
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.util.Dumps
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ResultCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.callback.BooleanCallback
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/**
 * Page where the user enters a User Id, confirmed from the action bar button.
 */
class BindAccountPage : LayerFragment(R.layout.bind_account_page) {

    companion object {
        private val TAG = BindAccountPage::class.java.simpleName

        /**
         * Generated lazily on first access, then shared by every instance of the page.
         */
        val requestCode by lazy { RequestCode.generate() }
    }

    /**
     * lateinit, so reading it before setAccountBinder throws; it is first read only after the
     * server accepts a new id.
     */
    private lateinit var mAccountBinder: SocialAccountBinder

    /**
     * Set only after the server accepts the new id; it changes what back does.
     */
    private var userIdChanged = false

    fun setAccountBinder(accountBinder: SocialAccountBinder) {
        this.mAccountBinder = accountBinder
    }

    /**
     * change User ID
     */
    private fun changeUserId(uid: String) {
        // The loading indicator shown in validateUserId stays up until this callback dismisses it.
        ProfileApi.updateUserId(uid).then(object : BooleanCallback() {
            override fun onSuccess(result: Boolean) {
                LoadingIndicator.dismiss()
                if (result) {
                    userIdChanged = true
                    val user = UserConfig.getUser()
                    val profile = UserConfig.getProfile()
                    user.uid = uid
                    profile.privateInfo.uidModified = true
                    UserConfig.save()

                    // bind the social account, then finish with OK
                    runWhenAdded {
                        arguments?.let {
                            // "type" is forced non-null and throws if the argument is missing,
                            // while "id" may be null. The page finishes only inside the binder's
                            // completion callback.
                            mAccountBinder.bindAccount(it.getString("type")!!, it.getString("id")) {
                                finishFragment(Activity.RESULT_OK)
                            }
                        }
                    }
                } else {
                    // A false result means the id was not applied, so the already-exists error is
                    // shown.
                    runWhenAdded {
                        requireView().findViewById<EditText>(R.id.userIdEditText).error = getString(R.string.user_id_already_exist)
                    }
                }
            }
        })
    }

    /**validate user Id
     * @param uid User Id enter by user
     */
    private fun validateUserId(uid: String) {
        // Every check runs and each failure overwrites the error, so the last failing check's
        // message is shown. For example, if the second and third checks both fail, illegal_word is
        // shown.
        var error = false
        if (TextUtils.isEmpty(uid)) {
            requireView().findViewById<EditText>(R.id.userIdEditText).error = getString(R.string.empty_value_not_valid)
            error = true
        }

        if (!Dumps.isValidUserId(uid)) {
            requireView().findViewById<EditText>(R.id.userIdEditText).error = getString(R.string.userid_not_valid)
            error = true
        }

        if (UserUtils.containsReservedWord(context, uid)) {
            requireView().findViewById<EditText>(R.id.userIdEditText).error = getString(R.string.illegal_word)
            error = true
        }

        if (error) return

        // The error is cleared only once every local check has passed.
        requireView().findViewById<EditText>(R.id.userIdEditText).error = null

        // check if network is ok
        if (!NetworkUtils.isConnected(activity)) {
            ToastUtils.show(activity, R.string.no_available_network)
            return
        }

        // Dismissed either in the not-available branch below or in changeUserId's callback.
        LoadingIndicator.show(context)
        AccountApi.isUserIdAvailable(uid).then(object : BooleanCallback() {
            override fun onSuccess(result: Boolean) {
                runWhenAdded {
                    // This error is set on the TextInputLayout, while the other checks set it on
                    // the EditText.
                    if (!result) {
                        LoadingIndicator.dismiss()
                        requireView().findViewById<TextInputLayout>(R.id.userIdInputLayout).error = getString(R.string.user_id_already_exist)
                    } else {
                        changeUserId(uid)
                    }
                }
            }
        })
    }

    /**
     * -1 is Activity.RESULT_OK, so after a change, back finishes with the same code as a completed
     * bind.
     */
    override fun onBackPressed(): Boolean = if (userIdChanged) {
        finishFragment(-1)
        true
    } else {
        super.onBackPressed()
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        val email = arguments?.getString("email") ?: ""
        if (!TextUtils.isEmpty(email)) {
            // take email prefix as User Id first
            val index = email.indexOf("@")
            // With '@' at index 3, uid is the first three characters. With no '@', the whole
            // string is used.
            val uid = if (index >= 0) email.substring(0, index) else email
            if (Dumps.isValidUserId(uid)) { // check if the prefix meets the requirement for User Id
                LoadingIndicator.show(context)
                AccountApi.suggestUserId(uid).then(object : ResultCallback<JSONObject>() {
                    override fun onCompleted(msg: JSONObject) {
                        runWhenAdded {
                            // An empty "uid" field yields an empty string, which clears the input.
                            requireView().findViewById<EditText>(R.id.userIdEditText).setText(msg.optString("uid"))
                        }
                        // Runs outside runWhenAdded, so the indicator is dismissed even if the
                        // page is gone.
                        LoadingIndicator.dismiss()
                    }
                })
            }
        }
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)
        toolbar.setTitle(R.string.user_id)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.confirm, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_confirm -> {
                DisplayUtils.hideKeyboard(requireView().findViewById<EditText>(R.id.userIdEditText))
                val uid = requireView().findViewById<EditText>(R.id.userIdEditText).text.toString()
                // Trimmed here, so the checks and the server only ever see the id without
                // surrounding spaces.
                validateUserId(uid.trim())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
