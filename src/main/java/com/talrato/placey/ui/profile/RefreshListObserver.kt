package com.talrato.placey.ui.profile

import com.talrato.app.function.Callback as Observer
/**
 * Defers RefreshListAction through runWhenAdded.
 */
class RefreshListObserver(val page: ProfilePageNew) : Observer {
    override fun call() {
        page.runWhenAdded(RefreshListAction(this))
    }
}
