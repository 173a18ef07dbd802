/*
 * Links a Facebook or Google account to the signed-in user in three steps. First, a sign-in
 * through the matching social agent yields the account id and email. Next, AccountApi.bindAccount
 * is called with true as its last argument, and its success field chooses between a warning
 * dialog, an immediate bind, or opening BindAccountPage with this binder attached. Finally, a call
 * with false performs the link. On success, the cached profile's binding flags are set and saved,
 * and the owning page is told to update.
 */
package com.talrato.placey.ui.profile

import android.os.Bundle
import androidx.core.os.bundleOf
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.core.SocialNetworkService
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import org.json.JSONObject

/**
 * Links a Facebook ("fb_id") or Google ("gp_id") account to the current user on behalf of a
 * LinkAccountPage or of the settings form (ProfileSettingPage), which reloads its account.
 */
class SocialAccountBinder(private val page: LayerFragment) {

    /**
     * id must not be null, because id!! throws before any request is made. The callback receives
     * the server's success flag and is not invoked from onError.
     */
    fun bindAccount(type: String, id: String?, callback: ((Boolean) -> Unit)?) {
        Logger.debug(TAG, "bindAccount { type: $type, id: $id }")

        LoadingIndicator.show(page.context)
        AccountApi.bindAccount(type, id!!, false)
                .then(object : ApiCallback<JSONObject>() {
                    override fun onCompleted(jsonObject: JSONObject) {
                        // optBoolean yields false when the field is missing, so a reply without it
                        // is handled as a failed bind.
                        val success = jsonObject.optBoolean("success")

                        LoadingIndicator.dismiss()

                        if (success) {
                            ToastUtils.show(page.context, R.string.connected)
                            UserConfig.getUser()
                            val profile = UserConfig.getProfile()
                            // This is read before the binding flags change, so trackSignUp sees
                            // the state from before this bind.
                            val safegaurd = profile.privateInfo.needSafegaurd()
                            // Any type other than "fb_id" is recorded as a Google binding.
                            if ("fb_id" == type) {
                                profile.privateInfo.isFacebookBinding = true
                                profile.privateInfo.facebookBinding = 1
                            } else {
                                profile.privateInfo.isGoogleBinding = true
                                profile.privateInfo.googleBinding = 1
                            }
                            // passwordModified is set to true on every successful bind, whichever
                            // network was linked.
                            profile.privateInfo.passwordModified = true
                            UserConfig.save()
                            // A LinkAccountPage refreshes its status in place. A
                            // ProfileSettingPage gets RESULT_OK for BindAccountPage.requestCode on
                            // the main thread. Other page types only see the toast.
                            if (page is LinkAccountPage) {
                                page.trackSignUp(safegaurd)
                                page._updateStatus()
                            } else if (page is ProfileSettingPage) page.runOnMainThread {
                                page.deliverResult(BindAccountPage.requestCode, android.app.Activity.RESULT_OK, null)
                                page.trackSignUp(safegaurd)
                            }

                        } else {
                            showBindingWarning(type)
                        }

                        callback?.invoke(success)
                    }

                    override fun onError(e: ResponseException) {
                        super.onError(e)
                        // Only the indicator is dismissed here. No warning appears and the
                        // callback is not called.
                        LoadingIndicator.dismiss()
                    }
                })
    }

    /**
     * This calls the same endpoint as bindAccount but with true as the last argument. The reply
     * decides which of the three paths below is taken.
     */
    private fun checkBindingAccount(type: String, id: String?, email: String?) {
        Logger.debug(TAG, "checkBindingAccount { type: $type, id: $id, email: $email }")
        LoadingIndicator.show(page.context)

        val callback = object : ApiCallback<JSONObject>() {

            override fun onCompleted(jsonObject: JSONObject) {
                LoadingIndicator.dismiss()
                // Wrapping the work in runWhenAdded delays the dialog or fragment start until the
                // page is attached.
                page.runWhenAdded {
                    val profile = UserConfig.getProfile()
                    if (!jsonObject.optBoolean("success")) {
                        // 該社群帳號已經註冊第三方登入
                        showBindingWarning(type)

                    } else if (profile.privateInfo.uidModified) {
                        // When uidModified is already true, the bind runs at once with no
                        // callback.
                        bindAccount(type, id, null)
                    } else {
                        // Otherwise, type, id and email are passed to BindAccountPage along with
                        // this binder, and its result returns under BindAccountPage.requestCode.
                        val bundle = bundleOf(
                                "type" to type,
                                "id" to id,
                                "email" to email)

                        page.startFragmentForResult(BindAccountPage().also {
                            it.setAccountBinder(this@SocialAccountBinder)
                        }, BindAccountPage.requestCode, bundle)
                    }
                }
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                LoadingIndicator.dismiss()

                // Only an ApiError with code 5 shows the warning. Any other error just dismisses
                // the indicator.
                val error: Any? = e.getEvent()
                if (error is ApiError
                        && error.code == 5) {

                    page.runWhenAdded { showBindingWarning(type) }
                }
            }
        }

        AccountApi.bindAccount(type, id!!, true)
                .then(callback)
    }

    private fun showBindingWarning(bindingType: String) {
        // The Facebook message is used for "fb_id" and the Google message for any other type. The
        // dialog has a single OK button and is shown through the page.
        val builder = DialogBuilder.create(page.context).also {
            val message = if ("fb_id" == bindingType) {
                R.string.warning_facebook_connected
            } else {
                R.string.warning_google_connected
            }
            it.setMessage(message)
            it.addOkButton()
        }

        page.showPopup(builder)
    }

    fun connectFacebook() {

        // This throws if the page has no activity when the call is made.
        val activity = page.activity!!
        val fbLogin = ServiceRegistry.getInstance(activity).socialNetworkService.getFacebookAgent(activity)

        fbLogin.signIn(page) {

            val accessToken = it.accessToken
            Logger.debug(TAG, "connectWithFacebook : $accessToken")

            val bundle = Bundle()
            // The Graph me request asks for id, name, email and a 160 by 160 picture, but only id
            // and email are passed on to the binding check.
            bundle.putString("fields", "id, name, email, picture.width(160).height(160)")
            val request = GraphRequest.newMeRequest(
                    accessToken,
                    object : GraphRequest.GraphJSONObjectCallback {
                        override fun onCompleted(
                                jsonObject: JSONObject?,
                                response: GraphResponse?) {
                            Logger.debug(TAG, "object : $jsonObject")
                            // The Graph reply can arrive after the page is gone, so the check
                            // starts only while the page is added.
                            if (page.isAdded) {
                                checkBindingAccount("fb_id", jsonObject!!.optString("id"), jsonObject.optString("email"))
                            }
                        }
                    })
            request.parameters = bundle
            request.executeAsync()
        }
    }

    fun connectGoogle() {

        val activity = page.activity!!
        val googleLogin = ServiceRegistry.getInstance(activity).socialNetworkService.getGoogleAgent(activity)

        googleLogin.signIn(object : SocialNetworkService.GoogleAgent.SignInCallback<GoogleSignInResult> {
            override fun onResult(result: GoogleSignInResult) {
                // The agent is signed out as soon as a result succeeds. A failed result, a
                // detached page, or a null signInAccount stops here without a check.
                if (result.isSuccess) {
                    googleLogin.signOut()

                    if (page.isAdded) {
                        val account = result.signInAccount
                        account?.let {
                            checkBindingAccount("gp_id", it.id, it.email)
                        }
                    }
                }
            }
        })
    }

    companion object {
        private val TAG = SocialAccountBinder::class.java.simpleName
    }
}
