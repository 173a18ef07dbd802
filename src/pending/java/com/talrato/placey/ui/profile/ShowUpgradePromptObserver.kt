package com.talrato.placey.ui.profile

import com.talrato.app.events.Observer

/**
 * Defers ShowUpgradePromptAction through runWhenAdded.
 */
class ShowUpgradePromptObserver(val page: ProfilePageNew) : Observer {
    override fun call() = page.runWhenAdded(ShowUpgradePromptAction(this))
}
