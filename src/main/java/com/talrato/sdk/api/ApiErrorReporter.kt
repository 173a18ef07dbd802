/*
 * Sends messages and install reports to the server's log. Both report forms build their parameters
 * and then share one request path, which completes with a Boolean.
 */
package com.talrato.sdk.api

import android.content.Context
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiFactory
import com.talrato.sdk.RequestParams
import com.talrato.sdk.handlers.SuccessResponseHandler
import org.json.JSONException

/**
 * Remote log: messages and install reports sent to the server's log.
 */
object ApiErrorReporter {

    /**
     * A null message is sent as "".
     */
    @JvmStatic
    fun report(message: String?): ApiCallback<Boolean> = send(RequestParams.create().put("message", message ?: ""))

    /** An install report: where the install came from, the app version, when. */
    @JvmStatic
    fun report(context: Context, source: String?, installVersion: String?, timestamp: Long, retry: Boolean): ApiCallback<Boolean> =
            send(RequestParams.create().put("message", "install").put("source", source ?: "").put("version", installVersion ?: "").put("timestamp", timestamp))

    /**
     * Builds a "s1" log/report request with the given body and chains a success handler that
     * completes with a Boolean.
     */
    private fun send(params: RequestParams): ApiCallback<Boolean> {
        try {
            val request = ApiFactory.newRequest("s1", "log/report")
            request.params = params
            // Tracing is turned off for this request.
            request.disableTrace()
            return request.awaitJSONObjectResponse().into(SuccessResponseHandler("log/report"))
        } catch (e: JSONException) {
            // A JSONException during setup is not thrown; the caller gets a handler carrying it,
            // and since its pipeline has no request, keep() holds nothing back.
            return com.talrato.sdk.EndPointConnector.newExceptionResponseHandler(e)
        }
    }
}
