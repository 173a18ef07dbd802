/*
 * Callback that defers ShowUpgradePromptAction through the page's runWhenAdded.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.function.Callback
class ShowUpgradePromptObserver(val page: ProfilePageNew) : Callback {
    override fun call() = page.runWhenAdded(ShowUpgradePromptAction(this))
}
