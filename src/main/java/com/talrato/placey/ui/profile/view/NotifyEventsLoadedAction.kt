/*
 * Event-load listener that ignores the events and only counts down the barrier; it does nothing
 * when the barrier is null.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.model.Event

internal class NotifyEventsLoadedAction(private val observer: CompletionBarrier?) : (List<Event>) -> Unit {

    override fun invoke(events: List<Event>) {
        observer?.countDown()
    }
}
