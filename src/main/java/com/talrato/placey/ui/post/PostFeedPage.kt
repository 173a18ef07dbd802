package com.talrato.placey.ui.post

/**
 * A PostPage shown as one face of a PostCubePresenter's pager. A headless one is never shown: the
 * presenter only runs its first query through it.
 */
open class PostFeedPage<PageType> : PostPage<PageType>() {

    var isHeadless = false
        private set

    fun setHeadless(headless: Boolean) {
        isHeadless = headless
    }
}
