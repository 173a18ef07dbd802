package com.talrato.placey.ui.store

import android.app.Activity
import android.app.AlertDialog
import com.talrato.placey.R
import com.talrato.placey.model.reward.Subscription

/**
 * Store prompts shown outside the store pages.
 */
object StoreHelper {

    /**
     * After a place is claimed: offers the features that can be subscribed with points (their
     * names and costs). Nothing is bought here; nothing shows when there is nothing to offer.
     */
    @JvmStatic
    fun showSubscriptionOffer(activity: Activity, subscriptions: List<Subscription>) {
        if (subscriptions.isEmpty() || activity.isFinishing) return
        val lines = subscriptions.joinToString("\n") { item ->
            val title = item.type?.let { activity.getString(it.titleResId) } ?: ""
            activity.getString(R.string.subscription_offer_item, title, item.points)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.subscription_offer_title)
            .setMessage(lines)
            .setPositiveButton(R.string.got_it, null)
            .show()
    }
}
