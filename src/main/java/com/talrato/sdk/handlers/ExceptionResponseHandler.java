/*
 * Callback that ignores any completed value and instead reports, through error(), the throwable
 * given at construction wrapped in a ResponseException.
 */
package com.talrato.sdk.handlers;

import com.talrato.sdk.ResponseException;
import com.talrato.sdk.ApiCallback;

public class ExceptionResponseHandler<T> extends ApiCallback<T> {
	
	private final ResponseException exception;

    public ExceptionResponseHandler(Throwable e) {
		exception = new ResponseException(e);
	}
	
	@Override
	public void onCompleted(T ignore) throws Exception {
		error(exception);
	}
}
