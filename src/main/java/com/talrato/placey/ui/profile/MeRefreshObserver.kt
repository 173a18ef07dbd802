package com.talrato.placey.ui.profile

import com.talrato.app.function.Callback as Observer
/**
 * Defers MeRefreshAction through runWhenAdded.
 */
class MeRefreshObserver(val query: ProfileQueryCallback) : Observer {
    override fun call() = query.page.runWhenAdded(MeRefreshAction(this))
}
