/*
 * Contract for types that can render themselves as both a JSON array and a JSON object.
 */
package com.talrato.app.util.json;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JSONSerializer {
	JSONArray toJSONArray();
	JSONObject toJSONObject();
}
