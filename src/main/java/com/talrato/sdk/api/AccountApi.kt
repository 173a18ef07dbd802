package com.talrato.sdk.api

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.talrato.placey.model.Device
import com.talrato.placey.model.UpdatedTerms
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.UserConfig
import org.json.JSONObject

/**
 * Accounts: sign up, log in (the session is kept in UserConfig), devices, passwords, user ids.
 */
object AccountApi {

    /** Completes with null once signed in and the session is stored, or with the server's ApiError. */
    @JvmStatic
    fun login(context: Context, type: String, id: String, password: String, displayName: String?, silent: Boolean): ApiCallback<ApiError?> =
            DeviceManager.login(context, type, id, password, displayName ?: "", silent, null)

    /** Creates the account, then logs in with it; completes like login. */
    @JvmStatic
    fun signUp(context: Context, type: String, id: String, name: String, uid: String, email: String, password: String): ApiCallback<ApiError?> =
            DeviceManager.signUp(context, type, id, name, uid, email, password)

    /**
     * A new account with a generated user id and no login yet; its first log in (type "fm_id",
     * id = uid) sets its password.
     */
    @JvmStatic
    fun register(): ApiCallback<User> {
        val request = com.talrato.sdk.ApiFactory.newRequest("s1", "account/register")
        request.params = params()
        request.setAuthorizationRequired(false)
        return request.awaitJSONObjectResponse().into(object : ApiCallback<JSONObject>() {
            override fun onCompleted(msg: JSONObject) {
                super.complete(User.parse(msg.optJSONObject("user")))
            }
        })
    }

    @JvmStatic
    fun updateDevice(device: Device): ApiCallback<Boolean> = ok("account/update_device", params("device" to device.toJSONObject()))

    @JvmStatic
    fun updatePassword(password: String): ApiCallback<Boolean> = ok("account/update_password", params("password" to password))

    /** {status: 0} when old matched and the password changed, else {status: 2}. */
    @JvmStatic
    fun changePassword(newPassword: String, oldPassword: String): ApiCallback<JSONObject> =
            call("account/change_password", params("password" to newPassword, "old_password" to oldPassword)) { it }

    /** Mails a password reset link to the account registered with that address (fails when none is). */
    @JvmStatic
    fun sendPasswordReset(email: String): ApiCallback<Boolean> = ok("account/forget_password", params("email" to email))

    @JvmStatic
    fun isUserIdAvailable(uid: String): ApiCallback<Boolean> = ok("account/is_user_id_available", params("uid" to uid))

    @JvmStatic fun checkUserIdAvailable(uid: String) = isUserIdAvailable(uid)
    @JvmStatic fun checkUidAvailable(uid: String) = isUserIdAvailable(uid)

    /** {uid: a free user id made from uid}. */
    @JvmStatic
    fun suggestUserId(uid: String): ApiCallback<JSONObject> = call("account/suggest_user_id", params("uid" to uid)) { it }

    @JvmStatic fun getSuggestedUserId(uid: String) = suggestUserId(uid)

    /** {success} once the login (type, id) is bound to the signed-in account. */
    @JvmStatic
    fun bindAccount(type: String, id: String, unbind: Boolean): ApiCallback<JSONObject> =
            call("account/bind_account", params("type" to type, "id" to id, "unbind" to unbind)) { it }

    @JvmStatic
    fun sendVerificationEmail(userId: String): ApiCallback<Boolean> = ok("account/send_verification_email", params("user_id" to userId))

    @JvmStatic fun resendVerificationEmail(userId: String) = sendVerificationEmail(userId)
    @JvmStatic fun resendEmail(userId: String) = sendVerificationEmail(userId)

    /** The signed-in user as the server holds it; UserConfig keeps the fresh copy. */
    @JvmStatic
    fun fetch(user: User): ApiCallback<User> = call("profile/query", params("user_id" to user.id)) { msg ->
        User.parse(msg.optJSONObject("user")).also { if (it.id == UserConfig.getUserId()) UserConfig.setUser(it) }
    }

    @JvmStatic fun refresh() = fetch(UserConfig.getUser())

    @JvmStatic
    fun fetchTerms(): ApiCallback<List<UpdatedTerms>> = call("account/get_updated_terms") { msg -> items(msg, "terms_list") { gson<UpdatedTerms>(it) } }

    /** A one-time code that signs the user in on the business web pages. */
    @JvmStatic
    fun getAuthCode(): ApiCallback<String> = call("account/get_auth_code") { it.optString("code") }

    @JvmStatic fun requestToken() = getAuthCode()

    @JvmStatic
    fun getLocationByIp(): ApiCallback<LatLng> = call("account/get_location_by_ip") { LatLng(it.optDouble("y"), it.optDouble("x")) }

    /**
     * The signed-in account in the older form the settings form edits (model.User: "us" user, "cs"
     * counts, "ps" profile).
     */
    @JvmStatic
    fun fetch(user: com.talrato.placey.model.User): ApiCallback<com.talrato.placey.model.User> =
            call("account/query_account", params("user_id" to user.id)) { com.talrato.placey.model.User.createFromJsonObject(it) }

    /** Saves the older form's name and profile fields (its profile's own JSON names). */
    @JvmStatic
    fun updateAccount(user: com.talrato.placey.model.User): ApiCallback<Boolean> =
            ok("account/update_account", params("name" to user.name, "profile" to user.profile.toJSONObject()))
}
