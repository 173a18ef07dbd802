/*
 * Singleton no-argument callback whose invocation does nothing.
 */
package com.talrato.placey.map.widget.major

internal object DeactivateCallback : () -> Unit {
    override fun invoke() = deactivate()
    fun deactivate() {}
}
