package com.talrato.placey.ui.profile

import com.talrato.app.function.Callback as Observer
/**
 * Runs the interest sort only through runWhenAdded.
 */
class SortByInterestsObserver(val page: ProfilePageNew) : Observer {
    override fun call() = page.runWhenAdded(SortByInterestsAction(this))
}
