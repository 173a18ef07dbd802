package com.talrato.sdk.api

import com.talrato.placey.model.biz.campaign.Campaign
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

    /** {min_budget, ...}: what a campaign at the place needs, raw. */
    @JvmStatic
    fun getCriteria(place: Any?, currency: String?): ApiCallback<JSONObject> =
            call("campaign/get_criteria", params("place" to place, "currency" to currency)) { it }
}
