/*
 * Barrier listener that schedules OtherRefreshAction when the other-user profile requests finish.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.function.Callback
class OtherRefreshObserver(val query: ProfileQueryCallback) : Callback {
    override fun call() = query.page.runWhenAdded(OtherRefreshAction(this))
}
