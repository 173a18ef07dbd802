/*
 * Success completes the shared CompletionBarrier. Failure instead hides the loading indicator and
 * reloads the page's accessories on the main thread, without completing the barrier.
 */
package com.talrato.placey.ui.avatar

import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.widget.LoadingIndicator

private class LoadResultCallback(private val page: AvatarWardrobePage, private val observer: CompletionBarrier) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            observer.complete()
        } else {
            LoadingIndicator.hide()
            page.runOnMainThread {
                page.reloadAccessories()
            }
        }
    }
}
