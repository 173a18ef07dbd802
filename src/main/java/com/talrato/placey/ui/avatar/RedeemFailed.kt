/*
 * Reports a failed redeem by passing false to the optional callback, if one is set.
 */
package com.talrato.placey.ui.avatar

internal class RedeemFailed(private val redeem: RedeemCallback, private val callback: ((Boolean) -> Unit)?) : () -> Unit {
    override fun invoke() {
        callback?.invoke(false)
    }
}
