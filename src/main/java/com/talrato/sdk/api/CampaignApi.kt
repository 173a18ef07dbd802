package com.talrato.sdk.api

import com.talrato.placey.model.biz.campaign.Campaign
import com.talrato.placey.model.biz.campaign.CampaignCriteria
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Ad campaigns of a business account.
 */
object CampaignApi {

    private fun campaign(json: JSONObject): Campaign = Gson().fromJson(json.toString(), Campaign::class.java)

    @JvmStatic
    fun create(campaign: Campaign): ApiCallback<Campaign> = call("campaign/create", params("campaign" to campaign)) { campaign(it) }

    @JvmStatic
    fun update(campaign: Campaign): ApiCallback<Campaign> = call("campaign/update", params("campaign" to campaign)) { campaign(it) }

    /** filter: a campaign status, or "" for all. */
    @JvmStatic
    fun list(filter: String?, pagination: Pagination<*>): ApiCallback<List<Campaign>> =
            call("campaign/list", params("filter" to filter), pagination) { msg -> items(msg, "campaign_list", pagination) { campaign(it) } }

    @JvmStatic
    fun search(query: String, pagination: Pagination<*>): ApiCallback<List<Campaign>> =
            call("campaign/list", params("keyword" to query), pagination) { msg -> items(msg, "campaign_list", pagination) { campaign(it) } }

    @JvmStatic
    fun setCurrency(currency: String): ApiCallback<Boolean> = ok("campaign/set_currency", params("currency" to currency))

    /** {min_bid, max_bid, avg_bid, min_budget}: what a campaign at the place needs. */
    @JvmStatic
    fun getCriteria(place: Any?, currency: String?): ApiCallback<CampaignCriteria> =
            call("campaign/get_criteria", params("place" to place, "currency" to currency)) { gson<CampaignCriteria>(it) }

    /** A running campaign (status 1) stops (status 2). */
    @JvmStatic
    fun pause(campaignId: String): ApiCallback<Boolean> = ok("campaign/pause", params("id" to campaignId))

    /** A paused campaign (status 2) runs again (status 1). */
    @JvmStatic
    fun resume(campaignId: String): ApiCallback<Boolean> = ok("campaign/resume", params("id" to campaignId))

    /** Only a scheduled campaign (status 0) can be deleted. */
    @JvmStatic
    fun delete(campaignId: String): ApiCallback<Boolean> = ok("campaign/delete", params("id" to campaignId))
}
