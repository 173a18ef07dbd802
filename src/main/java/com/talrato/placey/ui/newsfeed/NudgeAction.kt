package com.talrato.placey.ui.newsfeed

import com.talrato.placey.R
import com.talrato.placey.widget.AppCoordinatorLayout

/**
 * Holds the listener only to reach its helper's page and the coordinator layout on it.
 */
class NudgeAction(val listener: AnimateAddListener) : () -> Unit {
    // Scrolls the coordinator layout down by one pixel and back to the top.
    override fun invoke() {
        (listener.helper.feedPage.findViewCached(R.id.coordinatorLayout) as AppCoordinatorLayout).scrollTo(0, 1)
        (listener.helper.feedPage.findViewCached(R.id.coordinatorLayout) as AppCoordinatorLayout).scrollTo(0, 0)
    }
}
