/*
 * Turns a JSON reply into a boolean result: it completes with true when "success" or "s" is true
 * and otherwise raises an error with the fixed message. Incoming errors are re-raised with that
 * message while keeping their attached event, which must be an ApiError or null for the cast to
 * succeed.
 */
package com.talrato.sdk.handlers;

import com.talrato.sdk.ApiError;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.ApiCallback;

import org.json.JSONObject;

public class SuccessResponseHandler extends ApiCallback<JSONObject> {

    private final String message;

    public SuccessResponseHandler(String message) {
		this.message = message;
	}
	
	@Override
	public void onError(ResponseException e) {
		error(new ResponseException(message, (ApiError) e.getEvent()));
	}

	@Override
    public void onCompleted(JSONObject json) throws Exception {
		if(json.optBoolean("success", false) || json.optBoolean("s", false))
			complete(true);
		else error(new ResponseException(message));
	}
}
