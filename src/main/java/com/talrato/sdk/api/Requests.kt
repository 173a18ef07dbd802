@file:JvmName("Requests")

package com.talrato.sdk.api

import com.talrato.app.log.Logger
import com.talrato.placey.model.poieditor.PoiInfo
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiFactory
import com.talrato.sdk.EndPointConnector
import com.talrato.sdk.Pagination
import com.talrato.sdk.RequestParams
import com.talrato.sdk.handlers.SuccessResponseHandler
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The request steps every API object shares, in Discover.kt's style: ApiFactory.newRequest("s1",
// "<family>/<call>"), params, pagination, then the JSON answer parsed on.

/** Request params from pairs; null values are left out, models are sent as their JSON (Gson's, or a PoiInfo's own). */
internal fun params(vararg kv: Pair<String, Any?>): RequestParams {
    val p = RequestParams.create()
    for ((k, v) in kv) if (v != null) p.put(k, json(v))
    return p
}

internal fun json(v: Any): Any = when (v) {
    is JSONObject, is JSONArray, is String, is Number, is Boolean -> v
    is Collection<*> -> JSONArray(v.map { if (it == null) JSONObject.NULL else json(it) })
    is Array<*> -> JSONArray(v.map { if (it == null) JSONObject.NULL else json(it) })
    is PoiInfo -> v.toJSONObject()  // its own JSON names the address "address", as the server reads it
    else -> JSONObject(Gson().toJson(v))
}

/** Sends path with params and passes the answer through parse. */
internal fun <T> call(path: String, params: RequestParams = RequestParams.create(), pagination: Pagination<*>? = null, parse: (JSONObject) -> T): ApiCallback<T> {
    try {
        val request = ApiFactory.newRequest("s1", path)
        request.params = params
        if (pagination != null) request.pagination = pagination
        return request.awaitJSONObjectResponse().into(object : ApiCallback<JSONObject>() {
            override fun onCompleted(msg: JSONObject) {
                super.complete(parse(msg))
            }
        })
    } catch (e: JSONException) {
        Logger.error(e)
        return EndPointConnector.newExceptionResponseHandler(e)
    }
}

/** A call whose answer is {"success": true}; anything else reaches the caller as an error. */
internal fun ok(path: String, params: RequestParams = RequestParams.create()): ApiCallback<Boolean> {
    try {
        val request = ApiFactory.newRequest("s1", path)
        request.params = params
        return request.awaitJSONObjectResponse().into(SuccessResponseHandler(path))
    } catch (e: JSONException) {
        Logger.error(e)
        return EndPointConnector.newExceptionResponseHandler(e)
    }
}

/** A list under key, each item parsed; a paged call moves its pagination past the last item. */
internal fun <T> items(msg: JSONObject, key: String, pagination: Pagination<*>? = null, parse: (JSONObject) -> T): List<T> {
    val array = msg.optJSONArray(key) ?: JSONArray()
    val out = ArrayList<T>()
    for (i in 0 until array.length()) out.add(parse(array.optJSONObject(i) ?: JSONObject()))
    if (pagination != null) {
        @Suppress("UNCHECKED_CAST")
        val p = pagination as Pagination<Any?>
        if (array.length() > 0) {
            val edge = array.optJSONObject(if (p.isForNewer) 0 else array.length() - 1)
            if (edge != null && edge.has("created_at")) p.set(edge.optLong("created_at"))
        }
        p.invalidateHasMore(array.length())
    }
    return out
}

internal inline fun <reified T> gson(o: JSONObject?): T = Gson().fromJson((o ?: JSONObject()).toString(), T::class.java)
