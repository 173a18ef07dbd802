package com.talrato.placey.ui.profile

import com.talrato.app.events.Observer

/**
 * Runs the interest sort only through runWhenAdded.
 */
class SortByInterestsObserver(val page: ProfilePageNew) : Observer {
    override fun call() = page.runWhenAdded(SortByInterestsAction(this))
}
