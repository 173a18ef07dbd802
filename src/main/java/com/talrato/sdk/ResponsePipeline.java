/*
 * Links one ApiRequest to its callbacks. Head and tail both start as the same
 * DefaultResponseHandler, and the fire methods deliver a value or an error to a given handler,
 * skipping a null handler.
 */
package com.talrato.sdk;

import com.talrato.sdk.handlers.DefaultResponseHandler;

public class ResponsePipeline {

	private final ApiRequest request;
	ApiCallback headHandler;
	ApiCallback tailHandler;

    public ResponsePipeline(ApiRequest request) {
		this.request = request;
		tailHandler = headHandler = new DefaultResponseHandler(this);
	}

    public <T> void fireExceptionCaught(ApiCallback<T> h, ResponseException e) {
		if( h != null ) h.onError(e);
	}

    public <T> void fireReadEvent(ApiCallback<T> h, T v) {
		if( h == null ) return;
		
		try {
			// An exception thrown by onCompleted is printed and then sent to the same handler's
			// onError, so the failure still reaches that handler.
			h.onCompleted(v);
		} catch(Exception e) {
			e.printStackTrace();
			// report as an error of the same handler
			h.onError(new ResponseException(e));
		}
	}

	/**
	 * Needs a non-null request; a pipeline built with null, as in
	 * EndPointConnector.newExceptionResponseHandler, throws NullPointerException here.
	 */
	public EndPointConnector getConnector() {
		return request.connector;
	}
	
	public ApiRequest getRequest() {
		return request;
	}

	public <T> ApiCallback<T> head() {
		return headHandler;
	}

	public <T> ApiCallback<T> tail() {
		return tailHandler;
	}
}
