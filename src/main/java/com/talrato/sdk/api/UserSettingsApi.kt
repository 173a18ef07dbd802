package com.talrato.sdk.api

import com.talrato.sdk.ApiCallback
import org.json.JSONObject

/**
 * The account's settings the older settings form (ProfileSettingPage) changes on the server.
 * (Its uid change is ProfileApi.updateUserId.)
 */
object UserSettingsApi {

    /** Videos preview only on Wi-Fi: kept in the profile's private info ("preview", 1 or 0). */
    @JvmStatic
    fun setPreviewOnWifiOnly(enabled: Boolean): ApiCallback<Boolean> =
            ProfileApi.update(JSONObject().put("private_info", JSONObject().put("preview", if (enabled) 1 else 0)))
}
