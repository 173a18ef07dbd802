package com.talrato.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds requests for a service ("s1"...): one connector per service, the base URL from the setting
 * talrato.api.url (system property, else environment variable TALRATO_API_URL).
 */
public class ApiFactory {

	private static final Map<String, EndPointConnector> connectors = new HashMap<>();

	public static synchronized EndPointConnector connector(String service) {
		EndPointConnector c = connectors.get(service);
		if (c == null) {
			connectors.put(service, c = EndPointConnector.create(service));
			if (token != null && !token.isEmpty()) c.setAccessToken(token);
		}
		return c;
	}

	public static ApiRequest newRequest(String service, String path) {
		return new ApiRequest(connector(service), baseUrl(), path);
	}

	/** Gives every connector the session's token (null/empty = none). */
	public static synchronized void setAccessToken(String token) {
		for (EndPointConnector c : connectors.values()) {
			if (token == null || token.isEmpty()) c.reset();
			else c.setAccessToken(token);
		}
		ApiFactory.token = token;
	}

	static String token;

	static String baseUrl() {
		String v = System.getProperty("talrato.api.url");
		if (v == null) v = System.getenv("TALRATO_API_URL");
		if (v == null) throw new IllegalStateException("setting talrato.api.url is not set");
		return v;
	}
}
