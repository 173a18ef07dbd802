package com.talrato.sdk.handlers;

import com.talrato.sdk.ResponseException;
import com.talrato.sdk.ResponseHandler;

public class StringResponseHandler extends ResponseHandler<String> {

	@Override
	public void onError(ResponseException e) {
		complete("");
	}

	@Override
    public void onCompleted(String v) throws Exception {
		complete(v);
	}
}
