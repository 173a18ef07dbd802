/*
 * Holds a claim validation result read from a JSONObject and keeps the source object so toString
 * returns the original JSON unchanged.
 */
package com.talrato.placey.model.claim;

import org.json.JSONObject;

public class ValidateClaimPlace {
    private JSONObject jsonObject;

    public int status;
    public boolean expired;
    public int clmTry;
    public int valTry;

    public ValidateClaimPlace(JSONObject json) {
        jsonObject = json;

        // Missing keys default rather than throw: expired becomes false, and the counters and
        // status become 0.
        expired = json.optBoolean("expired");
        clmTry = json.optInt("clmTry");
        valTry = json.optInt("valTry");
        status = json.optInt("status");
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
