/*
 * When invoked, refreshes the sponsor-info views through scrollHandler, but only while feedPage is
 * visible.
 */
package com.talrato.placey.ui.newsfeed

class ConsumeScrollingIfVisible(private val scrollHandler: NewsFeedScrollBehavior) : () -> Unit {

    override fun invoke() {
        consumeScrollingIfVisible()
    }

    fun consumeScrollingIfVisible() {
        if (scrollHandler.feedPage.isVisible) {
            scrollHandler.checkSponsorInfoViews()
        }
    }
}
