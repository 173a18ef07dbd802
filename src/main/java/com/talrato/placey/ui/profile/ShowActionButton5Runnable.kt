/*
 * Runnable that makes button 5 of the given action bar visible.
 */
package com.talrato.placey.ui.profile

import com.talrato.placey.widget.haptic.HapticActionBar

internal class ShowActionButton5Runnable(private val actionBar: HapticActionBar) : Runnable {
    override fun run() {
        actionBar.setButtonVisible(5, true)
    }
}
