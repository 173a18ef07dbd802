/*
 * Checked exception whose message is the request URL followed by the code in parentheses, for
 * example "/items (404)"; getErrorCode returns the code.
 */
package com.talrato.sdk;

public class NetworkException extends Exception {

    private final int errorCode;
	
	public NetworkException(String requestUrl, int responseCode) {
		super(requestUrl + " (" + responseCode + ")");
		errorCode = responseCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
