package com.talrato.placey.ui.newsfeed

// Second no-op action used by NewNewsFeedPage.onContextItemSelected.
internal object ContextNoOpAction2 : () -> Unit {
    /**
     * Does nothing; a separate object, not the same instance as ContextNoOpAction.
     */
    override fun invoke() = Unit
}
