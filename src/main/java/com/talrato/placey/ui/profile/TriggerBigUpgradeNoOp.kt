package com.talrato.placey.ui.profile

/**
 * Single shared function object whose invoke does nothing and returns Unit.
 */
internal object TriggerBigUpgradeNoOp : () -> Unit {
    override fun invoke() {
    }
}
