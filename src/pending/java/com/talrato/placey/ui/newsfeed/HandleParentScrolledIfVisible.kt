package com.talrato.placey.ui.newsfeed

class HandleParentScrolledIfVisible(private val scrollHandler: NewsFeedScrollHandler) : () -> Unit {

    override fun invoke() {
        handleParentScrolledIfVisible()
    }

    fun handleParentScrolledIfVisible() {
        // The sponsor-info check runs only while the page is visible; otherwise nothing happens.
        if (scrollHandler.page.isVisible) {
            NewsFeedScrollHandler.runCheckSponsorInfo(scrollHandler)
        }
    }
}
