package com.talrato.placey.ui.newsfeed

// No-op result callback used by NewNewsFeedPage.onContextItemSelected.
internal object ContextResultCallback : (Boolean) -> Unit {
    /**
     * The Boolean result is discarded and the call has no side effects.
     */
    override fun invoke(ignored: Boolean) = Unit
}
