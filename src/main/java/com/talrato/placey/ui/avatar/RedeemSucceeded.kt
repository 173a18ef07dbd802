/*
 * After a successful redeem, refreshes points, processes purchases, redraws the cart and save
 * views, and only then reports true to the optional callback.
 */
package com.talrato.placey.ui.avatar

internal class RedeemSucceeded(private val redeem: RedeemCallback, private val callback: ((Boolean) -> Unit)?) : () -> Unit {
    override fun invoke() {
        redeem.page.refreshMyPoints()
        redeem.processPurchases()
        redeem.page.invalidateShoppingCartView()
        redeem.page.invalidateSaveTextView()
        callback?.invoke(true)
    }
}
