/*
 * Parses a string payload as JSON and completes with a JSONObject. An empty payload gives an empty
 * object, and a top-level array is wrapped under the key "array". An object with an "error" member
 * becomes an ApiError, which goes to the connector's ApiErrorHandler if one is set and then to
 * error(). Non-JSON text, other value types and parse failures go to onError.
 */
package com.talrato.sdk.handlers;

import android.util.Log;

import com.talrato.sdk.ApiError;
import com.talrato.sdk.EndPointConnector;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONResponseHandler extends ApiCallback<String> {

	@Override
	public void onCompleted(String payload) {
		// The payload must be non-null, because isEmpty() throws on null.
		if(payload.isEmpty()) {
			complete(new JSONObject());
			return;
		}
		
		// Payloads that start with neither bracket are reported as errors.
		if( payload.startsWith("{") || payload.startsWith("[")) {
			try {
				Object o = new JSONTokener(payload).nextValue();
				if(o instanceof JSONObject) {
					// check for app error
                    JSONObject json = ((JSONObject)o).optJSONObject("error");
					if(json != null) {
						ApiError error = new ApiError().fromJSONObject(json);
						Log.w("JSONResponseHandler", "error " + error + " received from " + pipeline.getRequest().getRequestUrl());
						EndPointConnector.ApiErrorHandler h = getPipeline().getConnector().getApiErrorHandler();
						if(h != null) h.onError(error);
						error(new ResponseException("Error received", error));
					} else {
						complete(o);
					}
				} else if (o instanceof JSONArray) {
					// For example, [1,2] completes as {"array":[1,2]}.
					complete(new JSONObject().put("array", o));
				} else {
					onError(new ResponseException("Unexpected response type " + o.getClass().getName()));
				}
			} catch(JSONException e) {
				onError(new ResponseException(e));
			}
		} else {
			onError(new ResponseException("Response is not JSON"));
		}
	}	
}
