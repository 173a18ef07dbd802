package com.talrato.placey.ui.newsfeed

// No-op action used by NewNewsFeedPage.onContextItemSelected.
internal object ContextNoOpAction : () -> Unit {
    /**
     * Does nothing, so callers may run it any number of times.
     */
    override fun invoke() = Unit
}
