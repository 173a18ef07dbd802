/*
 * Checked exception whose message is "Failed decoding payload length from " followed by the given
 * text.
 */
package com.talrato.sdk;

public class PayloadLengthDecodeException extends Exception {
	public PayloadLengthDecodeException(String s) {
        super("Failed decoding payload length from " + s);
    }
}
