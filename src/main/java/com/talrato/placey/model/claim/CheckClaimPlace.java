/*
 * Maps the JSON keys status, claim_try and validation_try through Gson; toString serialises back
 * using those same key names.
 */
package com.talrato.placey.model.claim;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class CheckClaimPlace {
    @SerializedName("status")
    public int status;
    @SerializedName("claim_try")
    public int clmTry;
    @SerializedName("validation_try")
    public int valTry;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
