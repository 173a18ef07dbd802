/*
 * Records whether the device-token upload succeeded: the flag is set to the server's boolean
 * result, or to false on error after the base error handling runs.
 */
package com.talrato.placey.service.messaging

import com.talrato.app.log.Logger
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.sdk.ResponseException
import com.talrato.sdk.callback.BooleanCallback

class RegistrationUpdateCallback(private val prefs: AppConfig):BooleanCallback() {

    override fun onSuccess(result: Boolean) {
        if (result) {
            Logger.d(AppMessagingService.tag, ">> registration id updated.")
        }

        prefs.setTokenUploaded(result)
    }

    override fun onError(e: ResponseException) {
        super.onError(e)
        prefs.setTokenUploaded(false)
    }
}
