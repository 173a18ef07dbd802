/*
 * Checked exception whose message is "Failed decoding " followed by the given text.
 */
package com.talrato.sdk;

public class PayloadDecodeException extends Exception {
	public PayloadDecodeException(String s) {
        super("Failed decoding " + s);
    }
}
