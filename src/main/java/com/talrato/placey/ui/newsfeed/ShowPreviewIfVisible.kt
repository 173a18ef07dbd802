/*
 * When invoked, asks feedPage to show its preview, but only while feedPage is visible.
 */
package com.talrato.placey.ui.newsfeed

class ShowPreviewIfVisible(private val scrollHandler: NewsFeedScrollBehavior) : () -> Unit {

    override fun invoke() {
        showPreviewIfVisible()
    }

    fun showPreviewIfVisible() {
        if (scrollHandler.feedPage.isVisible) {
            scrollHandler.feedPage.showPreview()
        }
    }
}
