package com.talrato.placey.ui.profile

import com.talrato.app.function.Callback as Observer
/**
 * Defers ShowUpgradePromptAction through runWhenAdded.
 */
class ShowUpgradePromptObserver(val page: ProfilePageNew) : Observer {
    override fun call() = page.runWhenAdded(ShowUpgradePromptAction(this))
}
