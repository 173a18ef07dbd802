package com.talrato.placey.ui.profile

import com.talrato.app.function.Callback as Observer
/**
 * Defers OtherRefreshAction through runWhenAdded.
 */
class OtherRefreshObserver(val query: ProfileQueryCallback) : Observer {
    override fun call() = query.page.runWhenAdded(OtherRefreshAction(this))
}
