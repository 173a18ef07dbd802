/*
 * Callback that defers SortByInterestsAction through the page's runWhenAdded.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.function.Callback
class SortByInterestsObserver(val page: ProfilePageNew) : Callback {
    override fun call() = page.runWhenAdded(SortByInterestsAction(this))
}
