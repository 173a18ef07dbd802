/*
 * Callback that completes with the string it receives and turns any error into completion with an
 * empty string, so a failure looks like an empty response.
 */
package com.talrato.sdk.handlers;

import com.talrato.sdk.ResponseException;
import com.talrato.sdk.ApiCallback;

public class StringResponseHandler extends ApiCallback<String> {

	@Override
	public void onError(ResponseException e) {
		complete("");
	}

	@Override
    public void onCompleted(String v) throws Exception {
		complete(v);
	}
}
