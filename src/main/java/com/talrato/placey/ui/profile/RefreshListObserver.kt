/*
 * Callback that defers RefreshListAction through the page's runWhenAdded.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.function.Callback
class RefreshListObserver(val page: ProfilePageNew) : Callback {
    override fun call() {
        page.runWhenAdded(RefreshListAction(this))
    }
}
