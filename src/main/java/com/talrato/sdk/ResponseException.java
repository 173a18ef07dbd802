/*
 * Checked exception for a failed response that may carry an attached event, usually an ApiError.
 * getEvent casts the event unchecked to the type the caller expects, so a mismatch surfaces as a
 * ClassCastException at the caller's assignment.
 */
package com.talrato.sdk;

public class ResponseException extends Exception {

    private Object event;

	public ResponseException(String message) {
		super(message);
	}
	
	public ResponseException(String message, ApiError event) {
		super(message);
		this.event = event;
	}

    public ResponseException(Throwable cause) {
		super(cause);
	}

	@SuppressWarnings("unchecked")
	public <T> T getEvent() {
		return (T) event;
	}

	public void setEvent(Object event) {
		this.event = event;
	}
}
