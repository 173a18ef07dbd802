/*
 * Function object that selects the wrapped tab when it is invoked.
 */
package com.talrato.placey.ui.avatar

import com.google.android.material.tabs.TabLayout

internal class SelectTabItemAction(private val tab: TabLayout.Tab) : () -> Unit {

    override fun invoke() {
        tab.select()
    }
}
