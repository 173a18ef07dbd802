/*
 * Builds the Device record for this install from the package manager and system settings, and runs
 * the account requests on service "s1". Login and sign-up wrap the JSON answer in an ApiCallback
 * that turns success into null and any failure into an ApiError, so callers read the outcome in
 * onCompleted rather than in onError. Sign-up chains a login with the same credentials before it
 * completes. Profile look-ups go through the shared call helper.
 */
package com.talrato.sdk

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.Device
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.sdk.api.call
import com.talrato.sdk.api.gson
import com.talrato.sdk.api.params
import org.json.JSONObject

/**
 * This device and its session: log in / sign up (storing the session in UserConfig) and the
 * profile look-ups the session needs.
 */
object DeviceManager {

    /**
     * Reads the device from the given context; package lookups fall back instead of throwing.
     */
    @JvmStatic
    fun getDevice(context: Context): Device {
        val version = try {
            // versionName may be null, and a missing package throws; both give an empty version.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        val installer = try {
            // Null when the installer is unknown or the lookup fails.
            context.packageManager.getInstallerPackageName(context.packageName)
        } catch (e: Exception) {
            null
        }
        // A null id or model becomes ""; the fifth argument is always passed empty.
        return Device(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "", "android", installer, Build.MODEL ?: "", "", version)
    }

    /**
     * Volatile, so a context bound on one thread is seen by getDevice() on another.
     */
    @Volatile
    private var appContext: Context? = null

    /** Keeps the application context the device info is read from. */
    @JvmStatic
    fun bind(context: Context) {
        // Only the application context is kept, so no Activity outlives its screen through this
        // object.
        appContext = context.applicationContext
    }

    /** This device, read through the bound context. */
    @JvmStatic
    fun getDevice(): Device = getDevice(appContext ?: com.talrato.placey.ApplicationLoader.context)

    /**
     * Logs in; on success onAuthorized (if given) gets {user, access_token} and stores the
     * session itself, else the session is stored here. Completes with null on success, or with the
     * server's ApiError.
     */
    @JvmStatic
    fun login(context: Context, type: String, id: String, password: String, displayName: String, silent: Boolean,
              onAuthorized: ((JSONObject) -> Unit)?): ApiCallback<ApiError?> {
        val request = ApiFactory.newRequest("s1", "account/login")
        request.params = RequestParams.create().put("type", type).put("id", id).put("password", password).put("name", displayName)
        // No session exists yet, so the request must not demand an access token.
        request.setAuthorizationRequired(false)
        // into() types the returned callback by what the handler completes with: ApiError?, not
        // JSONObject.
        return request.awaitJSONObjectResponse().into(object : ApiCallback<JSONObject>() {
            override fun onCompleted(msg: JSONObject) {
                // With a callback given, nothing is stored here; the callback owns the session.
                if (onAuthorized != null) onAuthorized(msg)
                else {
                    // getJSONObject and getString throw on a missing field, and the pipeline
                    // routes that to this handler's onError below.
                    val user = User.parse(msg.getJSONObject("user"))
                    val profile = UserProfile()
                    profile.user = user
                    UserConfig.setUser(user)
                    UserConfig.setUserProfile(profile)
                    UserConfig.loginInfo = UserConfig.LoginInfo(type, id, password, displayName)
                    UserConfig.accessToken = msg.getString("access_token")
                    // Saved only after every field is set, so the stored session is complete.
                    UserConfig.save()
                    // Sent after saving, so receivers read the new session.
                    LocalBroadcast.send(context, Intent("ev.Authorized"))
                }
                // null is the success value.
                super.complete(null)
            }

            override fun onError(e: ResponseException) {
                // Failures become a completion: the caller gets the server's ApiError, or UNKNOWN
                // when the exception carries none.
                super.complete(e.getEvent<ApiError>() ?: ApiError(ApiError.UNKNOWN))
            }
        })
    }

    @JvmStatic
    fun signUp(context: Context, type: String, id: String, name: String, uid: String, email: String, password: String): ApiCallback<ApiError?> {
        val request = ApiFactory.newRequest("s1", "account/sign_up")
        request.params = RequestParams.create().put("type", type).put("id", id).put("name", name).put("uid", uid).put("email", email).put("password", password)
        request.setAuthorizationRequired(false)
        // The same null-or-ApiError wrapping as login.
        return request.awaitJSONObjectResponse().into(object : ApiCallback<JSONObject>() {
            override fun onCompleted(msg: JSONObject) {
                // Inside the nested callback, this would be the inner object, so the sign-up
                // callback is captured here.
                val outer = this
                // onAuthorized is null, so login stores the session itself; its errors also arrive
                // as completions, so the inner onCompleted sees every outcome.
                login(context, type, id, password, name, false, null).then(object : ApiCallback<ApiError?>() {
                    override fun onCompleted(error: ApiError?) {
                        outer.complete(error)
                    }
                })
            }

            override fun onError(e: ResponseException) {
                // A failed sign-up never reaches login.
                super.complete(e.getEvent<ApiError>() ?: ApiError(ApiError.UNKNOWN))
            }
        })
    }

    /** A user's profile by user id (a User) or by uid (a String). */
    @JvmStatic
    fun fetchProfile(user: Any): ApiCallback<UserProfile> =
            call("profile/query", if (user is User) params("user_id" to user.id) else params("uid" to user.toString())) { gson<UserProfile>(it) }

    /**
     * Looks up by uid through fetchProfile's String branch.
     */
    @JvmStatic fun getUserProfile(uid: String) = fetchProfile(uid)
    /**
     * Looks up by user id through fetchProfile's User branch.
     */
    @JvmStatic fun fetchUserProfile(user: User) = fetchProfile(user)

    /** The signed-in user's profile; UserConfig keeps it. */
    @JvmStatic
    fun fetchSelfProfile(user: User): ApiCallback<UserProfile> =
            call("profile/query", params("user_id" to user.id)) { gson<UserProfile>(it).also { p -> UserConfig.setUserProfile(p) } }

    /**
     * Same endpoint as fetchProfile, but only the "user" object is parsed.
     */
    @JvmStatic
    fun queryUser(user: User): ApiCallback<User> = call("profile/query", params("user_id" to user.id)) { User.parse(it.optJSONObject("user")) }
}
