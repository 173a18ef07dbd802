/*
 * Builds one transaction line from its JSON object, turning the campaign with Gson, the amount
 * into a CurrencyFormatter and the card into a CreditCard2.
 */
package com.talrato.placey.model.biz.payment;

import com.google.gson.Gson;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.model.payment.card.CreditCard2;
import com.talrato.placey.model.payment.currency.CurrencyFormatter;

import org.json.JSONObject;

/**
 * One campaign's part of a transaction: {id, status (2: the card charge failed), campaign,
 * currency, amount (cents; a refund is 0 or less), card}.
 */
public class PaymentItem {
    public String id;
    public int status;
    public Campaign campaign;
    public CurrencyFormatter amount;
    public CreditCard2 card;

    public static PaymentItem parse(JSONObject json) {
        PaymentItem item = new PaymentItem();
        item.id = json.optString("id");
        item.status = json.optInt("status");
        JSONObject campaign = json.optJSONObject("campaign");
        // A missing campaign is parsed from "{}", so campaign is never null but holds the class's
        // default field values.
        item.campaign = new Gson().fromJson(campaign == null ? "{}" : campaign.toString(), Campaign.class);
        // Cents become units, e.g. 1250 gives 12.5; a missing amount gives 0.
        item.amount = new CurrencyFormatter(json.optString("currency"), json.optInt("amount") / 100d);
        JSONObject card = json.optJSONObject("card");
        // A missing card parses as an empty object: empty strings, primary false, valid true.
        item.card = new CreditCard2().fromJSONObject(card == null ? new JSONObject() : card);
        return item;
    }
}
