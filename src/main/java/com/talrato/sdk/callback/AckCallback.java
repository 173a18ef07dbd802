/*
 * Reduces an API call's outcome to two hooks: completion calls onAcknowledged whatever its value,
 * and an error calls onFailed and drops the exception.
 */
package com.talrato.sdk.callback;

import com.talrato.sdk.ResponseException;
import com.talrato.sdk.ApiCallback;

public abstract class AckCallback extends ApiCallback<Object> {

	@Override
	public void onCompleted(Object arg) {
		onAcknowledged();
	}

	@Override
	public void onError(ResponseException e) {
		onFailed();
	}
	
	public abstract void onAcknowledged();
	public abstract void onFailed();
}
