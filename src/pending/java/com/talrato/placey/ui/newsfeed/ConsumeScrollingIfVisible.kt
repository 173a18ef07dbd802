package com.talrato.placey.ui.newsfeed

class ConsumeScrollingIfVisible(private val scrollHandler: NewsFeedScrollHandler) : () -> Unit {

    override fun invoke() {
        consumeScrollingIfVisible()
    }

    fun consumeScrollingIfVisible() {
        // The sponsor-info check runs only while the page is visible.
        if (scrollHandler.page.isVisible) {
            NewsFeedScrollHandler.runCheckSponsorInfo(scrollHandler)
        }
    }
}
