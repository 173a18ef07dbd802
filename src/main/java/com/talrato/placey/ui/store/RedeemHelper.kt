/*
 * Every dialog here goes through build. It takes a message, a positive button that runs the
 * optional action, and a Cancel button that is added only when there is an action. The
 * subscription messages format the type's title and the point cost into a string resource, so each
 * resource must accept these arguments in that order.
 */
package com.talrato.placey.ui.store

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import com.talrato.placey.R
import com.talrato.placey.model.reward.Subscription

/**
 * The dialogs of FeaturesPage's subscriptions paid in points: subscribe (showing the cost),
 * resubscribe, cancel and confirm the cancel, "not available" and the subscribed notice. Each
 * action runs only when its positive button is tapped.
 */
object RedeemHelper {

    /**
     * With a null action, the positive button only dismisses the dialog and there is no Cancel,
     * which gives a plain notice.
     */
    private fun build(context: Context, message: CharSequence, positive: Int, action: (() -> Unit)?): Dialog =
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> action?.invoke() }
            .apply { if (action != null) setNegativeButton(R.string.cancel, null) }
            .create()

    private fun title(context: Context, item: Subscription): String =
        item.type?.let { context.getString(it.titleResId) } ?: ""

    @JvmStatic
    fun getSubscribeDialog(context: Context, item: Subscription, action: () -> Unit): Dialog =
        build(context, context.getString(R.string.redeem_subscribe_confirm, title(context, item), item.points), R.string.ok, action)

    @JvmStatic
    fun getResubscribeDialog(context: Context, item: Subscription, action: () -> Unit): Dialog =
        build(context, context.getString(R.string.redeem_resubscribe_confirm, title(context, item), item.points), R.string.ok, action)

    @JvmStatic
    fun getCancelSubscriptionDialog(context: Context, item: Subscription, action: () -> Unit): Dialog =
        build(context, context.getString(R.string.redeem_cancel_subscription, title(context, item)), R.string.ok, action)

    @JvmStatic
    fun getConfirmCancelDialog(context: Context, action: () -> Unit): Dialog =
        build(context, context.getString(R.string.redeem_confirm_cancel), R.string.ok, action)

    @JvmStatic
    fun getUnavailableDialog(context: Context): Dialog =
        build(context, context.getString(R.string.redeem_unavailable), R.string.ok, null)

    @JvmStatic
    fun getSubscribedDialog(context: Context, titleResId: Int, buttonResId: Int, action: () -> Unit): Dialog =
        build(context, context.getString(titleResId), buttonResId, action)

    @JvmStatic
    fun getCancelledDialog(context: Context): Dialog =
        build(context, context.getString(R.string.redeem_cancelled), R.string.ok, null)
}
