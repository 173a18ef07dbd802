/*
 * Shows the landing screen, which offers four ways in: anonymous registration, the account login
 * page, Facebook and Google. Both social flows follow one path. The provider id is hashed with MD5
 * to form a password, and loginWithProvider sends both to AccountApi.login. Success opens the main
 * page, error code 1 opens AccountUserIdPage with the profile fields and error code 2 shows an
 * error dialog. Every activity result is forwarded to the social network service, and views are
 * looked up through a cache that onDestroyView empties.
 */
package com.talrato.placey.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.core.os.bundleOf
import com.facebook.GraphRequest
import com.talrato.app.log.Logger
import com.talrato.app.util.StringUtils
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.core.SocialNetworkService
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.rounded.RoundedButton
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.UserConfig
import com.google.android.gms.auth.api.signin.GoogleSignInResult

class LandingPage : LayerFragment(R.layout.landing_page, false) {
    companion object {
        val TAG: String = LandingPage::class.java.simpleName
    }

    /**
     * Signs in with Facebook, then runs a Graph "me" request to read the id, name, email and
     * picture before logging in.
     */
    private fun onConnectFacebook() {
        ServiceRegistry.getInstance(context).socialNetworkService
                .getFacebookAgent(activity!!)
                .signIn(this) { result ->
                    val accessToken = result.accessToken
                    Logger.log(TAG, "connectWithFacebook : $accessToken")
                    val parameters = Bundle()
                    // Asks for the picture at 160 by 160 so that the returned picture.data.url
                    // points to an image of that size.
                    parameters.putString("fields", "id, name, email, picture.width(160).height(160)")

                    val request = GraphRequest.newMeRequest(accessToken) { jobj, response ->
                        Logger.log(TAG, "object : $jobj")
                        // The SDK passes no object when the request failed.
                        jobj ?: return@newMeRequest
                        val data = jobj.optJSONObject("picture")?.optJSONObject("data")
                        val id = jobj.optString("id")
                        // The password is the MD5 of the provider id, so the same Facebook account
                        // always yields the same password on every sign-in.
                        val password = StringUtils.toMD5(id)
                        val photoUri = data?.optString("url") ?: ""
                        // optString returns the fallback when the key is absent. If the response
                        // has no "email" field, the name is used as the login name instead.
                        val displayName = jobj.optString("email", jobj.optString("name"))
                        // The lambda runs only when login reports error code 1. The user-id page
                        // then receives name and email separately, not the merged display name.
                        loginWithProvider("fb_id", id, password, displayName) {
                            openUserIdPage("fb_id", id, password, jobj.optString("name"), jobj.optString("email"), photoUri)
                        }
                    }
                    request.parameters = parameters
                    request.executeAsync()
                }
    }

    private fun onConnectGoogle() {
        // Google sign-in goes on only when the result reports success and carries a non-null
        // account. Any other result ends silently, with no dialog.
        val login = ServiceRegistry.getInstance(context).socialNetworkService
                .getGoogleAgent(activity!!)
        login.signIn(object : SocialNetworkService.GoogleAgent.SignInCallback<GoogleSignInResult> {
            override fun onResult(result: GoogleSignInResult) {
                if (result.isSuccess) {
                    result.signInAccount?.also {
                        val password = StringUtils.toMD5(it.id)
                        Logger.log(TAG, "GOOGLE_ACCOUNT { id: ${it.id}, email: ${it.email}, name: ${it.displayName}, photo: ${it.photoUrl} }")
                        // A missing Google id is sent as an empty string to the login call. The
                        // user-id page still receives the nullable id unchanged.
                        loginWithProvider("gp_id", it.id ?: "", password, it.email ?: "") {
                            openUserIdPage("gp_id", it.id, password, it.displayName, it.email, it.photoUrl?.toString() ?: "")
                        }
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The social network service gets every result, whatever the request code.
        ServiceRegistry.getInstance(context).socialNetworkService.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Announces to local listeners under "ev.ViewHierarchyChanged" that this page, named by
        // TAG, is now attached. onDetach sends the same event with attached set to false.
        LocalBroadcast.send(getContext(), Intent("ev.ViewHierarchyChanged").putExtra("tag", TAG).putExtra("attached", true))
    }

    override fun onDetach() {
        super.onDetach()
        LocalBroadcast.send(getContext(), Intent("ev.ViewHierarchyChanged").putExtra("tag", TAG).putExtra("attached", false))
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        Analytics.trackScreen("WelcomePageView")
        Analytics.track("Login_WelcomePageView")

        (findCachedView(R.id.startButton) as RoundedButton).setOnClickListener {
            Analytics.track("Login_LetsStart")
            LoadingIndicator.show(context)
            // Registers a new user and stores it in UserConfig. It then logs in with type "fm_id",
            // using the user's uid as the id and the MD5 of its id as the password.
            AccountApi.register().then(object : ApiCallback<User>() {
                override fun onCompleted(user: User) {
                    UserConfig.setUser(user)
                    UserConfig.clear()
                    loginWithTalratoId(user.uid, StringUtils.toMD5(user.id))
                }
            })
        }

        (findCachedView(R.id.logInButton) as RoundedButton).setOnClickListener {
            Analytics.track("Login_Login")
            startFragment(AccountLoginPage(), null)
        }

        (findCachedView(R.id.connectFacebookButton) as ImageButton).setOnClickListener {
            Analytics.track("Login_Facebook")
            onConnectFacebook()
        }
        (findCachedView(R.id.connectGoogleButton) as ImageButton).setOnClickListener {
            Analytics.track("Login_Google")
            onConnectGoogle()
        }
    }

    private fun loginWithTalratoId(id: String, password: String): Unit {
        // A null ApiError means the login succeeded. Any non-null value shows the login error
        // dialog, whatever its code.
        AccountApi.login(context!!, "fm_id", id, password, "", false).then(object : ApiCallback<ApiError?>() {
            override fun onCompleted(value: ApiError?) {
                if (value == null) {
                    (activity as MainActivity).showMainPage(true)
                    Analytics.track("Nimbo", "SignUp")
                } else DialogBuilder.create(context).apply { setMessage(R.string.login_error) }.addOkButton().show()
            }
        })
    }

    /**
     * Despite its name, onSuccess is invoked only when the login fails with code 1. A real success
     * goes straight to the main page.
     */
    private fun loginWithProvider(type: String, id: String, password: String, name: String, onSuccess:(()-> Unit)? ): Unit {
        LoadingIndicator.show(context)
        AccountApi.login(context!!, type, id, password, name, false).then(object : ApiCallback<ApiError?>() {
            override fun onCompleted(value: ApiError?) {
                if (value == null) {
                    when (type) {
                        "gp_id" -> Analytics.track("Login_Google_S")
                        "fb_id" -> Analytics.track("Login_Facebook_S")
                    }
                    // Sends a second, "LogIn" event grouped by provider. Any type other than
                    // "gp_id" or "fb_id" is reported as "Nimbo".
                    Analytics.track(when (type) {
                        "gp_id" -> "Google"
                        "fb_id" -> "Facebook"
                        else -> "Nimbo"
                    }, "LogIn")
                    (activity as MainActivity).showMainPage(true)
                } else {
                    // The loading indicator is hidden only on this error branch. Error codes other
                    // than 1 and 2 just hide it and show nothing.
                    LoadingIndicator.hide()
                    when (value.code) {
                        2 -> DialogBuilder.create(context).apply { setMessage(R.string.login_error) }.dismissOnClick().show()
                        1 -> onSuccess?.invoke()
                    }
                }
            }
        })
    }

    private fun openUserIdPage(type: String, id: String?, password: String, name: String?, email: String?, photo: String): Unit {
        // Hands the sign-in details to AccountUserIdPage as a bundle under these keys. The id,
        // name and email may be null.
        startFragment(AccountUserIdPage(), bundleOf(
                "type" to type,
                "id" to id,
                "password" to password,
                "name" to name,
                "email" to email,
                "photo" to photo
            ))
    }

    fun isTransparent() = false

    /**
     * Maps view ids to views. The map is created on the first lookup.
     */
    private var viewCache: HashMap<Int, View?>? = null

    // Looks views up by id once and keeps them until the view is destroyed.
    fun findCachedView(id: Int): View? {
        var view: View?
        viewCache.let { if (it == null) viewCache = hashMapOf() }
        view = viewCache!![id]
        // A cached null also lands here, so an id that findViewById could not resolve is searched
        // again on each call.
        if (view == null) {
            // Returns null, and caches nothing, while no view hierarchy exists, such as before
            // onCreateView or after the view is destroyed.
            val root = getView() ?: return null
            view = root.findViewById<View>(id)
            viewCache?.put(id, view)
        }
        return view
    }

    fun clearViewCache() {
       viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache keeps views of a destroyed hierarchy from being returned after the
        // fragment creates its view again.
        clearViewCache()
    }
}
