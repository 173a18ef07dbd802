/*
 * Stand-in for AppLib, whose values live in a native library that can't be had. It holds no values
 * of its own: each comes from the app's settings (system property, else environment variable), which
 * the start command and the tests fill with values of their own choosing:
 *   talrato.api.key / TALRATO_API_KEY                               REST API (transmission) key
 *   talrato.api.tx_cipher / TALRATO_API_TX_CIPHER                   transmission cipher algorithm
 *   talrato.api.tx_transformation / TALRATO_API_TX_TRANSFORMATION   transmission cipher transformation
 *   talrato.api.cipher / TALRATO_API_CIPHER                         secure-key cipher algorithm
 *   talrato.api.transformation / TALRATO_API_TRANSFORMATION         secure-key cipher transformation
 * A missing setting is an error naming it.
 */
package com.talrato.sdk;

public final class AppLib {

	private AppLib() {}

	static String setting(String name) {
		String v = System.getProperty(name);
		if (v == null) v = System.getenv(name.toUpperCase().replace('.', '_'));
		if (v == null) throw new IllegalStateException("setting " + name + " is not set");
		return v;
	}

	public static String getRestApiKey() {
		return setting("talrato.api.key");
	}

	public static String getRestTxCipherAlgorithm() {
		return setting("talrato.api.tx_cipher");
	}

	public static String getRestTxCipherTransformation() {
		return setting("talrato.api.tx_transformation");
	}

	public static String getRestCipherAlgorithm() {
		return setting("talrato.api.cipher");
	}

	public static String getRestCipherTransformation() {
		return setting("talrato.api.transformation");
	}
}
