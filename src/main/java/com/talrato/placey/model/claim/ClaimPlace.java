/*
 * Holds a claim result read from a JSONObject and keeps the source object so toString returns the
 * JSON as received, including any unmapped keys.
 */
package com.talrato.placey.model.claim;

import org.json.JSONObject;

public class ClaimPlace {
    private JSONObject jsonObject;

    public String clmId;
    public int clmTry;
    public int valTry;
    public int status;

    public ClaimPlace(JSONObject json) {
        jsonObject = json;

        // The opt getters never throw on a missing key: clmId becomes an empty string and the int
        // fields become 0.
        clmId = json.optString("clmId");
        clmTry = json.optInt("clmTry");
        valTry = json.optInt("valTry");
        status = json.optInt("status");
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
