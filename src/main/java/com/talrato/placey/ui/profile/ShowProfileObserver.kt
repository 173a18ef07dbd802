/*
 * Counts down the loader barrier at once, before handing ShowProfileAction to the page's
 * runWhenAdded, so the countdown does not wait for the action to run.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
class ShowProfileObserver(val page: ProfilePageNew, private val loader: CompletionBarrier) : Callback {
    override fun call() {
        loader.countDown()
        page.runWhenAdded(ShowProfileAction(this))
    }
}
