package com.talrato.placey.ui.profile

import com.talrato.app.AppLogger
import com.talrato.app.events.Observer

/**
 * Finishes the loader when notified, then defers showing the profile through runWhenAdded.
 */
class ShowProfileObserver(val page: ProfilePageNew, private val loader: AppLogger.Callback) : Observer {
    override fun call() {
        // The loader is finished before the deferred UI step, so its count drops even if the page
        // is not added yet.
        loader.finish()
        page.runWhenAdded(ShowProfileAction(this))
    }
}
