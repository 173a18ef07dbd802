package com.talrato.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON body of a request, built with chained put(key, value).
 */
public class RequestParams {

	private final JSONObject json = new JSONObject();

	public static RequestParams create() {
		return new RequestParams();
	}

	public RequestParams put(String key, Object value) throws JSONException {
		json.put(key, value);
		return this;
	}

	public JSONObject toJSONObject() {
		return json;
	}
}
