/*
 * When invoked, calls scrollHandler.checkSponsorInfoViews, but only while feedPage is visible;
 * otherwise it does nothing.
 */
package com.talrato.placey.ui.newsfeed

class HandleParentScrolledIfVisible(private val scrollHandler: NewsFeedScrollBehavior) : () -> Unit {

    override fun invoke() {
        handleParentScrolledIfVisible()
    }

    fun handleParentScrolledIfVisible() {
        if (scrollHandler.feedPage.isVisible) {
            scrollHandler.checkSponsorInfoViews()
        }
    }
}
