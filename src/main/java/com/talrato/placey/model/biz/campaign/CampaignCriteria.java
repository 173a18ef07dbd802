package com.talrato.placey.model.biz.campaign;

import com.google.gson.annotations.SerializedName;

/**
 * What a campaign at a place must offer, in the campaign's currency:
 * the bid range with the usual bid, and the least budget.
 */
public class CampaignCriteria {
    @SerializedName("min_bid") public double minBid;
    @SerializedName("max_bid") public double maxBid;
    @SerializedName("avg_bid") public double averageBid;
    @SerializedName("min_budget") public double minBudget;
}
