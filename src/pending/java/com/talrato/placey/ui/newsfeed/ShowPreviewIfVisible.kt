package com.talrato.placey.ui.newsfeed

class ShowPreviewIfVisible(private val scrollHandler: NewsFeedScrollHandler) : () -> Unit {

    override fun invoke() {
        showPreviewIfVisible()
    }

    fun showPreviewIfVisible() {
        // The preview is shown only while the page is visible.
        if (scrollHandler.page.isVisible) {
            scrollHandler.page.showPreview()
        }
    }
}
