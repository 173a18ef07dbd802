/*
 * Completion hook for event loading. It ignores the loaded events and only counts down the
 * optional barrier, so event loading counts as one finished request.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
class EventsLoadedCallback(private val observer: CompletionBarrier?) : (kotlin.collections.List<com.talrato.placey.model.Event>) -> Unit {
    override fun invoke(events: kotlin.collections.List<com.talrato.placey.model.Event>) = onEventsLoaded(events)

    private fun onEventsLoaded(events: kotlin.collections.List<com.talrato.placey.model.Event>) {
        // A null barrier makes this a no-op.
        observer?.countDown()
    }
}
