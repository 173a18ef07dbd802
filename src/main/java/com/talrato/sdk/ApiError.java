/*
 * Holds an API error code and message, either set directly or read from a JSON object, along with
 * named constants for the codes the client checks.
 */
package com.talrato.sdk;

import com.talrato.app.util.json.JSONDeserializer;
import com.google.common.base.MoreObjects;

import org.json.JSONObject;

public class ApiError implements JSONDeserializer {

    public static final int USER_NOT_FOUND = 50;

    public static final int NO_ACCOUNT_EXISTS = 1;
    public static final int INCORRECT_ACCOUNT_OR_PASSWORD = 2;
    public static final int NO_DEVICE_TOKEN_EXISTS = 3;
    public static final int INVALID_CLIENT_ID = 4;
    public static final int ACCOUNT_EXISTS = 5;
    public static final int INVALID_ARGUMENT = 6;
    public static final int ILLEGAL_PURCHASE = 8;

    public static final int POST_NOT_FOUND = 30;

    public static final int INVALID_TOKEN = 13;
    public static final int EXPIRED_TOKEN = 14;
    public static final int REDIRECT_URI_MISMATCH = 11;
    public static final int INVALID_REQUEST = 12;

    public static final int INVALID_RESOURCE = 15;
    public static final int INVALID_SCOPE = 16;
    public static final int UNAUTHORIZED_REQUEST = 17;
    public static final int ACCESS_DENIED = 18;

    public static final int TEMPORARILY_UNAVAILABLE = 19;
    public static final int DUPLICATE_TOKEN = 20;
    public static final int ACCESS_REJECTED = 21;

    public static final int DATA_PREPARING = 40;

    public static final int NO_ACTION_PERMISSION = 32;

    public static final int NO_POST_FOR_POI = 33;
    public static final int NO_POST_FOR_TAG = 34;
    public static final int NO_PLUCK_EXISTS = 35;

    /**
     * Negative, so it cannot clash with the positive codes above.
     */
    public static final int UNKNOWN = -1;

    public int code;
    public String message;

    public ApiError() {}

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("code", code).add("message", message).toString();
    }

    /**
     * Builds a placeholder message from the code, so ApiError(30) carries the message "error 30".
     */
    public ApiError(int errorCode) {
        this.code = errorCode;
        this.message = "error " + errorCode;
    }

    @Override
    public ApiError fromJSONObject(JSONObject json) {
        // When a field is missing, optInt falls back to 0 and optString to an empty string, and 0
        // matches none of the constants above. The same instance is filled and returned, so a
        // reused object loses its previous values.
        this.code = json.optInt("code");
        this.message = json.optString("message");

        return this;
    }
}
