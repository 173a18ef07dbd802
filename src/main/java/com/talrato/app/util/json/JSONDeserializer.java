/*
 * Turns a possibly null JSONObject into a T; JSONs.toList creates implementers through their
 * no-arg constructor.
 */
package com.talrato.app.util.json;

import javax.annotation.Nullable;

import org.json.JSONObject;

public interface JSONDeserializer<T> {
	T fromJSONObject(@Nullable JSONObject json);
}
