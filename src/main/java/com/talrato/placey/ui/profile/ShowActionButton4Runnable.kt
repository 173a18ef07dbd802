/*
 * Runnable that makes button 4 of the given action bar visible.
 */
package com.talrato.placey.ui.profile

import com.talrato.placey.widget.haptic.HapticActionBar

internal class ShowActionButton4Runnable(private val actionBar: HapticActionBar) : Runnable {
    override fun run() {
        actionBar.setButtonVisible(4, true)
    }
}
