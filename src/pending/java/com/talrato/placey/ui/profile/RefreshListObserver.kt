package com.talrato.placey.ui.profile

import com.talrato.app.events.Observer

/**
 * Defers RefreshListAction through runWhenAdded.
 */
class RefreshListObserver(val page: ProfilePageNew) : Observer {
    override fun call() {
        page.runWhenAdded(RefreshListAction(this))
    }
}
