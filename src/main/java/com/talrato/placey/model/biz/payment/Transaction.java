package com.talrato.placey.model.biz.payment;

import com.talrato.placey.model.payment.currency.CurrencyFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One charge of a business account as the transactions list sends it: {id, created_at (ms),
 * currency, amount (cents), items: [payment items]}.
 * Dark (shown grey) when none of its payments failed.
 */
public class Transaction {
    public String id;
    public Date timestamp;
    public CurrencyFormatter amount;
    public List<PaymentItem> items = new ArrayList<>();
    public boolean dark;

    public static Transaction parse(JSONObject json) {
        Transaction t = new Transaction();
        t.id = json.optString("id");
        t.timestamp = new Date(json.optLong("created_at"));
        t.amount = new CurrencyFormatter(json.optString("currency"), json.optInt("amount") / 100d);
        JSONArray items = json.optJSONArray("items");
        t.dark = true;
        for (int i = 0; items != null && i < items.length(); i++) {
            PaymentItem item = PaymentItem.parse(items.optJSONObject(i));
            t.items.add(item);
            t.dark &= item.status != 2;
        }
        return t;
    }
}
