/*
 * Integer outcome codes for a claim, numbered 0 to 4.
 */
package com.talrato.placey.model.claim;

public class ClaimStatus {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int HIT_LIMIT = 2;
    public static final int ALREADY_BEEN_CLAIMED = 3;
    public static final int EXPIRED = 4;
}
