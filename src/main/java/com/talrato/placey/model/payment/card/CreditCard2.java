package com.talrato.placey.model.payment.card;

import com.talrato.app.util.json.JSONDeserializer;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A saved payment card as the card API lists it: id, last four digits, brand, whether it is the
 * default (primary) card and whether it can still be charged.
 */
@Parcel
public class CreditCard2 implements JSONDeserializer<CreditCard2> {

    public String id = "";
    public String lastFour = "";
    public String brand = "";
    public boolean primary;
    public boolean valid = true;

    /** The brand's icon name (e.g. "visa"), for the card preview. */
    public String brandIcon() {
        return brand == null ? "" : brand.toLowerCase();
    }

    @Override
    public CreditCard2 fromJSONObject(JSONObject json) {
        id = json.optString("id");
        lastFour = json.optString("last_four");
        brand = json.optString("brand");
        primary = json.optBoolean("is_default");
        valid = json.optBoolean("is_valid", true);
        return this;
    }
}
