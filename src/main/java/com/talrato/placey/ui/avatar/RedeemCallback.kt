/*
 * Handles the result of a redeem request for a list of accessories. It hides the loading indicator
 * and, once the page is added, runs a success or failure action that gets this callback and the
 * caller's result callback. processPurchases logs each bought accessory, then either refreshes the
 * added accessory fragments in the pager or wears the accessory directly.
 */
package com.talrato.placey.ui.avatar

import com.talrato.placey.R
import com.talrato.placey.model.reward.RedeemResult
import com.talrato.placey.service.avatar.Accessory
import com.talrato.placey.service.avatar.AvatarManager
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppFragmentPagerAdapter
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.rtlviewpager.RtlViewPager
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

class RedeemCallback(
    internal val page: AvatarWardrobePage,
    val callback: (success: Boolean) -> Unit,
    private val accessories: List<Accessory>
) : ApiCallback<RedeemResult>() {

    override fun onCompleted(result: RedeemResult) {
        LoadingIndicator.hide()

        page.runWhenAdded(
            when (result.status) {
                // Only status 0 counts as success; every other value goes to RedeemFailed.
                0 -> RedeemSucceeded(this, callback)
                else -> RedeemFailed(this, callback)
            }
        )
    }

    override fun onError(e: ResponseException) {
        // Here only the base handling runs and the indicator is hidden; neither redeem action nor
        // callback is invoked.
        super.onError(e)
        LoadingIndicator.hide(false)
    }

    fun processPurchases() {
        accessories.forEach { accessory ->
            Analytics.logEvent("AvatarWardrobe", "PurchaseSuccess", accessory.id)

            // context!! throws once the page has no context. The cast below expects every pager
            // page to be an AccessoryFragment, and pages that are not added are skipped.
            val context = page.context!!
            if (accessory.isDownloaded(context)) {
                val adapter = page.requireView().findViewById<RtlViewPager>(R.id.viewPager).adapter as AppFragmentPagerAdapter
                for (i in 0 until adapter.count) {
                    val fragment = adapter.getItem(i) as AccessoryFragment
                    if (fragment.isAdded) {
                        fragment.updateAccessory(accessory)
                    }
                }
            } else {
                AvatarManager.getInstance(context).wearAccessory(accessory)
            }
        }
    }
}
