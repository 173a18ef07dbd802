package com.talrato.placey.ui.search

/**
 * Sponsored rows of the search tabs (SearchFramyersPage logs one impression per
 * suggested sponsored user): the campaign ids whose impressions are not logged from search.
 */
object SearchAds {
    @JvmField
    val excludedCampaignIds: MutableSet<String> = mutableSetOf()
}
