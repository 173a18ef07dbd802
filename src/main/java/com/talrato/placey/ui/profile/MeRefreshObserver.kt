/*
 * Barrier listener that schedules MeRefreshAction on the page once the tracked requests complete.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.function.Callback
class MeRefreshObserver(val query: ProfileQueryCallback) : Callback {
    override fun call() = query.page.runWhenAdded(MeRefreshAction(this))
}
