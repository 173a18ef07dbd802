/*
 * Reduces an API call's outcome to onSuccess: the answer passes through, and an error prints its
 * stack trace and passes false, just like a false answer.
 */
package com.talrato.sdk.callback;

import com.talrato.sdk.ResponseException;
import com.talrato.sdk.ApiCallback;

public abstract class BooleanCallback extends ApiCallback<Boolean> {

	@Override
	public void onError(ResponseException e) {
		e.printStackTrace();
		onSuccess(false);
	}

	@Override
	public void onCompleted(Boolean success) {
		onSuccess(success);
	}
	
	public abstract void onSuccess(boolean success);
}
