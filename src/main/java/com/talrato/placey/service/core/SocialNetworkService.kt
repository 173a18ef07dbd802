/*
 * Wraps Facebook and Google sign-in for activities and routes activity results to them. The
 * service lazily creates at most one agent per provider, bound to the activity passed on the first
 * get call. onActivityResult offers each result to the Google agent, then the Facebook callback
 * manager, then a fallback handler, and stops at the first that reports it handled the result.
 * FacebookAgent drives LoginManager for login, logout and a friends query that signs in or
 * requests friend permission before querying. GoogleAgent builds an email-scoped GoogleApiClient,
 * launches the sign-in screen and hands the parsed result to a one-shot callback.
 */
package com.talrato.placey.service.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.app.util.json.JSONs
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Result
import com.google.common.base.Function
import org.json.JSONArray
import org.json.JSONObject

class SocialNetworkService(managers: ServiceRegistry) : BaseManager(managers) {
    /**
     * Created on first request and reused afterwards, even when a later call passes a different
     * activity.
     */
    private var facebookAgent: FacebookAgent? = null
    private var googleAgent: GoogleAgent? = null
    private var fallbackHandler: FallbackHandler? = null

    override fun onReset() {
        context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    fun getFacebookAgent(activity: FragmentActivity): FacebookAgent {
        facebookAgent = facebookAgent ?: FacebookAgent(activity)
        return facebookAgent!!
    }

    fun getGoogleAgent(activity: FragmentActivity): GoogleAgent {
        googleAgent = googleAgent ?: GoogleAgent(activity)
        return googleAgent!!
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        googleAgent?.let {
            // The Google handler returns false in every case, so a result always goes on to the
            // Facebook callback manager as well.
            if (it.handleActivityResult(requestCode, resultCode, data)) return
        }
        facebookAgent?.let {
            if (it.onActivityResult(requestCode, resultCode, data)) return
        }
        fallbackHandler?.let {
            if (it.handleResult(requestCode, resultCode, data)) return
        }
    }

    class FacebookAgent(activity: FragmentActivity) {
        companion object {
            private val NO_PERMISSIONS = listOf<String>()
            @JvmField val READ_PERMISSIONS = listOf("user_friends")
            private val PUBLIC_PERMISSIONS = listOf("public_profile")
        }

        private val callbackManager = CallbackManager.Factory.create()
        private val loginManager = LoginManager.getInstance()

        init {
            FacebookSdk.setIsDebugEnabled(true)
        }

        private fun isLoggedIn() = AccessToken.getCurrentAccessToken() != null

        /**
         * True only when a current token exists and its granted permissions contain every
         * requested entry; an empty collection is satisfied by any token.
         */
        fun hasPermissions(permissions: Collection<String>): Boolean {
            val token = AccessToken.getCurrentAccessToken()
            return token != null && token.permissions.containsAll(permissions)
        }

        fun logOut() {
            Logger.debug(TAG, "[FacebookAgent] logout ...")
            if (isLoggedIn()) {
                loginManager.logOut()
            }
        }

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            // The returned flag tells the service whether the Facebook callback manager consumed
            // this request, so routing can stop there.
            return callbackManager.onActivityResult(requestCode, resultCode, data)
        }

        /**
         * With no token, this signs in and calls itself again from the login success callback.
         * With a token that lacks friend permission, it only starts a login for that permission
         * and never invokes callback itself. Otherwise it runs the friends request asynchronously.
         */
        fun queryFriends(fragment: Fragment, callback: Consumer<List<String>>) {
            if (!isLoggedIn()) {
                Logger.debug(TAG, "[FacebookAgent] queryFriends: signin ...")
                signIn(fragment) { result ->
                    Logger.debug(TAG, "[FacebookAgent] queryFriends: signin > $result")
                    queryFriends(fragment, callback)
                }
            } else if (!hasPermissions(READ_PERMISSIONS)) {
                Logger.debug(TAG, "[FacebookAgent] queryFriends: logInWithReadPermissions: PERMISSION_FRIEND")

                loginManager.logInWithReadPermissions(fragment, READ_PERMISSIONS)
            } else {
                Logger.debug(TAG, "[FacebookAgent] queryFriends: newMyFriendsRequest ...")

                GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), FriendsCallback(callback))
                    .apply { parameters = Bundle().apply { putString("fields", "id"); putString("limit", "100") } }
                    .executeAsync()
            }
        }

        fun signIn(fragment: Fragment, callback: ((LoginResult) -> Unit)?) {
            Logger.info(TAG, "[FacebookAgent] signin ...")

            // Any existing session is logged out first, so each sign-in begins without a token.
            if (isLoggedIn()) {
                logOut()
            }

            // A new callback is registered on every call; callback runs only on success, and
            // errors or cancellation never reach it.
            loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    callback?.invoke(result)
                }

                override fun onError(error: FacebookException) {
                    // Only an authorization failure clears the session; other errors leave it in
                    // place.
                    if (error is FacebookAuthorizationException) {
                        logOut()
                    }
                }

                override fun onCancel() {}
            })

            // Only public_profile is requested here, and friend access is requested separately by
            // queryFriends.
            loginManager.logInWithReadPermissions(fragment, PUBLIC_PERMISSIONS)
        }

        private class FriendsCallback(val callback: Consumer<List<String>>) : GraphRequest.GraphJSONArrayCallback {
            override fun onCompleted(array: JSONArray?, response: GraphResponse?) {
                // Maps each element of the returned array to its id string and hands the resulting
                // list to the consumer.
                callback.accept(JSONs.toList(array, object : Function<JSONObject, String> {
                    override fun apply(obj: JSONObject?): String? = obj?.optString("id")
                }))
            }
        }
    }

    class GoogleAgent(private val activity: FragmentActivity) : GoogleApiClient.OnConnectionFailedListener {
        private val client: GoogleApiClient

        /**
         * Set by signIn and cleared once a matching OK result arrives, so it fires at most once
         * per sign-in.
         */
        private var signInCallback: SignInCallback<GoogleSignInResult>? = null

        interface SignInCallback<T : Result> {
            fun onResult(result: T)
        }

        init {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

            // Auto-manage ties the client's connection to the activity's lifecycle, so the agent
            // never connects or disconnects it explicitly.
            client = GoogleApiClient.Builder(activity.applicationContext)
                .enableAutoManage(activity, NoopConnectionListener)
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, options)
                .enableAutoManage(activity, this)
                .build()
        }

        fun signOut() {
            Logger.info(TAG, "[GoogleAgent] logout ... ${client.isConnected}")
            if (client.isConnected) {
                com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(client)
            }
        }

        fun signIn(callback: SignInCallback<GoogleSignInResult>) {
            Logger.info(TAG, "[GoogleAgent] signin ...")

            signInCallback = callback

            val signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(client)
            // 1022 is the same request code that handleActivityResult matches.
            activity.startActivityForResult(signInIntent, 1022)
        }

        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            // A result that is not OK, or that carries another request code, leaves the callback
            // stored for a later attempt.
            if (resultCode == Activity.RESULT_OK && requestCode == 1022) {
                signInCallback?.let { callback ->
                    com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data)?.also {
                        callback.onResult(it)
                    }
                    // Cleared even when no sign-in result could be read from the intent.
                    signInCallback = null
                }
            }

            return false
        }

        override fun onConnectionFailed(connectionResult: ConnectionResult) {
        }

        private object NoopConnectionListener : GoogleApiClient.OnConnectionFailedListener {
            override fun onConnectionFailed(result: ConnectionResult) {
            }
        }
    }

    class FallbackHandler() {
        fun handleResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            throw NullPointerException()
        }
    }

    companion object {
        private val TAG = SocialNetworkService::class.java.simpleName
    }
}
